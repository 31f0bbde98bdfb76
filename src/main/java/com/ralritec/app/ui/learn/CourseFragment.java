/*
 * Shows a course's modules through a list or grid adapter, fills it once the course session loads,
 * and offers course actions from the options menu. onCreate records an impression, picks
 * ModuleAdapter or LearnAdapter from gridMode, and in grid mode loads comment counts through a
 * static cache shared by all instances. onCourseLoaded either jumps straight into the first
 * onboarding lesson or pushes the course modules into the adapter. In list mode it may also show a
 * hint on the first module. ModuleTargetRunnable builds that hint, which is posted at once or kept
 * in pendingTarget until onViewCreated.
 */
package com.ralritec.app.ui.learn;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.ralritec.R;
import com.ralritec.app.chips.Feature;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.experiment.learngoal.SetLearnGoalFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Course;
import com.ralritec.core.models.ModuleState;
import com.ralritec.core.models.UserCourse;
import com.ralritec.core.web.CourseCommentCountResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;

import app.bundle.BundleBuilder;

import com.getkeepsafe.taptargetview.TapTargetView;

import java.util.HashMap;
import java.util.Map;

public class CourseFragment extends ModulesFragmentBase {

    /**
     * Keyed by course id and shared by every instance for the life of the process; an empty map
     * counts as missing and is fetched again.
     */
    private static Map<Integer, Map<Integer, Integer>> commentCountCache = new HashMap<>();
    /**
     * Set by ModuleTargetRunnable and cleared by ModuleTargetListener on dismissal; it is
     * package-private so those classes can reach it.
     */
    TapTargetView tapTargetView;
    private ModuleAdapterBase moduleAdapter;

    /**
     * A hint waiting for the list view, with its delay; onViewCreated posts it and then clears it.
     */
    private int pendingDelay;
    private Runnable pendingTarget;

    public static Bundle createArgs(int courseId) {
        BundleBuilder builder = new BundleBuilder();
        builder.putInt("course_id", courseId);
        return builder.getBundle();
    }

