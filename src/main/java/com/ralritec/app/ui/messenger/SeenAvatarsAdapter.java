/*
 * Shows a row of participant avatars: at most visibleCount avatar cells, then one "+N" cell when
 * there are more participants. Item type 1 is an avatar and type 2 is the "more" cell; a tap on
 * either kind calls the head click listener. setParticipants stores the list it is given and sends
 * no change notification.
 */
package com.ralritec.app.ui.messenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.messenger.Participant;

import java.util.ArrayList;
import java.util.List;

public class SeenAvatarsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The maximum number of avatar cells before the "more" cell.
     */
    private int visibleCount = 10;
    private List<Participant> participants = new ArrayList<>();
    private SeenAvatarsAdapter.OnHeadClickListener clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == 1){
            ((AvatarViewHolder) holder).bind(participants.get(position));
        }else{
            ((MoreViewHolder) holder).bind();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;

        if (viewType == 1) {
            viewHolder = new AvatarViewHolder(inflater.inflate(R.layout.item_seen_head, parent, false));
        }else
        {
            viewHolder = new MoreViewHolder(inflater.inflate(R.layout.item_seen_head_more, parent, false));
        }

        return viewHolder;
    }

    public void setParticipants(List<Participant> participants){
        this.participants = participants;
    }

    @Override
    public int getItemViewType(int position) {
        // With 10, positions 0 to 9 are avatars and position 10 is the "more" cell.
        return position < visibleCount ? 1 : 2;
    }

    public void setClickListener(OnHeadClickListener listener){
        this.clickListener = listener;
    }

    public interface OnHeadClickListener{
        void onHeadClick();
    }

    @Override
    public int getItemCount() {
        // Caps the row at 11 cells: 5 participants give 5 avatars, and 30 give 10 avatars plus the
        // "more" cell.
        return Math.min(visibleCount + 1, participants.size());
    }

    class AvatarViewHolder extends RecyclerView.ViewHolder{
        AvatarDraweeView avatarView;

        public AvatarViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarDraweeView) itemView.findViewById(R.id.avatar);
        }

        private void bind(Participant participant){
            // The listener is called without a check, so setClickListener must have been called
            // before any tap.
            itemView.setOnClickListener(view -> clickListener.onHeadClick());
            avatarView.setUser(participant);
            avatarView.setImageURI(participant.getAvatarUrl());
        }

    }

    class MoreViewHolder extends RecyclerView.ViewHolder{
        TextView countLabel;
        public MoreViewHolder(View itemView) {
            super(itemView);
            // The count label is looked up under the id avatar in the "more" cell layout.
            countLabel = (TextView) itemView.findViewById(R.id.avatar);
        }

        private void bind(){
            // Shows how many participants are hidden, capped at 99; for example, 30 participants
            // give "+20" and 200 give "+99".
            countLabel.setText("+" + Math.min(99, participants.size() - visibleCount));
            itemView.setOnClickListener(view-> clickListener.onHeadClick());
        }
    }
}
