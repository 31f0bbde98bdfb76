/*
 * Shows a list of required skills in a RecyclerView, one name per row. setSkills swaps in a new
 * list and redraws. Each row's holder is built through SkillViewHolder.create and fills its single
 * text view from the Skill passed to onBind.
 */
package com.ralritec.app.ui.jobs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.core.models.Skill;

import java.util.ArrayList;
import java.util.List;

public class SkillListAdapter extends RecyclerView.Adapter<SkillListAdapter.SkillViewHolder> {

    /**
     * Starts empty so the adapter reports zero rows before setSkills; a null list must not be
     * passed, since getItemCount reads its size.
     */
    private List<Skill> skills = new ArrayList<>();

    public void setSkills(List<Skill> skills) {
        this.skills = skills;
        notifyDataSetChanged();
    }

    @Override
    public SkillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return SkillViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(SkillViewHolder holder, int position) {
        holder.onBind(this.skills.get(position));
    }

    @Override
    public int getItemCount() {
        return this.skills.size();
    }

    public static class SkillViewHolder extends AbstractFeedHolder {

        private TextView titleView;

        /**
         * Private so holders are made only through create, which inflates the row layout.
         */
        private SkillViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_text_view);
        }

        public static SkillViewHolder create(final ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_required_skill, parent, false);

            return new SkillViewHolder(view);
        }

        @Override
        public void onBind(final Object data) {
            // The cast assumes every bound item is a Skill; anything else throws
            // ClassCastException.
            Skill skill = (Skill)data;

            titleView.setText(skill.getName());
        }
    }
}
