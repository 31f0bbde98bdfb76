/*
 * Shows search results as rows with a name, an icon and a divider on top of LoadMoreAdapter, which
 * asks this class for its content count, holders and bindings. A click on a row's container goes
 * back to the adapter through onHolderBound, and from there to SkillSelectListener with the skill
 * at that position. The base class's load-more hook is passed on to SearchResetListener when one
 * has been set.
 */
package com.ralritec.app.ui.profile.skills;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ralritec.R;
import com.ralritec.app.ui.base.LoadMoreAdapter;
import com.ralritec.app.ui.common.RecyclerHolderListener;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.core.models.Skill;

import java.util.ArrayList;
import java.util.List;

public class SearchSkillsAdapter extends LoadMoreAdapter<SearchSkillsAdapter.SearchSkillViewHolder> implements RecyclerHolderListener {

    /**
     * setSkills replaces this with the caller's own list rather than a copy, so changes the caller
     * later makes to that list appear on the next bind.
     */
    private List<Skill> skills = new ArrayList<>();
    private SkillSelectListener selectListener;
    private SearchResetListener resetListener;

    public SearchSkillsAdapter(SkillSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public int getContentCount() {
        return skills.size();
    }

    @Override
    protected void onLoadMore() {
        // Without a reset listener, the hook does nothing.
        if (resetListener == null) {
            return;
        }

        resetListener.onReset();
    }

    @Override
    public SearchSkillViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_skill, parent, false);
        return new SearchSkillViewHolder(layout, this);
    }

    @Override
    public void onBindContent(SearchSkillViewHolder holder, int position) {
        holder.onBind(skills.get(position));
        // Only the last content row hides its divider. onBind shows it again, so a recycled holder
        // that was once last does not keep it hidden.
        if (position == getContentCount() - 1) {
            holder.hideDivider();
        }
    }

    public void setResetListener(SearchResetListener resetListener) {
        this.resetListener = resetListener;
    }

    public void setSkills(List<Skill> skills) {
        this.skills = skills;
        notifyDataSetChanged();
    }

    @Override
    public void onHolderBound(RecyclerView.ViewHolder holder) {
        // A click can arrive after the row has left the adapter; NO_POSITION is then ignored
        // instead of being used as an index.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        selectListener.onSkillSelected(skills.get(position));
    }

    public interface SearchResetListener {
        void onReset();
    }

    public interface SkillSelectListener {
        void onSkillSelected(Skill skill);
    }

    /**
     * Reports clicks to the adapter through RecyclerHolderListener, so the holder needs no access
     * to the list.
     */
    static class SearchSkillViewHolder extends AbstractFeedHolder implements View.OnClickListener {

        private SimpleDraweeView icon;
        private TextView titleText;
        private RecyclerHolderListener clickListener;
        private View divider;

        private SearchSkillViewHolder(View itemView, RecyclerHolderListener clickListener) {
            super(itemView);
            this.clickListener = clickListener;
            icon = (SimpleDraweeView) itemView.findViewById(R.id.search_skill_icon_drawee_view);
            titleText = (TextView) itemView.findViewById(R.id.search_skill_title_text_view);
            divider = itemView.findViewById(R.id.search_skill_item_divider);
            // Clicks are taken on the container view, not on the whole item.
            itemView.findViewById(R.id.search_skill_container).setOnClickListener(this);
        }

        private void hideDivider() {
            divider.setVisibility(View.GONE);
        }

        public void onBind(Object item) {
            Skill skill = (Skill) item;
            titleText.setText(skill.getName());
            // Starts with the divider visible, undoing hideDivider from any earlier binding.
            divider.setVisibility(View.VISIBLE);

            // Passing the old controller lets Fresco reuse it when the holder is rebound to a new
            // icon URI.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequest.fromUri(skill.getIconUrl()))
                    .setOldController(icon.getController())
                    .build();
            icon.setController(controller);
        }

        @Override
        public void onClick(View v) {
            clickListener.onHolderBound(this);
        }
    }
}
