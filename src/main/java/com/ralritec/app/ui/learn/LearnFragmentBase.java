package com.ralritec.app.ui.learn;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.UserCourse;

import app.courses.CourseRepository;
import app.courses.CourseSession;

/**
 * Base for the pages of one course (modules, lessons, glossary, lesson pages). It holds the
 * CourseSession of the "course_id" argument, loads it and reports the loaded course through
 * onCourseLoaded.
 */
public abstract class LearnFragmentBase extends AppFragment {

    /**
     * True when the modules show as a grid of cards, false for the plain list. Read from the
     * "grid_mode" argument, on by default.
     */
    protected boolean gridMode = true;

    // The repository keeps sessions only weakly, so the page holds its own.
    private CourseSession courseSession;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gridMode = getArguments().getBoolean("grid_mode", true);
        }
    }

    protected int getCourseId() {
        return getArguments() != null ? getArguments().getInt("course_id", 0) : 0;
    }

    /**
     * The session of this page's course; null while no course id is known.
     */
    protected CourseSession getCourseSession() {
        if (courseSession == null) {
            int courseId = getCourseId();
            if (courseId > 0) {
                courseSession = getApp().getAdManager().getCourseSession(courseId);
            }
        }
        return courseSession;
    }

    /**
     * Drops the held session and takes the one of the current course id, then loads it.
     */
    protected void switchCourse(int reason) {
        courseSession = null;
        loadCourse();
    }

    protected void initViews() {
        loadCourse();
    }

    /**
     * Loads the course, from the cache when it can, and calls onCourseLoaded once it is there.
     * A failure shows the error state (mode 2) of the page's loading view, whose retry loads again.
     */
    protected void loadCourse() {
        CourseSession session = getCourseSession();
        if (session == null) {
            return;
        }
        setLoadingMode(1);
        session.load(new CourseRepository.LoadCallback() {
            @Override
            public void onComplete() {
                // A loaded session answers at once, e.g. from onCreate before the view exists;
                // onCourseLoaded then fills what has no view yet.
                if (getContext() != null) {
                    setLoadingMode(0);
                    onCourseLoaded();
                    loadGlossary();
                }
            }

            @Override
            public void onFailure() {
                if (isAlive() && !session.isLoaded()) {
                    setLoadingMode(2);
                }
            }
        });
    }

    private void setLoadingMode(int mode) {
        View root = getView();
        LoadingView loadingView = root != null ? root.findViewById(R.id.loading_view) : null;
        if (loadingView != null) {
            loadingView.setMode(mode);
            loadingView.setOnRetryListener(this::loadCourse);
        }
    }

    protected void onCourseLoaded() {
    }

    /**
     * Runs after onCourseLoaded, for pages that show the course glossary.
     */
    protected void loadGlossary() {
    }

    /**
     * Copies the tracker's progress into the user's course entry of the profile.
     */
    protected void refreshProgress(int reason) {
        CourseSession session = getCourseSession();
        Profile profile = getApp().getUserManager().getProfile();
        if (session == null || profile == null) {
            return;
        }
        UserCourse course = profile.getSkill(session.getCourseId());
        if (course != null) {
            course.setProgress(session.getProgressTracker().getProgress() / 100f);
        }
    }

    /**
     * Called when the page is resumed while visible to the user.
     */
    public void onFragmentVisible() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            onFragmentVisible();
        }
    }

    /**
     * Hides the comments sheet of the page; true when one was open.
     */
    public boolean hideCommentsSheet() {
        return false;
    }

    protected int getInitialTabIndex() {
        return 0;
    }

    public String getLessonName() {
        return getTitle();
    }

    public void onPageChanged(int position) {
    }

    public void onPageReset(int index) {
    }

    protected View getSnackbarAnchor() {
        return getView();
    }

    protected boolean isOnline() {
        return getApp().getWebService().isNetworkAvailable();
    }
}
