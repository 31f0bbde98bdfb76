/*
 * Binds a list of Profile items to RecyclerView rows, with an optional leading header block whose
 * size subclasses set through getHeaderCount, so each adapter position is the list index plus that
 * count. Each row is a ProfileViewHolder, an inner class that reads the adapter's context,
 * clickable flag, displayMode and currentUserId directly and reports taps through the shared
 * ProfileActionListener. A row shows a follow button or a plain stats line depending on which
 * views its item layout contains; a profile id above zero is treated as a registered user, zero as
 * a contact not yet invited and below zero as an invited one. Follow changes can be pushed through
 * notifyProfileChanged with the "follow" payload, which refreshes only the buttons and stats.
 */
package com.ralritec.app.ui.follow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

import com.ralritec.R;
import com.ralritec.app.ui.base.LoadMoreAdapter;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.ContactProfile;
import com.ralritec.core.models.Profile;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ProfileListAdapter extends LoadMoreAdapter<RecyclerView.ViewHolder> {
    public interface ProfileActionListener {
        void onFollowClicked(Profile profile);
        void onProfileSelected(Profile profile);
    }

    /**
     * followButton, inviteButton and divider may be missing from the inflated layout, so the code
     * checks them before use, while name, stats and avatar views are used without checks.
     */
    public class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public AvatarDraweeView avatarView;

        private AppCompatButton followButton;
        private Button inviteButton;
        private TextView statsView;
        private Profile profile;
        private View divider;

        public ProfileViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.user_name);
            statsView = itemView.findViewById(R.id.user_stats);
            avatarView = itemView.findViewById(R.id.user_avatar);
            followButton = itemView.findViewById(R.id.user_follow_button);
            inviteButton = itemView.findViewById(R.id.user_invite_button);
            divider = itemView.findViewById(R.id.divider);

            // clickable is set in the adapter constructor, so it already holds when the first
            // holder is built; when it is false the row gets no click listener and only its
            // buttons react.
            if (clickable) {
                itemView.setOnClickListener(this);
            }

            itemView.setClickable(clickable);

            if (followButton != null) {
                followButton.setOnClickListener(this);
            }

            if (inviteButton != null) {
                inviteButton.setOnClickListener(this);
            }
        }

        // displayMode selects what the stats line shows
        private void updateStats() {
            // Modes outside 0 to 3 leave the stats text as it was. Modes 0 and 1 pick the plural
            // form from the raw follower count, while the number shown is the compact form from
            // StringUtils.formatCompact.
            switch (displayMode) {
                case 0:
                    statsView.setText(context.getResources().getQuantityString(R.plurals.profile_follow_details, profile.getFollowers(), StringUtils.formatCompact(profile.getFollowers(), false), profile.getLevel()));
                    break;
                case 1:
                    statsView.setText(context.getResources().getQuantityString(R.plurals.profile_followers_format, profile.getFollowers(), StringUtils.formatCompact(profile.getFollowers(), false)));
                    break;
                case 2:
                    statsView.setText(context.getString(R.string.profile_level_format, profile.getLevel()));
                    break;
                case 3:
                    statsView.setText(context.getString(R.string.profile_level_lowercase_format, profile.getLevel()));
                    break;
            }
        }

        public void bind(Profile profile) {
            this.profile = profile;

            nameView.setText(BadgeUtils.getBadgedName(nameView.getContext(), profile));
            // The avatar URL is set first; for a ContactProfile without one, the contact's local
            // photo URI replaces it when it exists.
            avatarView.setImageURI(profile.getAvatarUrl());

            if (profile.getAvatarUrl() == null && profile instanceof ContactProfile) {
                String photoUri = ((ContactProfile)profile).getPhotoUri();

                if (photoUri != null) {
                    avatarView.setImageURI(photoUri);
                }
            }

            avatarView.setUser(profile);

            if (followButton != null) {
                // The follow button is hidden on the current user's own row, so nobody is offered
                // to follow themselves.
                followButton.setVisibility(profile.getId() == currentUserId ? View.GONE : View.VISIBLE);
                updateButtons();
            } else {
                // Layouts without a follow button show stats only, and profiles with id 0 or below
                // get the level line whatever the display mode.
                if (profile.getId() > 0) {
                    updateStats();
                } else {
                    statsView.setText(context.getString(R.string.profile_level_format, profile.getLevel()));
                }
            }

            // Rows for profiles with id 0 or below never take row clicks, even in a clickable
            // adapter.
            itemView.setClickable(clickable && profile.getId() > 0);

            if (divider != null) {
                // getAdapterPosition counts headers, so comparing it with getItemCount() - 1 hides
                // the divider under the row at the adapter's final position.
                if (getAdapterPosition() == getItemCount() - 1) {
                    divider.setVisibility(View.INVISIBLE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Also called alone for the "follow" payload, so it rebuilds stats and button state from
         * the current profile without touching name or avatar. The RestrictedApi suppression
         * covers setSupportBackgroundTintList.
         */
        @SuppressLint("RestrictedApi")
        public void updateButtons() {
            boolean following = false;

            if (profile.getId() > 0) {
                updateStats();
                following = profile.isFollowing();
                followButton.setText(profile.isFollowing() ? R.string.profile_following : R.string.profile_follow);
            } else {
                // For non-users the sign of the id carries the invite state: id -5 shows the
                // invited label, id 0 the invite label, and the stats line shows the email
                // instead.
                following = profile.getId() < 0;
                followButton.setText(following ? R.string.profile_invited : R.string.profile_invite);
                statsView.setText(profile.getEmail());
            }

            if (inviteButton != null) {
                // With a separate invite button in the layout, it replaces the follow button for
                // id 0 only; invited and registered profiles keep the follow button.
                inviteButton.setVisibility(profile.getId() == 0 ? View.VISIBLE : View.GONE);
                followButton.setVisibility(profile.getId() == 0 ? View.GONE : View.VISIBLE);
            }

            // Followed or invited rows are tinted with colorAccent, all others with
            // colorPrimaryDark; the tint goes through both ViewCompat and the AppCompat button's
            // own support tint call.
            int foregroundColorRes = following ?  R.attr.colorAccent : R.attr.colorPrimaryDark;
            int color = ColorUtils.resolveThemeColor(context, foregroundColorRes);

            ViewCompat.setBackgroundTintList(followButton, ColorStateList.valueOf(color));
            followButton.setSupportBackgroundTintList(ColorStateList.valueOf(color));
        }

        @Override
        public void onClick(View v) {
            // Both buttons mean the same action to the listener, which must be set through
            // setListener before any click arrives; any other view, here the row itself, selects
            // the profile.
            switch (v.getId()) {
                case R.id.user_follow_button:
                case R.id.user_invite_button:
                    listener.onFollowClicked(profile);
                    break;
                default:
                    listener.onProfileSelected(profile);
                    break;
            }
        }
    }

    private ProfileActionListener listener;
    private ArrayList<Profile> profiles;
    private Context context;
    /**
     * Read when content holders are created, so a change only affects holders inflated afterwards.
     */
    private int itemLayout = R.layout.view_follower_item;
    private int displayMode = 0;
    private int currentUserId;
    private boolean clickable;

    public ProfileListAdapter(Context context, int currentUserId, boolean clickable) {
        this.context = context;
        this.currentUserId = currentUserId;
        this.clickable = clickable;
        profiles = new ArrayList<>();

        // getItemId supplies the stable ids that let RecyclerView match rows across data changes.
        setHasStableIds(true);
    }

    @Override
    public int getContentCount() {
        return profiles.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions at or past the end of the list get id 0.
        if (position < (profiles.size() + getHeaderCount())) {
            Profile profile = profiles.get(position - getHeaderCount());
            // Registered users keep their positive id; others get a negative id from their
            // position, e.g. position 3 gives -30, so they cannot clash with user ids.
            return profile.getId() > 0 ? profile.getId() : position * -10;
        }

        return 0L;
    }

    @Override
    public void onBindContent(RecyclerView.ViewHolder holder, int position) {
        // The instanceof check lets subclasses put other holder types, such as headers, at
        // positions this method is also called for.
        if (holder instanceof ProfileViewHolder) {
            ProfileViewHolder viewHolder = (ProfileViewHolder)holder;
            viewHolder.bind(profiles.get(position - getHeaderCount()));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // A "follow" payload only refreshes buttons and stats; any other payload, or none, falls
        // back to a full bind.
        if (holder instanceof ProfileViewHolder && payloads.contains("follow")) {
            ProfileViewHolder viewHolder = (ProfileViewHolder)holder;
            viewHolder.updateButtons();
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    protected void onLoadMore() {
    }

    protected ProfileViewHolder createViewHolder(View itemView) {
        return new ProfileViewHolder(itemView);
    }

    protected int getHeaderCount() {
        return 0;
    }

    public void addProfiles(List<Profile> newProfiles) {
        // New rows start after the existing ones plus any header, e.g. 2 profiles with 1 header
        // insert from position 3.
        int start = profiles.size() + getHeaderCount();
        int count = 0;

        for (Profile profile : newProfiles) {
            boolean found = false;

            // Matching is by id against the list, which already includes profiles added earlier in
            // this call, so existing ids [1,2] with new ids [2,3,3] add a single 3 and notify one
            // insertion.
            for (Profile oldProfile : profiles) {
                if (oldProfile.getId() == profile.getId()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                profiles.add(profile);
                count += 1;
            }
        }

        notifyItemRangeInserted(start, count);
    }

    public void clear() {
        profiles.clear();
        notifyDataSetChanged();
    }

    public int indexOfProfile(Profile profile) {
        return profiles.indexOf(profile) + getHeaderCount();
    }

    /**
     * Returns the backing list itself, so edits made through it are not announced to RecyclerView.
     */
    public List<Profile> getProfiles() {
        return profiles;
    }

    /**
     * Finds the profile with equals; one not in the list is ignored, otherwise the change is
     * notified at its adapter position, with the payload when given.
     */
    public void notifyProfileChanged(Profile profile, Object payload) {
        int index = profiles.indexOf(profile);

        if (index != -1) {
            if (payload != null) {
                notifyItemChanged(index + getHeaderCount(), payload);
            } else {
                notifyItemChanged(index + getHeaderCount());
            }
        }
    }

    public void setItemLayout(int layout) {
        itemLayout = layout;
    }

    public void setListener(ProfileActionListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Unlike addProfiles, replaces the whole list without dropping duplicate ids and redraws every
     * row.
     */
    public void setProfiles(List<Profile> newProfiles) {
        profiles.clear();
        profiles.addAll(newProfiles);
        notifyDataSetChanged();
    }
}
