/*
 * Finds friends through the device's contacts and lets the user invite contacts who have no
 * account by email. Loading contacts first requires both the READ_CONTACTS permission and a stored
 * consent flag. When either is missing, a prompt is shown and a synthetic error result goes to the
 * list. Contacts are sent to the server, and only those with an email are listed. Rows with a
 * positive id use the normal follow action. Other rows are invited one by one, and the invite-all
 * button sends every remaining id-0 contact at once.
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
import com.ralritec.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.List;

public class EmailInviteFragment extends FollowFragmentBase implements View.OnClickListener {
    private View invitationsSentView;
    private View inviteAllContainer;
    /**
     * invitesSent blocks a second invite-all after a success. inviting blocks re-entry while a
     * request is running.
     */
    private boolean invitesSent;
    private boolean inviting;
    private boolean isInvite;
    private boolean contactsPermissionNeeded;
    private View contactsPermissionPrompt;

    private void inviteAll(){
        if(inviting || invitesSent)
            return;

        getApp().getEventsLogger().logEvent("invite_friends_email_invite_all");
        inviting = true;
        // The list and the invite-all button stay hidden from then on. On success only the sent
        // message is shown.
        inviteAllContainer.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);

        // Contacts without an account have id 0
        List<String> emails = new ArrayList<>();
        // Contacts invited one by one have id -1 (see onFollowClicked), so invite-all skips them.
        for(Profile profile : adapter.getProfiles()){
            if(profile.getId() == 0)
                emails.add(profile.getEmail());
        }

        // A retry runs inviteAll again. This works because inviting is cleared when the request
        // fails.
        loadingView.setOnRetryListener(() -> inviteAll());
        loadingView.setLoadingRes(R.string.loading_sending_invitations);
        loadingView.setMode(1);
        // The loading view is in mode 1 while sending. The result sets it to mode 0 on success or
        // mode 2 on failure.
        getApp().getWebService().request(ServiceResult.class, "Profile/InviteFriend", ParamMap.create().add("emails", emails), result -> {
            if(result.isSuccessful()){
                invitesSent = true;
                loadingView.setMode(0);
                invitationsSentView.setVisibility(View.VISIBLE);
            }else{
                loadingView.setMode(2);
            }

            inviting = false;
        });
    }

    private void requestContactsPermission(){
        getApp().getCurrentActivity().requestContactsPermission((granted, shouldShowRationale) -> {
            // Once permission is granted, the prompt is hidden and the list reloads from scratch.
            if(granted){
                contactsPermissionPrompt.setVisibility(View.GONE);
                refreshNow();
                fetchPage();
            }else{
                contactsPermissionPrompt.setVisibility(View.VISIBLE);
                inviteAllContainer.setVisibility(View.GONE);

                Snackbar s = Snackbar.make(getView(), R.string.contacts_permission_rationale, Snackbar.LENGTH_LONG);
                // When no rationale should be shown, the message changes and the snackbar offers a
                // button that opens this app's system settings page.
                if(!shouldShowRationale){
                    s.setText(R.string.contacts_permission_denied);
                    s.setAction(R.string.permission_open_settings, v -> {
                        if(getActivity() == null)
                            return;

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package: URI naming this app is what
                        // ACTION_APPLICATION_DETAILS_SETTINGS expects.
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(uri);
                        startActivity(intent);
                    });
                }
                s.show();
            }
        });
    }

    @Override
    protected boolean suppressesErrorView() {
        // True while contacts can't be read, so the base class is told not to show its error view
        // for the synthetic error below.
        return contactsPermissionNeeded;
    }

    @Override
    protected void requestProfiles(boolean refresh, Response.Listener<GetUsersProfileResult> responseListener) {
        // Both the system permission and the stored consent flag are required. Either one missing
        // shows the prompt.
        contactsPermissionNeeded = !getApp().getCurrentActivity().hasPermission(Manifest.permission.READ_CONTACTS)
                || !getApp().getSettings().getBoolean("contacts_storage_accepted", false);
        if(contactsPermissionNeeded){
            contactsPermissionPrompt.setVisibility(View.VISIBLE);
            inviteAllContainer.setVisibility(View.GONE);

            // A synthetic error result goes through the normal listener, so the base's loading
            // flow still finishes without a network call.
            GetUsersProfileResult error = getApp().getWebService().createError(GetUsersProfileResult.class);
            responseListener.onResponse(error);
            return;
        }

        inviteAllContainer.setVisibility(View.GONE);
        getApp().getWebService().request(GetContactsProfileResult.class, "Profile/ProcessContacts", ParamMap.create().add("contacts", ContactsLoader.loadContacts(getContext())),
                result -> {
                    // If the view is no longer active, the listener is never called and the result
                    // is dropped.
                    if(!isViewActive())
                        return;

                    GetUsersProfileResult profileResult = new GetUsersProfileResult();
                    if (result.isSuccessful()) {
                        List<Profile> emailContacts = new ArrayList<>();
                        for (ContactProfile profile : result.getUsers()) {
                            // Only contacts with an email are kept, since invites go by email.
                            // Photos are still loaded for the full user list.
                            if (profile.getEmail() != null) {
                                emailContacts.add(profile);
                            }
                        }

                        ContactsLoader.loadContactPhotos(getContext(), result.getUsers());

                        profileResult.setUsers(emailContacts);
                    }

                    // The server's error is copied over even on success, so the base sees the same
                    // result state.
                    profileResult.setError(result.getError());
                    // The invite-all button appears only when the fragment was opened with
                    // is_invite set, the request succeeded, and at least one contact remains.
                    inviteAllContainer.setVisibility(isInvite && result.isSuccessful() && profileResult.getUsers().size() > 0 ? View.VISIBLE : View.GONE);
                    responseListener.onResponse(profileResult);
                }
        );
    }

    @Override
    protected boolean hasSearchMenu() {
        return true;
    }

    @Override
    public void onFollowClicked(final Profile profile) {
        // A positive id is an existing account, which gets the normal follow. An id of 0 is an
        // uninvited contact.
        if(profile.getId() > 0){
            super.onFollowClicked(profile);
        }else{
            // Mark the contact as invited while the request runs
            profile.setId(-1);
            adapter.notifyItemChanged(adapter.indexOfProfile(profile), "follow");

            String email = profile.getEmail();
            getApp().getWebService().request(ServiceResult.class, "Profile/InviteFriend", ParamMap.create().add("email", email),
                    result -> {
                        if(!result.isSuccessful()){
                            // On failure the id goes back to 0, so the row returns to invitable
                            // and invite-all includes it again.
                            profile.setId(0);
                            adapter.notifyItemChanged(adapter.indexOfProfile(profile), "follow");
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.button_invite_all){
            inviteAll();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_find_friends);
        getAdapter().setItemLayout(R.layout.view_follower_contact_item);

        Bundle args = getArguments();
        if(args != null){
            // is_invite defaults to false, which keeps the invite-all button hidden.
            this.isInvite = args.getBoolean("is_invite", false);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_invite_email;
    }

    @Override
    protected boolean isSinglePage() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        invitationsSentView = view.findViewById(R.id.invitations_sent);
        inviteAllContainer = view.findViewById(R.id.invite_all_container);
        contactsPermissionPrompt = view.findViewById(R.id.access_contacts);

        View contactsButton = view.findViewById(R.id.access_contacts_button);
        contactsButton.setOnClickListener(v -> {
            // Consent is saved before asking, so requestProfiles sees it once the permission is
            // granted.
            getApp().getSettings().putBoolean("contacts_storage_accepted", true);
            requestContactsPermission();
        });

        View inviteAllButton = view.findViewById(R.id.button_invite_all);
        inviteAllButton.setOnClickListener(this);

        // The views are looked up before super.onViewCreated, so they are already set for any
        // requestProfiles call made from there.
        super.onViewCreated(view, savedInstanceState);
    }
}
