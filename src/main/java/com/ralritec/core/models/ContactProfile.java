package com.ralritec.core.models;

/**
 * A profile matched from an address book contact. The id is positive for a registered user and 0
 * for a contact without an account; contactId is the device's contact id the entry came from.
 */
public class ContactProfile extends Profile {
    private int contactId;
    private String phoneNumber;
    private String photoUri;

    public int getContactId() {
        return contactId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}
