package com.ralritec.app.ui.profile.skills;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets a row ask to start a drag; ManageSkillsAdapter forwards this to its ItemTouchHelper.
 */
public interface ItemDragStarter {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
