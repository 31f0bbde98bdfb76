/*
 * Keeps one flat list for a two-section skills screen (the mine header at index 0, the skills
 * marked mine, the other header, then the rest) and binds each row by type: 1 for the mine header,
 * 2 for the other header, 0 for a skill. Taps reach onHolderBound from SkillItemViewHolder. Drags
 * go through onStartDrag, which needs setItemTouchHelper first, and SkillItemTouchCallback then
 * reports each step to onItemMove and the end to onItemDrop. Taps and drops that cross the other
 * header update the skill's mine flag, and a non-zero limit blocks taps, toggles and drops that
 * would add a mine skill past it. Changes to the mine count go to SkillsListener and refresh the
 * counter on the other header.
 */
package com.ralritec.app.ui.profile.skills;

import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.app.ui.common.RecyclerHolderListener;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.core.models.Skill;

import java.util.ArrayList;
import java.util.List;

public class ManageSkillsAdapter extends RecyclerView.Adapter<AbstractFeedHolder>
        implements RecyclerHolderListener, ItemDragStarter, SkillItemTouchCallback.ItemMoveListener {

    /**
     * Order is kept as mine header, mine skills, other header, other skills, and indices below are
     * derived from it: with n mine skills the other header sits at n + 1.
     */
    private List<Skill> items = new ArrayList<>();
    private Skill mineHeader;
    private Skill otherHeader;
    private SkillsListener listener;
    /**
     * Zero means no cap: isLimitReached is then false for any size, and a full bind skips the
     * counter.
     */
    private int limit;
    /**
     * Used to post notifications so they are sent after the current drag callback has returned.
     */
    private RecyclerView recyclerView;
    /**
     * Null until setItemTouchHelper is called; onStartDrag does nothing until then.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Both headers are Skill objects built from the given titles, and getItemViewType tells them
     * apart from skills by reference, not by value.
     */
    public ManageSkillsAdapter(SkillsListener listener,
                          String mineString,
                          String otherString,
                          RecyclerView recyclerView) {
        this.listener = listener;
        mineHeader = new Skill(mineString);
        otherHeader = new Skill(otherString);
        this.recyclerView = recyclerView;
        items.add(mineHeader);
        items.add(otherHeader);
    }

    @Override
    public AbstractFeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2, the other header, gets its divider shown; type 1, the mine header, has it
        // hidden.
        switch (viewType) {
            case 1:
                return SkillHeaderViewHolder.create(parent, false);
            case 2:
                return SkillHeaderViewHolder.create(parent, true);
            default:
                return SkillItemViewHolder.create(parent, this, this);
        }
    }

    @Override
    public void onBindViewHolder(AbstractFeedHolder holder, int position) {
        Object item = items.get(position);
        holder.onBind(item);
        // Only the other header shows the counter, as the mine count against the limit.
        if (holder.getItemViewType() == 2 && limit != 0) {
            ((SkillHeaderViewHolder) holder).setCounter(getMineSkills().size(), limit);
        }
    }

    @Override
    public void onBindViewHolder(AbstractFeedHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind, which super routes to the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        // A status icon payload only recolors the row from its current mine flag, without
        // rebinding the name or icon.
        if (payloads.contains(SkillItemViewHolder.PAYLOAD_STATUS_ICON)) {
            ((SkillItemViewHolder) holder).updateMineState(items.get(position).isMine());
            return;
        }

        if (payloads.contains(SkillHeaderViewHolder.PAYLOAD_COUNTER)) {
            ((SkillHeaderViewHolder) holder).setCounter(getMineSkills().size(), limit);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Skill item = items.get(position);
        if (item == mineHeader) {
            return 1;
        } else if (item == otherHeader) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Skills report their own id, and the headers fall back to the default RecyclerView.NO_ID.
        if (getItemViewType(position) == 0) {
            return items.get(position).getId();
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (itemTouchHelper == null) {
            return;
        }

        itemTouchHelper.startDrag(viewHolder);
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    /**
     * Removes the items whose mine flag is false, keeps those with a null flag, and appends the
     * new skills, all marked not mine, at the end, below the other header.
     */
    public void setOtherSkills(List<Skill> skills) {
        List<Skill> toRemove = new ArrayList<>();
        for (Skill item : items) {
            if (item.isMine() == null) {
                continue;
            }

            if (!item.isMine()) {
                toRemove.add(item);
            }
        }
        items.removeAll(toRemove);
        for (Skill skill : skills) {
            skill.setMine(false);
        }
        items.addAll(items.size(), skills);
        notifyDataSetChanged();
    }

    /**
     * The current mine skills are removed and the new ones are inserted from index 1, right after
     * the mine header, so the other header ends up at their count + 1.
     */
    public void setMineSkills(List<Skill> skills) {
        items.removeAll(getMineSkills());
        for (Skill skill : skills) {
            skill.setMine(true);
        }
        items.addAll(1, skills);
        notifyDataSetChanged();
    }

    public void setCounterLimit(int limit) {
        this.limit = limit;
        notifyItemChanged(getOtherHeaderPosition(), SkillHeaderViewHolder.PAYLOAD_COUNTER);
    }

    /**
     * Example: limit 5 with 5 mine skills gives true; limit 0 gives false for any size.
     */
    private boolean isLimitReached(int currentMineSize) {
        return limit != 0 && currentMineSize >= limit;
    }

    /**
     * Called for each step of a drag; it only reorders and leaves the mine flag to onItemDrop.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        moveItem(fromPosition, toPosition, false);
    }

    private synchronized int getOtherHeaderPosition() {
        return items.indexOf(otherHeader);
    }

    /**
     * fromPosition is where the drag began, and other is read after the live moves of onItemMove,
     * so it is the header's position after the drop.
     */
    @Override
    public void onItemDrop(int fromPosition, int toPosition) {
        // With editing off, the row is moved straight back to where it started.
        if (!listener.isEditable()) {
            moveItem(toPosition, fromPosition, false);
            return;
        }

        int other = getOtherHeaderPosition();
        // A row that started and ended below the other header stays not mine, so there is nothing
        // to update.
        if (fromPosition > other && toPosition >= other) {
            return;
        }

        // other - 2 is the mine count before this row joined. Example: mine header 0, A 1, B 2,
        // dropped row 3, other header 4 gives 2, so with limit 2 the row is sent back.
        if (fromPosition >= other && toPosition < other && isLimitReached(other - 2)) {
            moveItem(toPosition, fromPosition, false);
            return;
        }

        // The drop position may be RecyclerView.NO_POSITION (-1); that case is left alone.
        if (toPosition == -1) {
            return;
        }
        Skill skill = items.get(toPosition);

        if (toPosition < other && fromPosition < other) {
            return;
        }
        // The flag follows the side of the header the row landed on. Example: header 0, A 1, B 2,
        // other header 3; dragging A to 3 leaves the other header at 2, so A becomes not mine.
        skill.setMine(toPosition < other);
        notifyCounterChanged();
        recyclerView.post(() -> notifyItemChanged(toPosition, SkillItemViewHolder.PAYLOAD_STATUS_ICON));
    }

    private void notifyCounterChanged() {
        listener.onMineChanged();
        recyclerView.post(() -> notifyItemChanged(getOtherHeaderPosition(), SkillHeaderViewHolder.PAYLOAD_COUNTER));
    }

    /**
     * Removes and then inserts, so toPosition is an index in the list after removal, the same way
     * notifyItemMoved reads it. With updateAttribute the row's mine flag must be non-null, since
     * it is unboxed and flipped.
     */
    private synchronized void moveItem(int fromPosition, int toPosition, boolean updateAttribute) {
        Skill skill = items.remove(fromPosition);
        items.add(toPosition, skill);
        notifyItemMoved(fromPosition, toPosition);
        if (updateAttribute) {
            skill.setMine(!skill.isMine());
            notifyItemChanged(toPosition, SkillItemViewHolder.PAYLOAD_STATUS_ICON);
        }
    }

    /**
     * Clearing the flag first keeps this skill out of the mine count whether or not it was mine.
     * toggleTo is then the index of the first other skill, because with n mine skills the other
     * header is at n + 1.
     */
    public void toggleSkill(Skill skill) {
        skill.setMine(false);
        int toggleTo = getMineSkills().size() + 2;
        int currentIndex = items.indexOf(skill);
        // At the cap, the skill stays not mine and goes to the top of the other section.
        if (isLimitReached(toggleTo - 2)) {
            if (currentIndex != -1) {
                moveItem(currentIndex, toggleTo, false);
            } else {
                items.add(toggleTo, skill);
                notifyItemInserted(toggleTo);
            }
            return;
        }

        skill.setMine(true);
        // Below the cap, it goes to toggleTo - 1, just above the other header, as the last mine
        // row. Example: n = 2 puts it at 3 and pushes the header to 4.
        if (currentIndex != -1) {
            moveItem(currentIndex, toggleTo - 1, true);
        } else {
            items.add(toggleTo - 1, skill);
            notifyItemInserted(toggleTo - 1);
        }
        // The listener gets toggleTo and n, the mine count before the add.
        listener.onMineSkillAdded(toggleTo, skill.getId(), toggleTo - 2);
        notifyItemChanged(getOtherHeaderPosition(), SkillHeaderViewHolder.PAYLOAD_COUNTER);
    }

    /**
     * Moves the row at to + 1 to index from, flips its mine flag and refreshes the counter.
     * Example: to = 2 takes the row at 3.
     */
    public void moveSkill(int from, int to) {
        moveItem(to + 1, from, true);
        notifyItemChanged(getOtherHeaderPosition(), SkillHeaderViewHolder.PAYLOAD_COUNTER);
    }

    /**
     * Builds a new list on each call, in list order; items with a null flag are left out.
     */
    public synchronized ArrayList<Skill> getMineSkills() {
        ArrayList<Skill> selected = new ArrayList<>();
        for (Skill item : items) {
            if (item.isMine() != null && item.isMine()) {
                selected.add(item);
            }
        }

        return selected;
    }

    /**
     * Collects everything not marked mine except the two headers, including skills with a null
     * flag.
     */
    public synchronized ArrayList<Skill> getOtherSkills() {
        ArrayList<Skill> other = new ArrayList<>();
        for (Skill item : items) {
            if ((item.isMine() != null && item.isMine()) || item == mineHeader || item == otherHeader) {
                continue;
            }
            other.add(item);
        }

        return other;
    }

    @Override
    public void onHolderBound(RecyclerView.ViewHolder holder) {
        if (!listener.isEditable()) {
            return;
        }

        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Skill skill = items.get(position);

        // Rows with no flag are not moved.
        if (skill.isMine() == null) {
            return;
        }

        int mineSize = getMineSkills().size();
        // Goes on if the row is in the mine section (indices 1 to mineSize) or the cap is not
        // reached, so at the cap a tap on an other skill does nothing.
        if (!(holder.getAdapterPosition() < mineSize + 1 || !isLimitReached(mineSize))) {
            return;
        }

        // A mine row goes to the end of the list. An other row goes to mineSize + 1, the header's
        // index, which after removal puts it just above the header. Example: mineSize 2, header at
        // 3, tap at 5 moves the row to 3 and the header to 4.
        moveItem(position, skill.isMine() ? items.size() - 1 : mineSize + 1, true);
        notifyCounterChanged();
    }

    public interface SkillsListener {
        void onMineSkillAdded(int position, int skillId, int skillsCount);

        void onMineChanged();

        boolean isEditable();
    }
}
