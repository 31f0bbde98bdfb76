/*
 * Row callbacks for opening a project and editing one; items arrive as Object and implementers
 * cast them to Project.
 */
package com.ralritec.app.ui.profile.projects;

public interface ProjectActionListener
{
    void onProjectSelected(Object project);
    void onProjectEdit(Object project);
}
