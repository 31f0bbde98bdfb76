/*
 * Shows participants as avatar-and-name rows in a RecyclerView and reports a tap on a row to an
 * optional listener. Only addParticipant and removeParticipant change the internal list. Each
 * sends the matching insert or remove notification, so single rows animate instead of the whole
 * list rebinding. Holders read that same list by position when they are bound.
 */
package com.ralritec.app.ui.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.messenger.Participant;

import java.util.ArrayList;
import java.util.List;

public class AvatarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list; its order is the display order, and each item's position equals its list
     * index.
     */
    private final List<Participant> participants = new ArrayList<>();
    private LayoutInflater inflater;
    private OnAvatarClickListener clickListener;

    public AvatarListAdapter(Context context){
        // The inflater is created once from the given context and reused for every row.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((AvatarItemViewHolder)holder).bind(participants.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AvatarItemViewHolder(inflater.inflate(R.layout.item_vertical_avatar, parent, false));
    }

    public void addParticipant(Participant participant){
        participants.add(participant);
        // The new participant is appended, so its position is the last index; for example, a size
        // of 3 after the add gives position 2.
        notifyItemInserted(participants.size() - 1);
    }

    public void removeParticipant(Participant participant){
        for (int i = 0; i < participants.size(); i++) {
            // Matching is by user id, not object identity, so a different Participant instance
            // with the same id still removes the row.
            if(participants.get(i).getUserId() == participant.getUserId()){
                participants.remove(i);
                // Notifies with the index just removed, so the RecyclerView drops only that row.
                notifyItemRemoved(i);
            }
        }
    }

    class AvatarItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private Participant participant;
        private TextView nameView;
        private AvatarDraweeView avatarView;

        AvatarItemViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.user_name_text_view);
            avatarView = itemView.findViewById(R.id.icon_avatar);
            itemView.setOnClickListener(this);
        }

        public void bind(Participant participant){
            // The holder keeps the bound participant so that onClick reports whichever participant
            // the row shows after recycling.
            this.participant = participant;
            nameView.setText(participant.getUserName());
            avatarView.setImageURI(participant.getAvatarUrl());
            avatarView.setUser(participant);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored until setClickListener has been called.
            if(clickListener != null) clickListener.onAvatarClick(participant);
        }
    }

    public void setClickListener(OnAvatarClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnAvatarClickListener {
        void onAvatarClick(Participant participant);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }
}
