/*
 * Base row holder for the projects list: it binds the fields every project type shares and leaves
 * type-specific views to subclasses. bind fills in language, name, description, type icon and
 * click handling, then calls bindDetails last so subclasses can bind their extra views. Each
 * subclass's create method inflates the shared item layout, so every view looked up here must
 * exist in it.
 */
package com.ralritec.app.ui.profile.overview

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralritec.R
import com.ralritec.app.theme.ColorUtils
import com.ralritec.core.models.profile.Project

abstract class ProjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val languageText: TextView = itemView.findViewById(R.id.icon_text_view)
    private val nameText: TextView = itemView.findViewById(R.id.title_text_view)
    private val descriptionText: TextView = itemView.findViewById(R.id.description_text_view)
    private val typeIcon: ImageView = itemView.findViewById(R.id.icon_project_type_image_view)
    private val container: View = itemView.findViewById(R.id.container)

    init {
        // The edit button in the shared layout is hidden for every row built from this class.
        itemView.findViewById<ImageView>(R.id.edit_button).visibility = View.GONE
    }

    private fun setTypeIcon(project: Project) {
        // These type strings match the ones ProjectsAdapter uses to choose a holder; any other
        // value gets the external icon.
        val imageId =
            when (project.type) {
                "GitHub" -> R.drawable.project_github
                "Native" -> R.drawable.project_native
                else -> R.drawable.project_external
            }
        typeIcon.setImageResource(imageId)
    }

    abstract fun bindDetails(project: Project)

    fun bind(
        project: Project,
        clickListener: (Project) -> Unit
    ) {
        languageText.text = project.language
        nameText.text = project.name
        // A new listener on each bind captures the bound project, so a recycled row reports the
        // project it currently shows.
        container.setOnClickListener(ProjectClickListener(clickListener, project))
        descriptionText.visibility =
            if (project.description.isNullOrBlank()) View.GONE else View.VISIBLE
        descriptionText.text = project.description

        languageText.setBackgroundColor(
            ColorUtils.getLanguageColor(
                project.language,
                languageText.context
            )
        )
        setTypeIcon(project)
        bindDetails(project)
    }

    private class ProjectClickListener(
        val clickListener: (Project) -> Unit,
        val project: Project
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            clickListener.invoke(project)
        }

    }
}
