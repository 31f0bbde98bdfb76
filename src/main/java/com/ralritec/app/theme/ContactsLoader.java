/*
 * Builds a list of contacts from the Android contacts provider in three passes that share one
 * reader: phone rows, then email rows, then structured-name rows. The phone and email passes
 * create a Contact for each new contact id and fill in its phone number or email. The name pass
 * only updates contacts that already exist, so a contact with neither a phone nor an email never
 * appears. A separate method copies photo URIs from the contacts table onto loaded profiles by
 * matching contact id. Each cursor is closed in a finally block, even if reading throws.
 */
package com.ralritec.app.theme;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ralritec.core.models.Contact;
import com.ralritec.core.models.ContactProfile;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsLoader {
    public static List<Contact> loadContacts(Context context) {
        ContactCursorReader reader = new ContactCursorReader();
        ContentResolver cr = context.getContentResolver();

        String[] phoneProjection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.DATA2,
                ContactsContract.CommonDataKinds.Phone.DATA3,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY
        };
        // A null cursor skips this pass; the later passes still run.
        Cursor phones = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                phoneProjection,
                null,
                null,
                null);
        if (phones != null) {
            try {
                // mapColumns must run before the first readRow of each cursor, because it switches
                // the reader's mode and column indexes to this cursor's layout.
                reader.mapColumns(phones, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                while (phones.moveToNext()) {
                    reader.readRow(phones);
                }
            } finally {
                phones.close();
            }
        }

        String[] emailProjection = {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA2,
                ContactsContract.CommonDataKinds.Email.DATA3,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY
        };
        Cursor emails = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                emailProjection,
                null,
                null,
                null);
        if (emails != null) {
            try {
                reader.mapColumns(emails, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
                while (emails.moveToNext()) {
                    reader.readRow(emails);
                }
            } finally {
                emails.close();
            }
        }

        // This pass runs last, so given and family names overwrite the display name that the phone
        // or email pass stored as the first name.
        String[] names = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.DATA2,
                ContactsContract.CommonDataKinds.StructuredName.DATA3
        };

        String namesWhere = ContactsContract.Data.MIMETYPE +
                " = ?";

        // Restricts Data rows to the structured-name MIME type, so DATA2 and DATA3 hold the given
        // and family names.
        String[] namesWhereParams = new String[]{"vnd.android.cursor.item/name"};

        Cursor fullNames = cr.query(ContactsContract.Data.CONTENT_URI, names, namesWhere,
                namesWhereParams, null);
        if (fullNames != null) {
            try {
                reader.mapColumns(fullNames, ContactsContract.Data.CONTENT_URI);
                while (fullNames.moveToNext()) {
                    reader.readRow(fullNames);
                }
            } finally {
                fullNames.close();
            }
        }

        // Contacts come in the order their ids were first seen, phone pass first and then email
        // pass.
        return reader.contacts;
    }

    /**
     * For each contact row with a non-null photo URI, sets it on the first profile in the list
     * with the same id; profiles with no match keep their current URI. Each row scans the whole
     * list, so cost grows with rows times profiles.
     */
    public static void loadContactPhotos(Context context, ArrayList<ContactProfile> contacts) {
        ContentResolver cr = context.getContentResolver();
        Cursor contactCursor = cr.query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.PHOTO_URI},
                null,
                null,
                null);
        if (contactCursor != null) {
            try {
                int idIdx = contactCursor.getColumnIndex(ContactsContract.Contacts._ID);
                int photoIdx = contactCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
                while (contactCursor.moveToNext()) {
                    int id = contactCursor.getInt(idIdx);
                    String uri = contactCursor.getString(photoIdx);
                    if (uri != null) {
                        for (ContactProfile contact : contacts) {
                            if (contact.getContactId() == id) {
                                contact.setPhotoUri(uri);
                                break;
                            }
                        }
                    }
                }
            } finally {
                contactCursor.close();
            }
        }
    }

    /**
     * Collects contacts across cursors; its mode flags and column indexes describe whichever
     * cursor was last passed to mapColumns.
     */
    private static class ContactCursorReader {
        private List<Contact> contacts = new ArrayList<>();

        private int contactIdColumn;
        private int displayNameColumn;
        private int firstNameColumn;
        private int lastNameColumn;
        private int emailColumn;
        private int phoneColumn;
        private int primaryColumn;
        private int phoneTypeColumn;

        /**
         * When both flags are false, the cursor is the structured-name source.
         */
        private boolean isPhoneSource;
        private boolean isEmailSource;

        private void readRow(Cursor cursor) {
            int contactId = cursor.getInt(contactIdColumn);
            String displayName = cursor.getString(displayNameColumn);
            Contact contact = null;
            // Linear search by id, so each row costs time in proportion to the contacts found so
            // far; repeated ids merge into one Contact.
            for (Contact c : contacts) {
                if (c.getId() == contactId) {
                    contact = c;
                    break;
                }
            }
            if (contact == null) {
                // Only phone and email rows create contacts; a name row for an unknown id is
                // dropped.
                if (isPhoneSource || isEmailSource) {
                    contact = new Contact();
                    contact.setId(contactId);
                    // The display name serves as the first name until a name row supplies the real
                    // first and last names.
                    contact.setFirstName(displayName);
                    contacts.add(contact);
                } else {
                    return;
                }
            }
            if (isPhoneSource) {
                // Worked: if rows for one contact arrive as home, mobile, then work, home is kept
                // first, mobile replaces it, and work is ignored; a blank number never sets
                // anything.
                String number = cursor.getString(phoneColumn);
                int type = cursor.getInt(phoneTypeColumn);
                // Main and mobile numbers replace any number found before.
                if (!StringUtils.isBlank(number) && (contact.getPhoneNumber() == null || type == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN || type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) {
                    contact.setPhoneNumber(number);
                }
            } else if (isEmailSource) {
                String address = cursor.getString(emailColumn);
                boolean primary = cursor.getInt(primaryColumn) != 0;
                // The first non-blank address is kept unless a later row is marked primary, which
                // replaces it; among several primary rows the last one wins.
                if (!StringUtils.isBlank(address) && (contact.getEmail() == null || primary)) {
                    contact.setEmail(address);
                }
            } else {
                String firstName = cursor.getString(firstNameColumn);
                String lastName = cursor.getString(lastNameColumn);
                // Name rows overwrite without checks, so a null given or family name clears the
                // stored value.
                contact.setFirstName(firstName);
                contact.setLastName(lastName);
            }
        }

        /**
         * getColumnIndex returns -1 for a column the cursor lacks, and only the indexes used by
         * the current mode must be valid. The Phone, Email and StructuredName constants name the
         * shared Data columns (contact_id, DATA1, DATA2, IS_PRIMARY), so one set of indexes serves
         * all three cursors.
         */
        private void mapColumns(Cursor cursor, Uri source) {
            isPhoneSource = source.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            isEmailSource = source.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            contactIdColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            displayNameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            firstNameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA2);
            lastNameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA3);
            emailColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
            phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
            primaryColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY);
            // Phone.TYPE is the DATA2 column, so this index reads the number type on phone rows.
            phoneTypeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2);
        }
    }
}
