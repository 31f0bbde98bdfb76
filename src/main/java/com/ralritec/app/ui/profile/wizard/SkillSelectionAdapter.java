/*
 * Shows a list of skills in which each item toggles whether it is part of the user's selection,
 * capped at a limit given at construction. The selection lives in each Skill's mine flag, and the
 * selected list is recomputed by scanning every item whenever it is needed. Taps go from the view
 * holder through RecyclerHolderListener to onHolderBound, which toggles the flag, while
 * selectSkill adds or selects a skill from outside the list. Both report changes, or hitting the
 * cap, to the SelectionListener, and status-only changes use the payloadStatus payload so only the
 * status icon is rebound.
 */
package com.ralritec.app.ui.profile.wizard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ralritec.R;
import com.ralritec.app.ui.common.RecyclerHolderListener;
import com.ralritec.core.models.Skill;

import java.util.ArrayList;
import java.util.List;

public class SkillSelectionAdapter extends RecyclerView.Adapter<SkillSelectionAdapter.SkillViewHolder> implements RecyclerHolderListener {

    /**
     * Maximum number of skills with mine set that a selection may produce. setSkills does not
     * enforce it, so a loaded list can already exceed it.
     */
    private int skillLimit;
    private List<Skill> skills;
    private SelectionListener listener;

    public SkillSelectionAdapter(int limit, SelectionListener listener) {
        this.listener = listener;
        skillLimit = limit;
        skills = new ArrayList<>();
        // Stable ids come from getItemId, which returns each skill's id, so ids need to be unique
        // across the list.
        setHasStableIds(true);
    }

    public void selectSkill(Skill skill) {

        // Find current selected skills
        List<Skill> userSkills = getSelectedSkills();

        // indexOf relies on Skill equality, so a skill equal to one already listed is treated as
        // that item and is not added again.
        int index = skills.indexOf(skill);
        if (index != -1) {

            // If skill is already in the list
            Skill existingSkill = skills.get(index);
            if (existingSkill.isMine()) {
                return; // Skill is in user list, simply ignore the selection
            }

            // Select the existing skill if the limit allows it
            if (userSkills.size() < skillLimit) {
                existingSkill.setMine(true);

                // Update skill status UI
                notifyItemChanged(index, "payloadStatus");
                listener.onSelectionChanged(getSelectedSkills());

            } else {
                listener.onLimitReached();
            }

        } else {
            // If skill is not in the list, add it to the top
            skill.setMine(userSkills.size() < skillLimit);
            // The new skill is inserted at index 0 whether or not it was selected. For example,
            // with limit 3 and 3 already selected, it appears unselected and onLimitReached fires.
            skills.add(0, skill);
            // Inserting at the top shifts every position, which is why the whole list is refreshed
            // instead of a single item.
            notifyDataSetChanged();
            // userSkills was counted before the insertion, so this test matches the one that
            // decided the new skill's flag.
            if (userSkills.size() < skillLimit) {
                listener.onSelectionChanged(getSelectedSkills());
            } else {
                listener.onLimitReached();
            }
        }
    }

    /**
     * Builds a new list on each call by scanning all items in order. Each call costs a full pass
     * and returns a fresh list the caller may keep.
     */
    public List<Skill> getSelectedSkills() {
        List<Skill> userSkills = new ArrayList<>();

        for (Skill skill : skills) {
            if (skill.isMine()) {
                userSkills.add(skill);
            }
        }

        return userSkills;
    }

    @Override
    public void onBindViewHolder(SkillViewHolder holder, int position) {
        holder.bind(skills.get(position));
    }

    @Override
    public void onBindViewHolder(SkillViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind, which the base class routes to the
        // two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        // Partial bind just the selection status
        for (Object p : payloads) {
            // Only the payloadStatus marker is handled; any other payload leaves the item as it
            // is.
            if (p.equals("payloadStatus")) {
                holder.bindStatus(skills.get(position));
            }
        }
    }

    @Override
    public SkillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return SkillViewHolder.create(parent, this);
    }

    /**
     * Null mine flags are set to false first because bindStatus and the limit checks unbox the
     * flag. The same Skill objects are then held by reference in the adapter's own list.
     */
    public void setSkills(List<Skill> skillList) {
        for (Skill s : skillList) {
            if (s.isMine() == null) {
                s.setMine(false);
            }
        }

        skills.clear();
        skills.addAll(skillList);
        notifyDataSetChanged();
    }

    @Override
    public void onHolderBound(RecyclerView.ViewHolder holder) {
        // A holder can lose its position during a change. NO_POSITION means the tap cannot be
        // mapped to a skill, so it is dropped.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Skill skill = skills.get(position);
        List<Skill> userSkills = getSelectedSkills();

        // Deselecting is always allowed. Only a tap on an unselected item at or above the limit is
        // refused, for example with limit 5 and 5 selected.
        if (userSkills.size() >= skillLimit && !skill.isMine()) {
            // Notify the listener that limit is reached only if the user didn't attempt to remove an existing skill
            listener.onLimitReached();
            return;
        }

        // Mark the item as selected or not selected
        skill.setMine(!skill.isMine());
        notifyItemChanged(holder.getAdapterPosition(), "payloadStatus");
        listener.onSelectionChanged(getSelectedSkills());
    }

    @Override
    public int getItemCount() {
        return skills.size();
    }

    @Override
    public long getItemId(int position) {
        return skills.get(position).getId();
    }

    /**
     * Screen callbacks. onSelectionChanged receives a fresh selected list after each change.
     * onLimitReached fires when a selection is refused or when a skill is added unselected at the
     * cap.
     */
    public interface SelectionListener {
        void onLimitReached();
        void onSelectionChanged(List<Skill> selection);
    }


    public static class SkillViewHolder extends RecyclerView.ViewHolder {

        private ImageView statusView;
        private TextView titleView;
        private SimpleDraweeView iconView;

        private SkillViewHolder(View itemView, RecyclerHolderListener listener) {
            super(itemView);

            // Listen for item clicks
            itemView.findViewById(R.id.skill_container).setOnClickListener(v -> listener.onHolderBound(this));

            iconView = (SimpleDraweeView) itemView.findViewById(R.id.skill_icon_view);
            titleView = (TextView) itemView.findViewById(R.id.skill_title_text_view);
            statusView = (ImageView) itemView.findViewById(R.id.skill_status_image_view);
        }

        private void bind(Skill skill) {
            // Bind the title and the icon
            titleView.setText(skill.getName());
            // setOldController lets Fresco reuse the view's existing controller when the row is
            // recycled.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequest.fromUri(skill.getIconUrl()))
                    .setOldController(iconView.getController())
                    .build();
            iconView.setController(controller);

            bindStatus(skill);
        }

        private void bindStatus(Skill skill) {
            // Shows the done icon when the skill is selected and the add icon otherwise. This icon
            // is the only part redrawn by the payloadStatus partial bind.
            statusView.setImageResource(skill.isMine() ? R.drawable.ic_done_white_24dp : R.drawable.ic_add_white_24dp);
        }

        public static SkillViewHolder create(ViewGroup parent, RecyclerHolderListener listener) {
            // Inflate the skill item layout
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_wizard_skills, parent, false);

            // Return the created view holder
            return new SkillViewHolder(itemView, listener);
        }
    }

}
