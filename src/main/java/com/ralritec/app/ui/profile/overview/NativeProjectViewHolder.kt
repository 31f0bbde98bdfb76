/*
 * Row holder for Native projects that shows upvotes, comments and a lock for non-public projects.
 * create attaches the native detail layout inside the shared row before the constructor runs, so
 * the field lookups find its views. The init block then tints the icons once per holder rather
 * than on every bind.
 */
package com.ralritec.app.ui.profile.overview

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralritec.R
import com.ralritec.app.theme.ColorUtils
import com.ralritec.core.models.profile.Project

class NativeProjectViewHolder private constructor(view: View) : ProjectViewHolder(view) {
    private val upvotesText: TextView = itemView.findViewById(R.id.type_native_upvote_text_view)
    private val commentsText: TextView = itemView.findViewById(R.id.type_native_comments_text_view)
    private val lockIcon: View = itemView.findViewById(R.id.lock_icon_image_view)

    init {
        // Tints the first compound drawable, the left one, with the theme's icon color; both text
        // views are expected to have a left drawable set in the layout.
        upvotesText.compoundDrawables[0].setColorFilter(
            ColorUtils.resolveThemeColor(
                upvotesText.context,
                R.attr.iconColor
            ), PorterDuff.Mode.SRC_IN
        )
        commentsText.compoundDrawables[0].setColorFilter(
            ColorUtils.resolveThemeColor(
                commentsText.context,
                R.attr.iconColor
            ), PorterDuff.Mode.SRC_IN
        )
    }

    override fun bindDetails(project: Project) {
        upvotesText.text = project.votes.toString()
        commentsText.text = project.comments.toString()
        // Visibility is set in both directions, because a recycled holder may still show the
        // previous project's lock state.
        lockIcon.visibility = if (!project.isPublic) View.VISIBLE else View.GONE
    }

    companion object {
        fun create(parent: ViewGroup): NativeProjectViewHolder {
            val superView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_user_project, parent, false)

            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.view_code_native,
                    superView.findViewById(R.id.code_view_container),
                    true
                )

            return NativeProjectViewHolder(superView)
        }
    }
}
