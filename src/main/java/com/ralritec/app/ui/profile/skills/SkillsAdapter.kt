/*
 * Shows skills in a RecyclerView, either as icon-only cells or as icon-and-name cells depending on
 * showHeader, with an optional trailing "more" cell. View types are 0 for icon, 1 for skill and 2
 * for more; getItemViewType picks them and both onCreateViewHolder and onBindViewHolder switch on
 * those same numbers. setSkills replaces the list and refreshes, while setShowMore only flips the
 * flag. Every skill cell fires the same no-argument click callback, so which skill was tapped is
 * not reported.
 */
package com.ralritec.app.ui.profile.skills

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.ralritec.R
import com.ralritec.app.ui.profile.connections.RoundMoreViewHolder
import com.ralritec.core.models.Skill

class SkillsAdapter(
    private val showHeader: Boolean = true,
    private val onItemClickListener: (() -> Unit)?,
    private val onMoreClickListener: (() -> Unit)? = null
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * When true and the list is non-empty, one extra position after the skills holds the more
     * cell.
     */
    private var showMore = false
    private val skills = ArrayList<Skill>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Type 2 falls to else and is not bound here; its position is one past the last skill, so
        // indexing skills there would go out of range.
        when (getItemViewType(position)) {
            0 -> {
                (holder as IconViewHolder).bind(skills[position], onItemClickListener)
            }
            1 -> {
                (holder as SkillViewHolder).bind(skills[position], onItemClickListener)
            }
            else -> {}
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> IconViewHolder.create(parent)
            1 -> SkillViewHolder.create(parent)
            // With no onMoreClickListener, null is passed instead of a wrapped listener.
            2 -> RoundMoreViewHolder.create(parent, onMoreClickListener?.let {
                RoundMoreViewHolder.OnMoreClickListener(it)
            })
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Calls no notify method, so the extra cell appears or vanishes only at the next refresh, such
     * as setSkills.
     */
    fun setShowMore(showMore: Boolean) {
        this.showMore = showMore
    }

    fun setSkills(skills: List<Skill>) {
        this.skills.clear()
        this.skills.addAll(skills)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // An empty list shows nothing, not even the more cell; 3 skills with showMore gives 4
        // items.
        return if (skills.isEmpty()) {
            0
        } else skills.size + (if (showMore) 1 else 0)
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked first so the last slot is the more cell whatever showHeader is; with 3
            // skills and showMore, itemCount is 4 and position 3 yields 2.
            showMore && position == itemCount - 1 -> 2
            // showHeader true makes every skill cell icon-only; false gives cells that also show
            // the name.
            showHeader -> 0
            else -> 1
        }
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val icon: SimpleDraweeView = itemView.findViewById(R.id.icon_view)

        fun bind(itemSkill: Skill, onClick: (() -> Unit)?) {
            icon.setImageURI(itemSkill.iconUrl)
            // Set on each bind, replacing the listener left from the skill this recycled view
            // showed before.
            itemView.setOnClickListener {
                onClick?.invoke()
            }
        }

        companion object FACTORY {
            fun create(parent: ViewGroup): IconViewHolder {
                // attachToRoot is false because RecyclerView adds the item view to the parent
                // itself.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_skill_icon, parent, false)

                return IconViewHolder(view)
            }
        }
    }

    class SkillViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        private val icon: SimpleDraweeView = itemView.findViewById(R.id.icon_view)
        private val title: TextView = itemView.findViewById(R.id.title_text_view)

        fun bind(itemSkill: Skill, onClick: (() -> Unit)?) {
            icon.setImageURI(itemSkill.iconUrl)
            title.text = itemSkill.name
            itemView.setOnClickListener {
                onClick?.invoke()
            }
        }

        companion object FACTORY {
            fun create(parent: ViewGroup): SkillViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_skill, parent, false)

                return SkillViewHolder(view)
            }
        }
    }
}
