/*
 * Lists the user's blocked profiles with a button that toggles blocking for each one. The list
 * comes from the blocked-users endpoint, and transformProfiles marks every returned profile as
 * blocked. A button tap flips the flag locally, redraws the row, and sends the new state to the
 * server. A failure flips it back, while a success tells the messenger manager. The toolbar,
 * search and search menu are all turned off.
 */
package com.ralritec.app.ui.follow;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.view.ViewCompat;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.Profile;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import java.util.List;

public class BlockedUsersFragment extends FollowersFragment {
    /**
     * Optimistic toggle: the row is redrawn with the "follow" payload before the server answers,
     * so the button changes at once.
     */
    private void toggleBlock(Profile profile){
        boolean block = !profile.isBlocked();
        profile.setBlocked(block);
        getAdapter().notifyProfileChanged(profile, "follow");

        // The request sends the flag that has already been flipped, so "block" carries the state
        // the user asked for.
        getApp().getWebService().request(ServiceResult.class, "Profile/BlockUser", ParamMap.create()
                        .add("userId", profile.getId())
                        .add("block", profile.isBlocked()),
                result -> {
            if (!result.isSuccessful()) {
                // Revert the optimistic toggle
                profile.setBlocked(!profile.isBlocked());
                getAdapter().notifyProfileChanged(profile, "follow");
            }else{
                // The messenger is told only after the server confirms, so it never sees a change
                // that was reverted.
                getApp().getMessengerManager().setUserBlocked(profile.isBlocked(), profile.getId());
            }
        });
    }

    @Override
    protected ProfileListAdapter createAdapter() {
        // Anonymous adapter whose rows use BlockedUserViewHolder. Its rows show the block button.
        ProfileListAdapter adapter = new ProfileListAdapter(getContext(), getApp().getUserManager().getUserId(), false) {
            @Override
            protected ProfileListAdapter.ProfileViewHolder createViewHolder(View itemView) {
                return new BlockedUserViewHolder(itemView);
            }

            class BlockedUserViewHolder extends ProfileListAdapter.ProfileViewHolder {
                private Button blockButton;
                private Profile profile;

                public BlockedUserViewHolder(View itemView) {
                    super(itemView);
                    blockButton = itemView.findViewById(R.id.user_block_button);
                    blockButton.setOnClickListener(this);
                }

                @Override
                public void bind(Profile profile) {
                    // The profile is stored before super.bind so that updateButtons, which reads
                    // it, always has the current row's profile.
                    this.profile = profile;
                    super.bind(profile);
                    updateButtons();
                }

                @Override
                public void updateButtons() {
                    blockButton.setText(profile.isBlocked() ? R.string.action_unblock : R.string.action_block);
                    // The button text and tint both follow the blocked flag: Unblock with the
                    // accent color when blocked, Block with the dark primary color otherwise.
                    int color = ColorUtils.resolveThemeColor(blockButton.getContext(), profile.isBlocked() ? R.attr.colorAccent : R.attr.colorPrimaryDark);
                    ViewCompat.setBackgroundTintList(blockButton, ColorStateList.valueOf(color));
                }

                @Override
                public void onClick(View v) {
                    // Only the block button is handled here. Every other tap goes to the base
                    // holder's click handling.
                    if(v.getId() == R.id.user_block_button){
                        BlockedUsersFragment.this.toggleBlock(profile);
                    }else{
                        super.onClick(v);
                    }
                }
            }
        };

        adapter.setItemLayout(R.layout.view_blocked_item);
        return adapter;
    }

    @Override
    public void onProfileSelected(Profile profile) {
        super.onProfileSelected(profile);
    }

    @Override
    protected List<Profile> transformProfiles(List<Profile> result) {
        // Every profile from this endpoint is marked blocked, so each row starts with an Unblock
        // button. The list is changed in place and returned.
        for(Profile profile : result){
            profile.setBlocked(true);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_blocked_users);
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }

    @Override
    protected boolean hasSearchMenu() {
        return false;
    }

    @Override
    protected int getEmptyMessageRes() {
        return R.string.nothing_to_show;
    }

    @Override
    protected String getEndpoint() {
        return "Profile/GetBlockedUsers";
    }
}
