/*
 * RecyclerView adapter for a user's projects that can also work as a multi-select list. It picks
 * one of three holder classes by the project's type, binds rows from the projects list, and
 * receives row taps and edit taps as the holders' ProjectActionListener. Once setSelectionListener
 * is called, a tap toggles the project id in selectedIds and refreshes only that row with a string
 * payload, instead of opening the project. Without selection mode, taps are passed on to the outer
 * listener. Stable ids come from project ids, and the position just past the last project gets its
 * own fixed id and view type.
 */
package com.ralritec.app.ui.profile.projects;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.core.models.profile.Project;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProjectsAdapter extends ProjectsBaseViewModel implements ProjectActionListener {

    private SelectionListener selectionListener;

    private Set<Integer> selectedIds;
    private boolean selectionMode;

    private List<Project> projects;

    public ProjectsAdapter(ProjectActionListener listener) {
        this.listener = listener;
        // Stable ids let RecyclerView keep each row tied to its project id across
        // notifyDataSetChanged.
        setHasStableIds(true);
    }

    private void toggleSelection(Project project) {
        if (selectedIds.contains(project.getId())) {
            selectedIds.remove(project.getId());
            // The payload string lets onBindViewHolder update only the selection look instead of
            // rebinding the whole row.
            notifyItemChanged(projects.indexOf(project), "payloadDeselect");
        } else {
            selectedIds.add(project.getId());
            notifyItemChanged(projects.indexOf(project), "payloadSelect");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // An empty payload list means a full bind through the superclass. Otherwise each known
        // payload only toggles selection, and unknown strings are ignored.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position);
        } else {
            ProjectViewHolder projectHolder = (ProjectViewHolder) holder;
            for (String payload : (List<String>) payloads) {
                switch (payload) {
                    case "payloadSelect":
                        projectHolder.setSelected(true);
                        break;
                    case "payloadDeselect":
                        projectHolder.setSelected(false);
                        break;
                }
            }
        }
    }

    @Override
    public void onProjectSelected(Object item) {
        if (selectionMode) {
            toggleSelection((Project) item);
            selectionListener.onSelectionChanged();
        } else {
            listener.onProjectSelected(item);
        }
    }

    @Override
    public int getContentCount() {
        return projects == null ? 0 : projects.size();
    }

    @Override
    public void onBindContent(RecyclerView.ViewHolder holder, int position) {
        ProjectViewHolder projectHolder = (ProjectViewHolder) holder;
        projectHolder.onBind(projects.get(position));
        // Selection is reapplied on each full bind, so a recycled holder doesn't keep another
        // project's check mark.
        if(selectionMode) {
            projectHolder.setSelected(selectedIds.contains(projects.get(position).getId()));
        }
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        // Every holder starts from the item_user_project frame; NativeProjectViewHolder.create
        // then inflates its own body into it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_project, parent, false);

        // The cases match getItemViewType: 0 is GitHub, 1 is Native and 2 is every other type. Any
        // other view type gets null here.
        switch (viewType) {
            case 0:
                return GithubProjectViewHolder.create(view, this, editable);
            case 1:
                return NativeProjectViewHolder.create(view, this, editable);
            case 2:
                return PlainProjectViewHolder.create(view, this, editable);
            default:
                return null;
        }
    }

    public void setSelectionListener(SelectionListener sl) {
        // Setting a listener is the only way into selection mode, and it starts with a new empty
        // id set each time.
        selectionMode = true;
        selectionListener = sl;
        selectedIds = new HashSet<>();
    }

    public Set<Integer> getSelectedIds() {
        return selectedIds;
    }

    public void setItems(List<?> items) {
        setProjects((List<Project>) items);
    }

    public void setProjects(List<Project> projects) {
        this.projects = projects;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position equal to getContentCount lies just after the last project and gets the
        // fixed id Integer.MAX_VALUE instead of a project id.
        if (position == getContentCount()) {
            return 2147483647L;
        }
        return projects.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getContentCount()) {
            return -2147483606;
        }

        // For example, a project of type "External", or of any unlisted type, returns 2 and is
        // built as PlainProjectViewHolder.
        String type = projects.get(position).getType();
        switch (type) {
            case "Native":
                return 1;
            case "GitHub":
                return 0;
            case "External":
            default:
                return 2;
        }
    }

    @Override
    public void onProjectEdit(Object item) {
        listener.onProjectEdit(item);
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }
}
