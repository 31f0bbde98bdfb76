/*
 * Shows a list of achievements in a RecyclerView, either as round icons or as badge rows with
 * title and description, plus an optional trailing "more" cell. setAchievements replaces the list
 * and refreshes every row. setHasMoreItems and setSelectedPosition only change state without
 * notifying, so they show up only after the next refresh, such as the one setAchievements
 * triggers. getItemViewType picks the cell kind for each position, and a selected badge is
 * highlighted once when it is bound.
 */
package com.ralritec.app.ui.profile.badges

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.drawable.RoundedColorDrawable
import com.facebook.drawee.view.SimpleDraweeView
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.ui.profile.connections.RoundMoreViewHolder
import com.ralritec.core.models.Achievement

class AchievementAdapter(
    private val iconMode: Boolean = true,
    private val onItemClick: ((Achievement) -> Unit)?,
    private val onMoreClick: (() -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list, replaced as a whole by setAchievements.
     */
    private val achievements = mutableListOf<Achievement>()
    /**
     * -1 means nothing is selected; it is reset to -1 after the badge at this position is first
     * bound.
     */
    private var selectedPosition = -1
    /**
     * Adds a cell only when the list is non-empty (see getItemCount).
     */
    private var hasMoreItems = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ITEM_ICON -> IconViewHolder.create(parent)
            // When onMoreClick is null, a null listener is passed to RoundMoreViewHolder.create.
            VIEW_TYPE_MORE -> RoundMoreViewHolder.create(parent, onMoreClick?.let {
                object : RoundMoreViewHolder.OnMoreClickListener {
                    override fun onMoreClick() = it.invoke()
                }
            })
            else -> BadgeViewHolder.create(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatches on position, not on holder class; the more cell has no branch here, so
        // nothing is bound for it.
        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM_ICON -> {
                holder as IconViewHolder
                val achievement = achievements[position]
                holder.bind(achievement, onItemClick)
            }
            VIEW_TYPE_ITEM_BADGE -> {
                holder as BadgeViewHolder
                val achievement = achievements[position]
                holder.bind(achievement, selectedPosition == position)
                // One-shot: cleared so a later rebind of the same position, e.g. after scrolling,
                // does not highlight it again.
                if (selectedPosition == position)
                    selectedPosition = -1
            }
        }
    }

    /**
     * Returns -1 when absent; the match uses Achievement equality, and the result can be passed to
     * setSelectedPosition.
     */
    fun positionOf(achievement: Achievement) = achievements.indexOf(achievement)

    fun setAchievements(items: List<Achievement>) {
        achievements.clear()
        achievements.addAll(items)
        // Full refresh; this is also what makes earlier hasMoreItems or selectedPosition changes
        // visible.
        notifyDataSetChanged()
    }

    fun setHasMoreItems(hasMoreItems: Boolean) {
        // No notify call here; the extra cell appears or disappears on the next refresh.
        this.hasMoreItems = hasMoreItems
    }

    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
    }

    /**
     * Example: 5 achievements with hasMoreItems gives 6 cells; an empty list gives 0 even with
     * hasMoreItems, so a lone more cell never shows.
     */
    override fun getItemCount() = if (achievements.isEmpty()) 0 else achievements.size + (if (hasMoreItems) 1 else 0)

    override fun getItemViewType(position: Int) = when {
        // The last slot is the extra cell, e.g. position 5 of 6; all other positions follow
        // iconMode.
        hasMoreItems && position == itemCount - 1 -> VIEW_TYPE_MORE
        iconMode -> VIEW_TYPE_ITEM_ICON
        else -> VIEW_TYPE_ITEM_BADGE
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon = itemView.findViewById<SimpleDraweeView>(R.id.achievement_icon)

        fun bind(achievement: Achievement, onClick: ((Achievement) -> Unit)?) {
            val workManager = App.getInstance().workManager
            icon.setImageURI(workManager.getAchievementIconUrl(achievement.id))
            // Unlocked entries use their own colour string, which Color.parseColor rejects with
            // IllegalArgumentException if it cannot parse it; locked ones always use the resource
            // colour.
            val color = if (achievement.isUnlocked)
                Color.parseColor(achievement.color)
            else
                ContextCompat.getColor(itemView.context, R.color.achievement_locked_background)
            icon.background = RoundedColorDrawable(color).apply { isCircle = true }

            icon.alpha =
                if (achievement.isUnlocked) 1f else 0.7f

            // Listener is reset on every bind so a recycled view reports the achievement it now
            // shows.
            itemView.setOnClickListener { onClick?.invoke(achievement) }
        }

        companion object {
            fun create(viewGroup: ViewGroup) = IconViewHolder(
                LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.view_badge_icon,
                    viewGroup,
                    false
                )
            )
        }
    }

    /**
     * Same icon and colour treatment as IconViewHolder, plus title and description, all dimmed to
     * 0.7 alpha while locked.
     */
    private class BadgeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon = itemView.findViewById<SimpleDraweeView>(R.id.achievement_icon)
        private val titleView = itemView.findViewById<TextView>(R.id.achievement_title)
        private val descriptionView = itemView.findViewById<TextView>(R.id.achievement_desc)

        fun bind(achievement: Achievement, selected: Boolean) {
            val workManager = App.getInstance().workManager
            icon.setImageURI(workManager.getAchievementIconUrl(achievement.id))

            val color = if (achievement.isUnlocked)
                Color.parseColor(achievement.color)
            else
                ContextCompat.getColor(itemView.context, R.color.achievement_locked_background)

            icon.background = RoundedColorDrawable(color).apply { isCircle = true }
            icon.alpha =
                if (achievement.isUnlocked) 1f else 0.7f

            titleView.text = achievement.title
            titleView.alpha =
                if (achievement.isUnlocked) 1f else 0.7f

            descriptionView.text = achievement.description
            descriptionView.alpha =
                if (achievement.isUnlocked) 1f else 0.7f

            if (selected) {
                itemView.isSelected = true
                // The highlight is removed 1500 ms later by a callback posted on the item view.
                itemView.postDelayed({ itemView.isSelected = false }, 1500L)
            } else
                itemView.isSelected = false
        }

        companion object {
            fun create(viewGroup: ViewGroup) = BadgeViewHolder(
                LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.view_badge,
                    viewGroup,
                    false
                )
            )
        }
    }

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_ITEM_ICON = 0
        private const val VIEW_TYPE_ITEM_BADGE = 1
        private const val VIEW_TYPE_MORE = 2
    }
}
