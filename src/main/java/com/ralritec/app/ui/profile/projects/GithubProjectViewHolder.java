/*
 * Project row variant that adds a star and fork counter block. create inflates that block into the
 * row's code_view_container before the constructor looks up its text views, so rows must be built
 * through create.
 */
package com.ralritec.app.ui.profile.projects;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.core.models.profile.Project;

public class GithubProjectViewHolder extends ProjectViewHolder
{
    private TextView starsView;
    private TextView forksView;

    private GithubProjectViewHolder(View itemView, ProjectActionListener listener, boolean selectable)
    {
        super(itemView, listener, selectable);
        starsView = itemView.findViewById(R.id.type_github_star_text_view);
        forksView = itemView.findViewById(R.id.type_github_fork_text_view);
    }

    public static GithubProjectViewHolder create(View view, final ProjectActionListener listener, boolean selectable)
    {
        // Attaches the block to the container in place (attachToRoot true), so the returned view
        // is not used.
        LayoutInflater.from(view.getContext()).inflate(R.layout.view_code_github, (ViewGroup) view.findViewById(R.id.code_view_container), true);
        return new GithubProjectViewHolder(view, listener, selectable);
    }

    @Override
    public void bindProject(Project project)
    {
        // The star count comes from getVotes(); both counts are shown as plain decimal strings.
        starsView.setText(String.valueOf(project.getVotes()));
        forksView.setText(String.valueOf(project.getForks()));
    }
}
