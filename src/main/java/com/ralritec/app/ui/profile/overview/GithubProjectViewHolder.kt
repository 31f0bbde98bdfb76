/*
 * Row holder for GitHub projects that adds star and fork counts to the shared project row. create
 * inflates the shared layout and attaches the GitHub detail layout inside its code container. Only
 * then does it build the holder, whose field initializers look up the added text views.
 */
package com.ralritec.app.ui.profile.overview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralritec.R
import com.ralritec.core.models.profile.Project

class GithubProjectViewHolder private constructor(view: View) : ProjectViewHolder(view) {
    private val starsText: TextView = itemView.findViewById(R.id.type_github_star_text_view)
    private val forksText: TextView = itemView.findViewById(R.id.type_github_fork_text_view)

    override fun bindDetails(project: Project) {
        starsText.text = project.votes.toString()
        // A null fork count sets the text to null, which leaves the view empty.
        forksText.text = project.forks?.toString()
    }

    companion object {
        fun create(parent: ViewGroup): GithubProjectViewHolder {
            val superView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_user_project, parent, false)

            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.view_code_github,
                    superView.findViewById(R.id.code_view_container),
                    true
                )

            return GithubProjectViewHolder(superView)
        }
    }
}
