/*
 * Row holder for projects that are neither GitHub nor Native: it inflates only the shared item
 * layout and adds no detail views, so each row shows only what the base class binds.
 */
package com.ralritec.app.ui.profile.overview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralritec.R
import com.ralritec.core.models.profile.Project

class ExternalProjectViewHolder private constructor(view: View) : ProjectViewHolder(view) {
    override fun bindDetails(project: Project) {
        // Do nothing
    }

    companion object {
        fun create(parent: ViewGroup): ExternalProjectViewHolder {
            val superView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_user_project, parent, false)
            return ExternalProjectViewHolder(superView)
        }
    }
}
