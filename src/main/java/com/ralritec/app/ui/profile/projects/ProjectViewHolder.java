/*
 * Shared base for project list rows. The constructor finds the common views, routes clicks on the
 * row container and the edit button back to this holder, and shows the edit button only when mode
 * is true. onBind stores the project and fills language, title, description, language color and
 * type icon. It then hands off to bindProject for the fields each subclass adds. onClick forwards
 * to the ProjectActionListener with the last bound project, and setSelected switches the row
 * between its checked and normal look.
 */
package com.ralritec.app.ui.profile.projects;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.core.models.profile.Project;

import app.bundle.StringUtils;

public abstract class ProjectViewHolder extends AbstractFeedHolder implements View.OnClickListener {

    private ProjectActionListener listener;

    private View container;
    private View iconGroup;
    private View checkIcon;
    private TextView languageText;
    private TextView titleText;
    private TextView descriptionText;
    private ImageView typeIcon;

    /**
     * The item last passed to onBind; onClick reads it, so a click refers to whichever project the
     * recycled holder shows at that moment.
     */
    private Project project;


    ProjectViewHolder(View itemView, ProjectActionListener listener, boolean mode) {
        super(itemView);
        this.listener = listener;

        container = itemView.findViewById(R.id.container);
        container.setOnClickListener(this);

        checkIcon = itemView.findViewById(R.id.icon_check_image_view);
        languageText = itemView.findViewById(R.id.icon_text_view);
        descriptionText = itemView.findViewById(R.id.description_text_view);
        typeIcon = itemView.findViewById(R.id.icon_project_type_image_view);
        titleText = itemView.findViewById(R.id.title_text_view);
        iconGroup = itemView.findViewById(R.id.icon_group);
        ImageView editButton = itemView.findViewById(R.id.edit_button);
        editButton.setOnClickListener(this);
        editButton.setVisibility(mode ? View.VISIBLE : View.GONE);

        // setElevation exists only from API 21, so older devices skip the card elevation.
        if (Build.VERSION.SDK_INT >= 21) {
            final float elevation = itemView.getContext().getResources().getDimension(R.dimen.overview_standard_card_elevation);
            itemView.findViewById(R.id.container).setElevation(elevation);
        }

        int padding = (int) itemView.getContext().getResources().getDimension(R.dimen.project_edit_spacing);
        // Only the left padding is set; top, right and bottom are forced to zero.
        container.setPadding(padding, 0, 0, 0);
    }

    public void setSelected(boolean selected) {
        // While selected, the check mark replaces the icon group. The group is made INVISIBLE
        // rather than GONE, so the row keeps its layout.
        container.setBackgroundResource(selected ? R.drawable.list_checked_item_background : R.drawable.list_item_background);
        checkIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        iconGroup.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onBind(Object item) {
        project = (Project) item;

        languageText.setText(project.getLanguage());
        titleText.setText(project.getName());

        // A blank description hides the view, but the text is still set, so a recycled row never
        // keeps an older project's description.
        descriptionText.setVisibility(StringUtils.isBlank(project.getDescription()) ? View.GONE : View.VISIBLE);
        descriptionText.setText(project.getDescription());

        languageText.setBackgroundColor(ColorUtils.getLanguageColor(project.getLanguage(), languageText.getContext()));

        updateTypeIcon();
        bindProject(project);
    }

    public abstract void bindProject(Project project);

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.container:
                listener.onProjectSelected(project);
                break;
            case R.id.edit_button:
                listener.onProjectEdit(project);
                break;
        }
    }

    private void updateTypeIcon() {
        // Any type other than "Native" or "GitHub" falls back to the external icon.
        int resId = R.drawable.project_external;
        switch (project.getType()) {
            case "Native":
                resId = R.drawable.project_native;
                break;
            case "GitHub":
                resId = R.drawable.project_github;
                break;
        }
        typeIcon.setImageResource(resId);
    }
}
