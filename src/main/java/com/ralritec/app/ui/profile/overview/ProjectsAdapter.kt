/*
 * RecyclerView list adapter for a user's projects that picks a holder for each project type and
 * diffs submitted lists by project id. getItemViewType maps the type string to 0, 1 or 2.
 * onCreateViewHolder maps those numbers back to the GitHub, Native or external holder, so the two
 * mappings must change together.
 */
package com.ralritec.app.ui.profile.overview

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.ralritec.core.models.profile.Project

class ProjectsAdapter(private val clickListener: (Project) -> Unit) :
    ListAdapter<Project, ProjectViewHolder>(DIFF_CALLBACK) {

    init {
        // Stable ids come from getItemId, and this must be set before the adapter is attached to a
        // RecyclerView.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        holder.bind(getItem(position), clickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        return when (viewType) {
            0 -> GithubProjectViewHolder.create(parent)
            1 -> NativeProjectViewHolder.create(parent)
            else -> ExternalProjectViewHolder.create(parent)
        }
    }

    override fun getItemId(position: Int): Long {
        // Project ids are assumed unique within a list, since they serve both as stable ids and as
        // the diff identity.
        return getItem(position).id.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return when (getItem(position).type) {
            "GitHub" -> 0
            "Native" -> 1
            else -> 2
        }
    }

    companion object {

        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Project>() {
            override fun areItemsTheSame(oldItem: Project, newItem: Project): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: Project,
                newItem: Project
            ): Boolean {
                // Relies on Project's equals to decide whether a row needs rebinding.
                return oldItem == newItem
            }
        }
    }
}
