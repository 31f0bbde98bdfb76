/*
 * Shows users as rows with an avatar and a badged name, plus a selection checkbox in MODE_SELECT
 * or a menu button in MODE_SELECTED_ONLY. Items are held as Participants, and setProfiles converts
 * profiles into them. Selection state lives in a separate list that is compared by user id, and
 * select and deselect refresh only the affected row. Row taps go to the click listener, and menu
 * taps go to the menu listener with the button as the anchor.
 */
package com.ralritec.app.ui.messenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.messenger.Participant;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The displayed rows in order; each position equals its index.
     */
    private ArrayList<Participant> items = new ArrayList<>();
    private ArrayList<Participant> selectedItems; // Only used in mode MODE_SELECT.

    // Touch callbacks:
    private OnUserClickListener clickListener;
    private OnUserMenuClickListener menuClickListener;

    /**
     * select refuses once this many users are selected.
     */
    private int maxSelected = 250;

    public static final int MODE_NORMAL = 0,
            MODE_SELECT = 1,
            MODE_SELECTED_ONLY = 2;

    // Mode of the adapter. Can be MODE_NORMAL, MODE_SELECT or MODE_SELECTED_ONLY.
    private int mode = 0;

    public UserListAdapter(){
        // Without a mode, the list is plain, with no selection or menu.
        this(MODE_NORMAL);
    }

    public UserListAdapter(int mode){
        this.mode = mode;
        switch (mode){
            case MODE_SELECT:
                // selectedItems exists only when the adapter is constructed in MODE_SELECT, so
                // select, deselect, isSelected and getSelected need that mode from construction.
                selectedItems = new ArrayList<>();
                break;
            case MODE_NORMAL:
            case MODE_SELECTED_ONLY:
                break;
        }


    }

    public interface OnUserClickListener{
        void onUserClick(Participant user);
    }

    public interface OnUserMenuClickListener{
        void onMenuClick(Participant user, View anchor);
    }

    // Touch callback setters
    public void setClickListener(OnUserClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setMenuClickListener(OnUserMenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    // Mode setter
    public void setMode(int mode){
        // Holders look up the checkbox or the menu button only in their constructor, using the
        // mode set at that time.
        this.mode = mode;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((UserListAdapter.UserViewHolder)holder).bind(items.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        UserListAdapter.UserViewHolder viewHolder;
        View view = layoutInflater.inflate(R.layout.item_user, parent, false);
        viewHolder = new UserListAdapter.UserViewHolder(view);
        return viewHolder;
    }

    public boolean select(Participant user){
        // At the cap it returns false and leaves the selection unchanged; for example, with 250
        // already selected the next call fails.
        if(selectedItems.size() >= maxSelected) return false;
        selectedItems.add(user);

        // The row is found by user id, so only that row rebinds and updates its checkbox.
        int pos = indexOfUser(user);
        notifyItemChanged(pos);

        return true;
    }

    public void clearItems(){
        items.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Participant> getSelected(){
        // Returns a copy, so callers can change it without touching the adapter's selection.
        return new ArrayList<>(selectedItems);
    }

    public boolean isSelected(Participant user){
        for (Participant participant : selectedItems) {
            // Matching is by user id, so a different Participant object for the same user counts
            // as selected.
            if (participant.getUserId() == user.getUserId()) return true;
        }
        return false;
    }

    private int indexOfUser(Participant user){
        for (int i = 0; i < items.size(); i++) {
            if(items.get(i).getUserId() == user.getUserId()) return i;
        }
        return -1;
    }

    public void removeItem(Participant user){
        // Uses indexOf and remove, which go by Participant equality rather than by user id.
        int pos = items.indexOf(user);
        items.remove(user);
        notifyItemRemoved(pos);
    }

    public void deselect(Participant participant){
        for (Participant people : selectedItems) {
            if (people.getUserId() == participant.getUserId()){
                // Returns right after removing, so the for-each loop does not go on over the
                // changed list.
                selectedItems.remove(people);
                int pos = indexOfUser(people);
                notifyItemChanged(pos);
                return;
            }
        }
    }

    public void setItems(List<Participant> users){
        items.clear();
        items.addAll(users);
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the list; each profile becomes a Participant through Participant.fromUser.
     */
    public void setProfiles(List<Profile> profiles, int offset){
        items.clear();
        for(Profile profile: profiles){
            items.add(Participant.fromUser(profile));
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }



    class UserViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        TextView infoView;
        AvatarDraweeView avatarView;
        CheckBox selectCheckBox;
        View menuButton;
        View itemRoot;

        UserViewHolder(View itemView){
            super(itemView);
            nameView = itemView.findViewById(R.id.user_name_text_view);
            infoView = itemView.findViewById(R.id.info_textview);
            avatarView = itemView.findViewById(R.id.icon_avatar);
            // In other modes the checkbox and menu button fields stay null.
            if(mode == MODE_SELECT){
                selectCheckBox = itemView.findViewById(R.id.select_user_checkbox);
                selectCheckBox.setVisibility(View.VISIBLE);
            }else if(mode == MODE_SELECTED_ONLY){
                menuButton = itemView.findViewById(R.id.user_menu_button);
                menuButton.setVisibility(View.VISIBLE);
            }

            itemRoot = itemView;
        }

        public void bind(final Participant participant){
            avatarView.setUser(participant);
            avatarView.setImageURI(participant.getAvatarUrl());
            nameView.setText(BadgeUtils.getBadgedName(nameView.getContext(), participant));

            // The checkbox is reset from the selection list on each bind, because recycled holders
            // carry the previous row's state.
            if(mode == MODE_SELECT) selectCheckBox.setChecked(isSelected(participant));

            // Attached on each bind so it captures this row's participant; taps are ignored when
            // no click listener is set.
            itemRoot.setOnClickListener(view -> {
                if(clickListener != null)
                    clickListener.onUserClick(participant);
            });

            // The menu listener is called without a null check, so it must be set when using
            // MODE_SELECTED_ONLY.
            if(mode == MODE_SELECTED_ONLY)
                menuButton.setOnClickListener(view -> menuClickListener.onMenuClick(participant, menuButton));
        }
    }
}
