/*
 * Feeds a list of courses to a spinner, turning each entry whose id is 0 into a footer row and
 * every other entry into a row with an icon, a name and a progress bar. The compact flag, fixed
 * when the adapter is built, hides the progress bar and shows the language name for CourseInfo
 * entries. Rows are recycled per view type, so a footer view is only reused for another footer.
 */
package com.ralritec.app.ui.common.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.core.models.CourseBase;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.UserCourse;

import java.util.List;

public class CourseAdapter extends BaseAdapter {

    private List<CourseBase> courses;
    /**
     * Set only by the two-argument constructor and false otherwise; it hides progress and switches
     * CourseInfo rows to their language name.
     */
    private boolean compact;

    public CourseAdapter(List<CourseBase> courses) {
        this.courses = courses;
    }

    public CourseAdapter(List<CourseBase> courses, boolean compact) {
        this(courses);
        this.compact = compact;
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return courses.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // Two row kinds: type 0 for regular courses and type 1 for the id-0 footer, so each layout
        // is recycled only as its own kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A course with id 0 is the footer (type 1); a course with id 5 is a regular row (type 0).
        return courses.get(position).getId() == 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        final boolean isFooter;

        isFooter = getItemViewType(position) == 1;

        if (convertView == null) {
            if (isFooter) {
                view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_course_spinner_footer, parent, false);
            } else {
                view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_course_spinner_item, parent, false);

                // The progress bar is hidden only when the row is first inflated; recycled rows
                // keep that state, which holds because compact never changes after construction.
                if (compact) {
                    view.findViewById(R.id.course_progress).setVisibility(View.GONE);
                }
            }
        } else {
            view = convertView;
        }

        CourseBase course = courses.get(position);

        SimpleDraweeView courseIcon = view.findViewById(R.id.course_icon);
        TextView courseName = view.findViewById(R.id.course_name);
        ProgressBar progressBar = view.findViewById(R.id.course_progress);

        if (compact && course instanceof CourseInfo) {
            // compact mode shows the language name
            courseName.setText(((CourseInfo) course).getLanguageName());
        } else {
            courseName.setText(course.getName());
        }

        ThemeUtils.tintProgressBar(progressBar);

        // Footer rows get only their name; progress and icon are set on regular rows alone.
        if (!isFooter) {
            boolean hasProgress = !compact && course instanceof UserCourse;

            if (hasProgress) {
                // Progress is scaled by 100 and truncated to an int, so 0.5 becomes 50.
                progressBar.setProgress((int) (((UserCourse) course).getProgress() * 100.f));
            }

            // The icon is looked up by course id through the app's work manager.
            courseIcon.setImageURI(App.getInstance().getWorkManager().getIconUri(course.getId()));
        }

        return view;
    }

}