    /**
     * Also carries the name, so callers such as CollectionFragment can show a title before the
     * course loads.
     */
    public static Bundle createArgsWithName(int courseId, String courseName) {
        BundleBuilder builder = new BundleBuilder();
        builder.putInt("course_id", courseId);
        builder.putString("course_name", courseName);
        return builder.getBundle();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String courseName = "";
        if (getArguments() != null) {
            int courseId = getArguments().getInt("course_id");
            // Posts an impression only for a positive id, only on first creation rather than
            // restore, and not for an onboarding launch.
            if (courseId > 0 && savedInstanceState == null && !getArguments().getBoolean("start_onboarding_lesson")) {
                getMainActivity().postRequest("AddCourseImpression", "courseId", courseId);
            }
            courseName = getArguments().getString("course_name", "");
        }
        // The title stays empty or as passed until onCourseLoaded sets the course name.
        setTitle(courseName);

        if (!gridMode) {
            moduleAdapter = new ModuleAdapter(getContext(), 0, getCourseSession().getProgressTracker());
        } else {
            moduleAdapter = new LearnAdapter(getContext(), 0, getCourseSession().getProgressTracker());
        }

        moduleAdapter.setListener(this);
        if (gridMode) {
            loadCommentCounts();
        }

        initViews();

        setHasOptionsMenu(true);

        // Opens the learn goal screen when the feature is available, it has not been shown, and
        // the daily goal is 0.
        if (getApp().getUserSession().isFeatureAvailable(Feature.SetLearnGoal.INSTANCE) && !getApp().getSettings().isLearnGoalShown() && getApp().getSettings().getDailyGoal() == 0) {
            navigateToPage(SetLearnGoalFragment.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_course, container, false);
        LoadingView loadingView = (LoadingView) root.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.course_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Download status 2 or 3 hides the cache action, and 4 renames it to update; other values
        // leave it as is.
        if (getCourseSession().isLoaded()) {
            int cacheState = getApp().getExperimentHelper().getDownloadStatus(getCourseSession().getCourse().getId(), getCourseSession().getCourse().getVersion());
            if (cacheState == 2 || cacheState == 3) {
                menu.findItem(R.id.action_cache_course).setVisible(false);
            } else if (cacheState == 4) {
                menu.findItem(R.id.action_cache_course).setTitle(R.string.course_picker_action_update);
            }
        }

        // These actions read the loaded course, so they stay disabled until the session has
        // loaded.
        menu.findItem(R.id.action_share).setEnabled(getCourseSession().isLoaded());
        menu.findItem(R.id.action_cache_course).setEnabled(getCourseSession().isLoaded());
        menu.findItem(R.id.action_reset_course).setEnabled(getCourseSession().isLoaded());


        Course course = getCourseSession().getCourse();
        // The glossary item is hidden when the course has no glossary or an empty one.
        boolean hasGlossary = course != null && !(course.getGlossary() == null || course.getGlossary().isEmpty());
        MenuItem glossary = menu.findItem(R.id.action_glossary);
        glossary.setEnabled(getCourseSession().isLoaded());
        glossary.setVisible(hasGlossary);
        menu.findItem(R.id.action_create_shortcut).setEnabled(getCourseSession().isLoaded());
        // The shortcut item is shown only where the launcher supports pinned shortcuts.
        menu.findItem(R.id.action_create_shortcut).setVisible(androidx.core.content.pm.ShortcutManagerCompat.isRequestPinShortcutSupported(getContext()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_glossary:
                Bundle bundle = new Bundle();
                bundle.putInt("course_id", getCourseSession().getCourseId());
                navigateToPageWithBundle(GlossaryFragment.class, bundle);
                return true;
            case R.id.action_reset_course:
                confirmResetProgress(getCourseSession().getCourseId());
                return true;
            case R.id.action_cache_course:
                runAfterLoad("MakeAvailableOffline", () -> getApp().getExperimentHelper().cacheCourse(getCourseSession().getCourseId()));
                return true;
            case R.id.action_share:
                // Builds the link from the course alias, which needs a loaded course; the share
                // item is disabled until then.
                ShareUtils.shareText(null, getString(R.string.course_share_text, "https://www.courses.example/Course/" + getCourseSession().getCourse().getAlias() + "/?ref=app"));
                return true;
            case R.id.action_create_shortcut:
                getApp().getContentCache().pinShortcutWithId("open-course", getCourseSession().getCourseId());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the positive button sends ResetProgress, and a loading dialog covers the request and is
     * dismissed on any response.
     */
    public void confirmResetProgress(int courseId) {
        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
        builder.setTitle(R.string.profile_reset_title);
        builder.setMessage(R.string.profile_reset_text);
        builder.setNegativeButton(R.string.action_cancel);
        builder.setPositiveButton(R.string.action_reset);
        builder.setListener(which -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                LoadingDialog loadingDialog = new LoadingDialog();
                loadingDialog.showDialog(getChildFragmentManager());
                getApp().getWebService().request(ServiceResult.class, "ResetProgress", ParamMap.create()
                        .add("courseId", courseId), response -> {
                    loadingDialog.dismiss();
                    if (response.isSuccessful()) {
                        // On success, the local skill progress is zeroed at once, the profile is
                        // reloaded and the session's progress tracker is cleared.
                        UserCourse userCourse = getApp().getUserManager().getProfile().getSkill(courseId);
                        if (userCourse != null) {
                            userCourse.setProgress(0f);
                        }

                        getApp().getUserManager().reloadProfile(null);
                        getApp().getAdManager().getCourseSession(courseId).getProgressTracker().clearProgress();
                    } else {
                        // A missing connection gets its own dialog; every other error shows the
                        // unknown error dialog.
                        if (response.getError() == ServiceError.NO_CONNECTION) {
                            MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                        } else {
                            MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                        }
                    }
                });
            }
        });
        builder.create().showDialog(getChildFragmentManager());
    }

    /**
     * Returns the adapter built in onCreate, so the base class and this class share one instance.
     */
    @Override
    protected ModuleAdapterBase createAdapter() {
        return moduleAdapter;
    }

    @Override
    protected void onCourseLoaded() {
        super.onCourseLoaded();
        // For an onboarding launch with an active view, opens the first lesson of the first module
        // and returns before the title and adapter are filled; a missing or empty first module
        // falls through to the normal display.
        if (isViewActive() && getArguments() != null && getArguments().getBoolean("start_onboarding_lesson")) {
            com.ralritec.core.models.Module module = getCourseSession().getCourse().getModule(0);
            if (module != null && module.getLessons().size() > 0) {
                navigateToPageDelayed(LessonTabFragment.class, LessonTabFragment.createOnboardingArgs(getCourseSession().getCourseId(), module.getLesson(0).getId()));
                return;
            }
        }

        setTitle(getCourseSession().getCourse().getName());
        getApp().getContentCache().recordCountedAction("open-course", getCourseSession().getCourseId());

        moduleAdapter.setPosition(getCourseSession().getCourseId());
        moduleAdapter.setExpanded(getCourseSession().getCourse().hasAdditionalLessons());
        moduleAdapter.setHeader(getCourseSession().getCourse().getLanguage());
        moduleAdapter.setModules(getCourseSession().getCourse().getModules());

        // Content is refreshed only once the list view exists.
        if (recyclerView != null) {
            refreshContent();
        }

        // Rebuilding the menu lets onPrepareOptionsMenu enable the actions that need the loaded
        // course.
        if (isViewActive()) {
            getActivity().invalidateOptionsMenu();
            if (!gridMode) {
                showModuleTarget();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs a hint deferred before the view existed, with its stored delay, and clears it so it
        // runs only once.
        if (pendingTarget != null) {
            recyclerView.postDelayed(pendingTarget, pendingDelay);
            pendingTarget = null;
        }
    }

    // Highlights the first module until the user has tapped the hint once
    private void showModuleTarget() {
        // ModuleTargetListener sets this flag on a tap; after that, the hint is posted with a 100
        // ms delay only when the first module's state is 2.
        boolean showTarget = !getApp().getSettings().getBoolean("module_target_clicked", false);
        if (!showTarget) {
            return;
        }
        com.ralritec.core.models.Module module = getCourseSession().getCourse().getModule(0);
        ModuleState state = module == null ? null : getCourseSession().getProgressTracker().getModuleState(module.getId());

        if (state != null && state.getState() == 2) {
            postWhenReady(new ModuleTargetRunnable(this, module), 100);
        }
    }

    // Defers the runnable until the list view exists
    private void postWhenReady(Runnable runnable, int delay) {
        // A second call before the view exists replaces the earlier pending runnable and delay.
        if (recyclerView != null) {
            recyclerView.postDelayed(runnable, delay);
        } else {
            pendingTarget = runnable;
            pendingDelay = delay;
        }
    }

    @Override
    public void onGridSpanChanged(final int spanCount) {
        super.onGridSpanChanged(spanCount);
        // A visible hint is dismissed when the span changes, and the listener then clears
        // tapTargetView.
        if (tapTargetView != null) {
            tapTargetView.dismiss(false);
        }
    }

    /**
     * A cached non-empty map is applied directly; otherwise the counts are fetched, cached and
     * applied on success. A failed request caches nothing, so the next call tries again, and only
     * a LearnAdapter receives the counts.
     */
    private void loadCommentCounts() {
        if (getCourseSession() != null) {
            int courseId = getCourseSession().getCourseId();
            Map<Integer, Integer> counts = commentCountCache.get(courseId);
            if (counts == null || counts.isEmpty()) {
                getApp().getWebService().request(CourseCommentCountResult.class, "GetCourseCommentCount", ParamMap.create().add("courseId", courseId), response -> {
                   if (response.isSuccessful()) {
                       commentCountCache.put(courseId, response.getCourseCommentCount());
                       if (moduleAdapter instanceof LearnAdapter) {
                            ((LearnAdapter) moduleAdapter).setLessonCommentCounts(response.getCourseCommentCount());
                       }
                   }
                });
            } else {
                if (moduleAdapter instanceof LearnAdapter) {
                    ((LearnAdapter) moduleAdapter).setLessonCommentCounts(counts);
                }
            }
        }
    }
}
