/*
 * Keeps one child page in R.id.learn_container matched to the current course. Each onResume calls
 * showCurrentCourse, which works out the course id and swaps in a CourseListFragment or a
 * CourseFragment. It skips the swap when the child already shown fits that id. Scroll-to-top and
 * back presses go to whichever AppFragment the container holds, so the child handles them.
 */
package com.ralritec.app.ui.learn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.core.models.Profile;

/**
 * The learn tab: the modules of the course the user studies, or the course list while the user
 * has none. The course is the one saved as "selected_course_id", else the first course of the
 * user's profile. It is checked again every time the tab shows, so a course picked elsewhere
 * appears here.
 */
public class LearnFragment extends AppFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_learn, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        showCurrentCourse();
    }

    /**
     * A course id of 0 means no course. For example, a saved value of 7 is returned as is. A saved
     * 0 with profile skills whose first id is 12 returns 12. A missing profile or an empty skill
     * list leaves 0.
     */
    private int getCurrentCourseId() {
        int courseId = getApp().getPreferences().getInt("selected_course_id", 0);
        if (courseId == 0) {
            Profile profile = getApp().getUserManager().getProfile();
            if (profile != null && profile.getSkills() != null && !profile.getSkills().isEmpty()) {
                courseId = profile.getSkills().get(0).getId();
            }
        }
        return courseId;
    }

    private void showCurrentCourse() {
        int courseId = getCurrentCourseId();
        // The child page is read back from the container instead of a field, so this check still
        // works after the fragment manager restores the children.
        Fragment current = getChildFragmentManager().findFragmentById(R.id.learn_container);
        Fragment next;
        if (courseId == 0) {
            // Returning early keeps a matching child and its state; without the checks every
            // resume would rebuild the page.
            if (current instanceof CourseListFragment) {
                return;
            }
            next = new CourseListFragment();
        } else {
            // A CourseFragment for another course, or one without arguments, is replaced, so a
            // course picked elsewhere shows on the next resume.
            if (current instanceof CourseFragment && current.getArguments() != null
                    && current.getArguments().getInt("course_id") == courseId) {
                return;
            }
            next = new CourseFragment();
            next.setArguments(CourseFragment.createArgs(courseId));
        }
        // commitAllowingStateLoss lets the swap run even after state was saved. A swap lost that
        // way is redone on the next resume, since the course is worked out again there.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.learn_container, next)
                .commitAllowingStateLoss();
    }

    private AppFragment getContentFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.learn_container);
        // Any child that is not an AppFragment counts as no content.
        return fragment instanceof AppFragment ? (AppFragment) fragment : null;
    }

    @Override
    public void scrollToTop() {
        AppFragment content = getContentFragment();
        if (content != null) {
            content.scrollToTop();
        }
    }

    @Override
    public boolean onBackPressed() {
        AppFragment content = getContentFragment();
        // False with no content page, so the host then handles the back press itself.
        return content != null && content.onBackPressed();
    }
}
