/*
 * Shows a small card for one course, chosen by the course_id argument from newInstance: its icon,
 * name, learner count and the user's progress, plus a button that closes the card and opens the
 * course screen. If no course info exists for the id, the views stay as inflated, and the button
 * still opens the course screen with a null name.
 */
package com.ralritec.app.ui.common.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.app.ui.learn.CourseFragment;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.UserCourse;

import app.bundle.BundleBuilder;
import app.bundle.StringUtils;

public class CoursePreviewDialog extends AppDialog {
    public static CoursePreviewDialog newInstance(int courseId) {
        CoursePreviewDialog dialog = new CoursePreviewDialog();
        BundleBuilder args = new BundleBuilder();
        args.putInt("course_id", courseId);
        dialog.setArguments(args.getBundle());
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the titled style set by AppDialog.onCreate, so the card has no title bar.
        setStyle(STYLE_NO_TITLE, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_course_preview, container, false);
        SimpleDraweeView iconView = view.findViewById(R.id.course_icon);
        TextView nameView = view.findViewById(R.id.course_name);
        TextView detailsView = view.findViewById(R.id.course_details);
        ProgressBar progressBar = view.findViewById(R.id.course_progress);
        Button openButton = view.findViewById(R.id.course_open_button);
        ThemeUtils.tintProgressBar(progressBar);
        int courseId = getArguments().getInt("course_id");
        String courseName = null;
        CourseInfo info = getApp().getAdManager().findCourseInfo(courseId);
        if (info != null) {
            courseName = info.getName();
            nameView.setText(courseName);
            detailsView.setText(
                    getString(R.string.course_learners_format, StringUtils.formatCount(info.getLearners())));
            iconView.setImageURI(getApp().getWorkManager().getCourseIconUrl(info.getId()));
            UserCourse userCourse = getApp().getUserManager().getProfile().getSkill(courseId);
            if (userCourse != null) {
                // Progress is a 0 to 1 fraction scaled by 100; for example, 0.37 becomes 37. Users
                // without this course get no bar at all.
                progressBar.setProgress((int) (userCourse.getProgress() * 100f));
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
        // courseName is reassigned above, so the click lambda needs this final copy.
        final String finalCourseName = courseName;
        openButton.setOnClickListener(
                v -> {
                    dismiss();
                    openScreenWithArgs(
                            CourseFragment.class, CourseFragment.createArgsWithName(courseId, finalCourseName));
                });
        return view;
    }
}
