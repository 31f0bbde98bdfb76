/*
 * Lists the device's contacts as invite and follow targets. requestProfiles needs both
 * READ_CONTACTS permission and a stored "contacts_storage_accepted" consent; without either it
 * shows the access prompt and answers with an error result, and the error view is suppressed. With
 * both, it sends the loaded contacts to Profile/ProcessContacts and turns the response into a
 * GetUsersProfileResult holding only contacts with a phone number. Tapping the access button
 * stores consent and asks for permission, and a granted request reloads the list.
 */
package com.ralritec.app.ui.follow;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.android.volley.Response;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.theme.ContactsLoader;
import com.ralritec.core.models.ContactProfile;
import com.ralritec.core.models.Profile;
import com.ralritec.core.web.GetContactsProfileResult;
import com.ralritec.core.web.GetUsersProfileResult;
import com.ralritec.core.web.ParamMap;

import java.util.ArrayList;

public class SmsInviteFragment extends FollowFragmentBase {
    private View accessContactsView;
    private boolean contactsDenied;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_follow_contacts;
    }

    @Override
    protected boolean hasSearchMenu() {
        return true;
    }

    @Override
    protected boolean isSinglePage() {
        return true;
    }

    @Override
    protected boolean suppressesErrorView() {
        // contactsDenied is recomputed on each requestProfiles call, so the error view is hidden
        // whenever missing access caused the failure.
        return contactsDenied;
    }

    private void requestContactsPermission() {
        getApp().getCurrentActivity().requestContactsPermission((granted, canAskAgain) -> {
            if (granted) {
                // Granting hides the prompt and reloads, which runs the checks in requestProfiles
                // again.
                accessContactsView.setVisibility(View.GONE);
                refreshNow();
                fetchPage();
            } else {
                accessContactsView.setVisibility(View.VISIBLE);

                Snackbar snackbar = Snackbar.make(getView(), R.string.contacts_permission_rationale, Snackbar.LENGTH_LONG);

                // Only a permanent denial gets an action, which opens the app's settings page.
                if (!canAskAgain) {
                    snackbar.setText(R.string.contacts_permission_denied);
                    snackbar.setAction(R.string.permission_open_settings, (view1) -> {
                        if (getActivity() == null)
                            return;

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(uri);
                        startActivity(intent);
                    });
                }

                snackbar.show();
            }
        });
    }

    @Override
    protected void requestProfiles(boolean refresh, Response.Listener<GetUsersProfileResult> callback) {
        contactsDenied = !getApp().getCurrentActivity().hasPermission(Manifest.permission.READ_CONTACTS) || !getApp().getPreferences().getBoolean2("contacts_storage_accepted", false);

        if (contactsDenied) {
            accessContactsView.setVisibility(View.VISIBLE);
            // The callback still receives a result, an error one from createError, even though no
            // request is sent.
            callback.onResponse(getApp().getWebService().createError(GetUsersProfileResult.class));
        } else {
            getApp().getWebService().request(GetContactsProfileResult.class, "Profile/ProcessContacts", ParamMap.create()
                    .add("contacts", ContactsLoader.loadContacts(getContext())), (result) -> {
                GetUsersProfileResult result2 = new GetUsersProfileResult();

                if (result.isSuccessful()) {
                    ArrayList<Profile> existing = new ArrayList<>();

                    // Keep only contacts with a phone number; the phone number is stored as the
                    // email so that ProfileListAdapter shows it in the stats line
                    for (ContactProfile profile : result.getUsers()) {
                        if (profile.getPhoneNumber() != null) {
                            existing.add(profile);
                            profile.setEmail(profile.getPhoneNumber());
                        }
                    }

                    // Photos are loaded for every returned contact, including those dropped for
                    // lacking a phone number; the adapter shows a contact's photo when it has no
                    // avatar URL.
                    ContactsLoader.loadContactPhotos(getContext(), result.getUsers());
                    result2.setUsers(existing);
                }

                // The error is copied in both outcomes; on failure setUsers is never called on
                // result2.
                result2.setError(result.getError());
                callback.onResponse(result2);
            });
        }
    }

    @Override
    public void onFollowClicked(Profile profile) {
        // Registered users use the base follow action; any other contact opens an SMS draft to its
        // phone number with the session's invite text as the body.
        if (profile.getId() > 0) {
            super.onFollowClicked(profile);
        } else {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromParts("sms", ((ContactProfile)profile).getPhoneNumber(), null));
            intent.putExtra("sms_body", getApp().getSessionTracker().getInviteText());
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.page_title_find_friends);

        // Set in onCreate so that row holders are inflated from the contact item layout.
        getAdapter().setItemLayout(R.layout.view_follower_contact_item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // accessContactsView is assigned before super.onViewCreated, so it is already set for
        // requestProfiles even if a load starts during that call.
        accessContactsView = view.findViewById(R.id.access_contacts);
        view.findViewById(R.id.access_contacts_button).setOnClickListener((v) -> {
            // Consent is stored before the permission prompt, so a later grant passes both checks
            // in requestProfiles.
            getApp().getPreferences().setBoolean("contacts_storage_accepted", true);
            requestContactsPermission();
        });

        super.onViewCreated(view, savedInstanceState);
    }

}
