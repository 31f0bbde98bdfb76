/*
 * Binds a section title and, when asked, a count of mine skills against the limit;
 * ManageSkillsAdapter creates one for each header and sends the counter payload to redraw only the
 * count.
 */
package com.ralritec.app.ui.profile.skills;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.core.models.Skill;

public class SkillHeaderViewHolder extends AbstractFeedHolder {

    /**
     * Payload key for a partial rebind that only redraws the counter.
     */
    public static final String PAYLOAD_COUNTER = "payloadItemCounter";
    private TextView counterText;
    private TextView titleText;

    private SkillHeaderViewHolder(View view, boolean firstHeader) {
        super(view);
        // The divider is shown only for a holder created with firstHeader true.
        view.findViewById(R.id.manage_skill_header_divider)
                .setVisibility(firstHeader ? View.VISIBLE : View.GONE);
        counterText = (TextView) view.findViewById(R.id.item_counter_text_view);
        titleText = (TextView) view.findViewById(R.id.manage_skill_header_text_view);
    }

    public static SkillHeaderViewHolder create(ViewGroup parent, boolean firstHeader) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage_skill_header, parent, false);
        return new SkillHeaderViewHolder(view, firstHeader);
    }

    public void setCounter(int current, int max) {
        // Once shown, the counter is not hidden again by this class, not even by onBind.
        counterText.setVisibility(View.VISIBLE);
        // current and max fill the format resource in that order, for example 3 and 10.
        counterText.setText(String.format(counterText.getResources().getString(R.string.manage_skills_counter_format), current, max));
    }

    @Override
    public void onBind(Object data) {
        Skill item = (Skill) data;
        titleText.setText(item.getName());
    }
}
