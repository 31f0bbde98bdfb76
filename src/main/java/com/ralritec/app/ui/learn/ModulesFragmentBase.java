/*
 * Base fragment that lists a course's modules in a RecyclerView fed by the adapter each subclass
 * returns from createAdapter(); with a LearnAdapter it also shows lessons, shortcuts and a
 * certificate entry. onCreate reads a feature flag into locked, which chooses between a two-span
 * grid and a linear manager with a centring smooth scroll, and which stops module taps from
 * navigating. onViewCreated builds the list, registers a progress listener on the session tracker
 * and a global layout listener, and onDestroyView removes both. switchCourse moves the listener
 * from the old session to the new. Locked taps open a popup whose positive action leads to a
 * subscription screen or a progress sync, and unlockSource records which popup was shown.
 */
package com.ralritec.app.ui.learn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.chips.Feature;
import com.ralritec.app.ui.common.dialog.PopupDialog;
import com.ralritec.app.ui.common.dialog.PopupViewModel;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.Lesson;
import com.ralritec.core.models.LessonState;
import com.ralritec.core.models.ModuleState;
import com.ralritec.core.models.Popup;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.UserCourse;

import app.courses.ConnectionLiveData;
import app.courses.CourseProgressTracker;
import app.courses.CourseSession;
import app.courses.LessonQuizSession;
import app.bundle.BundleBuilder;

import java.util.Date;

import kotlin.Unit;

public abstract class ModulesFragmentBase extends LearnFragmentBase implements ModuleAdapterBase.ModuleAdapterListener, ViewTreeObserver.OnGlobalLayoutListener, PopupDialog.PopupListener {

    /**
     * Request codes for navigateForResultWithBundle. onActivityResult matches the unlock code and
     * the shortcut-lesson code.
     */
    private static final int REQUEST_MODULE_UNLOCK = 1;
    private static final int REQUEST_LESSON = 2;
    private static final int REQUEST_TRY = 456;

    private SpacingDecoration decoration;
    /**
     * Holds the ModuleNewDesign feature flag from onCreate. When true, the list uses the linear
     * manager and module taps do not open the lessons page.
     */
    boolean locked;
    /**
     * Written by showUnlockPopup and passed by onPositiveAction as the source argument of the
     * subscription screen.
     */
    private String unlockSource;
    protected RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private PopupViewModel viewModel;

    protected abstract ModuleAdapterBase createAdapter();

    /**
     * Scrolls only when the session is loaded, canStart() is false, and the adapter is a non-empty
     * LearnAdapter. A completed count equal to lastSpanCount is skipped, so each count
     * scrolls at most once.
     */
    void scrollToSavedPosition() {
        // The lastSpanCount check means a completed count equal to the last one scrolled to does
        // not schedule another scroll.
        RecyclerView.Adapter adapter = createAdapter();
        if (getCourseSession().isLoaded() &&
                !getCourseSession().canStart() &&
                adapter instanceof LearnAdapter &&
                adapter.getItemCount() > 0) {
            LearnAdapter moduleAdapter = (LearnAdapter) adapter;
            if (recyclerView != null && lastSpanCount != moduleAdapter.getCompletedCount()) {
                lastSpanCount = moduleAdapter.getCompletedCount();
                // Visible positions are read after 200 ms on the recycler's queue. With a
                // completed count of 7 and completely visible items 2 to 5, 7 > 5 so it scrolls to
                // 7. With visible items 5 to 9, it stays.
                recyclerView.postDelayed(() -> {
                    // Scroll only if the target item is not fully visible.
                    LinearLayoutManager lm = recyclerView != null ? (LinearLayoutManager) recyclerView.getLayoutManager() : null;
                    if (lm != null) {
                        int firstVisible = lm.findFirstCompletelyVisibleItemPosition();
                        int lastVisible = lm.findLastCompletelyVisibleItemPosition();
                        boolean outOfScreen = firstVisible > moduleAdapter.getCompletedCount() ||
                                moduleAdapter.getCompletedCount() > lastVisible;
                        if (outOfScreen) {
                            recyclerView.smoothScrollToPosition(moduleAdapter.getCompletedCount());
                        }
                    }
                }, 200);
            }
        }
    }

    @Override
    public void onShortcutClick(com.ralritec.core.models.Module module) {
        getApp().getEventsLogger().logEvent("open_shortcut");
        // Opens a shortcut quiz for the module under REQUEST_LESSON. On OK, with network and the
        // "unlock-lessons" flag enabled, onActivityResult shows the module-locked popup tagged
        // "shortcut-course-unlock".
        LessonQuizSession.QuizSessionBuilder builder = LessonQuizSession.newBuilder();
        builder.setCourseId(getCourseSession().getCourseId());
        builder.setShortcutModuleId(module.getId());
        navigateForResultWithBundle(LessonTabFragment.class, builder.build(), REQUEST_LESSON);
    }

    @Override
    public void onModuleClick(com.ralritec.core.models.Module module, ModuleState moduleState) {
        // A locked module shows the popup tagged "module-collection-unlock". An unlocked one opens
        // its lessons only when locked is false.
        if (moduleState.getState() == 0) {
            showUnlockPopup("module-collection-unlock", moduleLockedPopup());
            return;
        }
        if (!locked) {
            getApp().getEventsLogger().logEvent("open_module");
            navigateToDestination(LessonsFragment.newInstance(getCourseSession().getCourseId(), module.getId()));
        }
    }

    @Override
    public void onLessonClick(Lesson lesson, LessonState lessonState) {
        if (lessonState.getState() == 0) {
            showUnlockPopup("lesson-collection-unlock", lessonLockedPopup());
            return;
        }
        // Pro lessons without active pro go to the subscription screen under REQUEST_TRY.
        if (lesson.isPro() && !getApp().getUserManager().isProActive()) {
            navigateForResultWithBundle(ChooseSubscriptionFragment.class,
                    ChooseSubscriptionFragment.buildArgs(true, "lesson-list-item"),
                    REQUEST_TRY);
            return;
        }
        getApp().getEventsLogger().logEvent("open_lesson");
        navigateToPageWithBundle(LessonTabFragment.class, LessonTabFragment.createLessonArgs(getCourseSession().getCourseId(),
                lesson.getId()));
    }

    /**
     * title and message are string resource ids, and the single button always reads action_ok.
     */
    private Popup buildPopup(int title, int message) {
        return new Popup(getString(title), getString(message), getString(R.string.action_ok));
    }

    private Popup lessonLockedPopup() {
        return buildPopup(R.string.lesson_locked_title, R.string.lesson_locked_text);
    }

    private Popup moduleLockedPopup() {
        return buildPopup(R.string.module_locked_title, R.string.module_locked_text);
    }

    private void showUnlockPopup(String source, Popup popup) {
        // Recorded before the dialog is shown, so the later positive action reports the popup that
        // triggered it.
        unlockSource = source;
        PopupDialog dialog = PopupDialog.newUnlockLessonsInstance(popup);
        dialog.showIfNotShowing(getChildFragmentManager());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MODULE_UNLOCK && resultCode == Activity.RESULT_OK) {
            requestUnlock();
        } else if (requestCode == REQUEST_LESSON && resultCode == Activity.RESULT_OK) {
            if (getApp().getWebService().isNetworkAvailable() &&
                    getApp().getAuthCache().isEnabled("unlock-lessons")) {
                showUnlockPopup("shortcut-course-unlock", moduleLockedPopup());
            }
        }
    }

    /**
     * Syncs only when the network is available. Otherwise it shows a no-connection snackbar and
     * leaves progress untouched.
     */
    private void requestUnlock() {
        if (getApp().getWebService().isNetworkAvailable()) {
            getCourseSession().syncProgress();
        } else {
            Snackbar.make(getSnackbarAnchor(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMoreLessonsClick() {
        // Name and id come from the ad manager's course info for the current course and are handed
        // to CollectionFragment with "show_additionals" set.
        CourseInfo info = getApp().getAdManager().findCourseInfo(getCourseSession().getCourseId());
        BundleBuilder bb = new BundleBuilder();
        bb.putString("collection_name", info.getName());
        bb.putInt("collection_id", info.getId());
        bb.putBoolean("show_additionals", true);
        navigateToPageWithBundle(CollectionFragment.class, bb.getBundle());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the listener and layout-observer registration made in onViewCreated, so both are
        // tied to the view's lifetime.
        CourseSession session = getCourseSession();
        if (session != null) {
            session.getProgressTracker().removeListener(progressListener);
        }
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    protected void switchCourse(int reason) {
        // The old session is captured before super.switchCourse replaces it, so the listener can
        // move from the old tracker to the new one. Either session may be null.
        CourseSession lastSession = getCourseSession();
        super.switchCourse(reason);
        CourseSession currentSession = getCourseSession();
        if (lastSession != null) {
            lastSession.getProgressTracker().removeListener(progressListener);
        }
        if (currentSession != null) {
            currentSession.getProgressTracker().addListener(progressListener);
        }
    }

    /**
     * Initialised as a field, so it exists before onViewCreated registers it and before
     * switchCourse moves it.
     */
    private CourseProgressTracker.DialogListener progressListener = new CourseProgressTracker.DialogListener() {
        @Override
        public void onDataChanged(int reason, boolean showPath) {
            // Acts only when showPath is set and the adapter is a LearnAdapter. Expanded modules
            // are collapsed only when the session can start, and then the modules are reloaded.
            ModuleAdapterBase listAdapter = createAdapter();
            if (showPath && listAdapter instanceof LearnAdapter) {
                if (getCourseSession().canStart()) {
                    ((LearnAdapter) listAdapter).clearExpandedModules();
                }
                listAdapter.setModules(getCourseSession().getCourse().getModules());
            }
        }

        @Override
        public void onBecomeHidden() {
            // Stamps the current date on the profile's entry for this course. Outside onboarding,
            // a missing entry is created from the session course and added first. The profile is
            // saved only outside onboarding, so during onboarding an existing entry changes only
            // in memory.
            Profile profile = getApp().getUserManager().getProfile();
            if (profile != null) {
                UserCourse course = profile.getSkill(getCourseSession().getCourseId());
                if (course != null) {
                    course.setLastProgressDate(new Date());
                } else if (!isOnboardingFlow()) {
                    course = UserCourse.from(getCourseSession().getCourse());
                    course.setLastProgressDate(new Date());
                    profile.getSkills().add(course);
                }
                if (!isOnboardingFlow()) {
                    getApp().getUserManager().saveProfile();
                }
            }
        }

        @Override
        public void onProgressSynced(int reason) {
            // Reloads only when the adapter already has items and the session is loaded. Reasons 0
            // and 1 also trigger the saved-position scroll, and refreshProgress(0) follows in
            // every reloaded case.
            ModuleAdapterBase listAdapter = createAdapter();
            if (listAdapter != null) {
                if (listAdapter.getItemCount() > 0 && getCourseSession().isLoaded()) {
                    if (listAdapter instanceof LearnAdapter) {
                        ((LearnAdapter) listAdapter).clearExpandedModules();
                    }
                    listAdapter.setModules(getCourseSession().getCourse().getModules());
                    if (reason == 0 || reason == 1) {
                        scrollToSavedPosition();
                    }
                    refreshProgress(0);
                }
            }
        }

        @Override
        public void onSelectionChanged(Integer courseId, int progress) {
            // progress arrives as a percentage and is stored as a fraction, so 45 becomes 0.45f. A
            // progress of 0 with a LearnAdapter also re-runs the saved-position scroll.
            if (courseId != null) {
                if (getApp().getUserManager().getProfile() != null) {
                    UserCourse selectedCourse = getApp().getUserManager().getProfile().getSkill(courseId);
                    if (selectedCourse != null) {
                        selectedCourse.setProgress(progress / 100f);
                    }
                    if (progress == 0 && createAdapter() instanceof LearnAdapter) {
                        scrollToSavedPosition();
                    }
                }
            }
        }
    };

    @Override
    public void onViewCreated(View itemView, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);
        recyclerView = itemView.findViewById(R.id.recycler_view);
        new ConnectionLiveData(getContext()).observe(getViewLifecycleOwner(), connection -> {
            if (connection.getIsConnected() && !getApp().getAuthCache().isLoaded()) {
                getApp().getAuthCache().load(() -> {
                    viewModel.loadPopup();
                    return Unit.INSTANCE;
                });
            }
        });
        // Item type 1 takes one of the two spans and every other type takes both. Types [2, 1, 1,
        // 1] lay out as one full row, a row of two, and a row with one item.
        layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = createAdapter().getItemViewType(position);
                return type == 1 ? 1 : 2;
            }
        });
        decoration = new SpacingDecoration();
        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);
        // With locked true, the grid is not attached and a linear manager with a custom smooth
        // scroll is used instead.
        LinearLayoutManager lm = !locked ? layoutManager : new LinearLayoutManager(getContext()) {
            @Override
            public void smoothScrollToPosition(
                    RecyclerView recyclerView,
                    RecyclerView.State unused, final int position) {
                if (getContext() != null) {
                    RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(
                            getContext()) {
                        @Override
                        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart,
                                                    int boxEnd, int snapPreference) {
                            // Returns the offset that moves the view's centre onto the box's
                            // centre. For a box of 0 to 1000 and a view at 1200 to 1400, it gives
                            // 500 - 1300 = -800.
                            return boxStart + (boxEnd - boxStart) / 2 -
                                    (viewStart + (viewEnd - viewStart) / 2);
                        }

                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            // Gives 150 ms per inch of travel, six times LinearSmoothScroller's
                            // default of 25. At 480 dpi that is 0.3125 ms per pixel.
                            return 150f / (float) displayMetrics.densityDpi;
                        }
                    };
                    smoothScroller.setTargetPosition(position);
                    startSmoothScroll(smoothScroller);
                }
            }
        };
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(createAdapter());
        CourseSession session = getCourseSession();
        if (session != null) {
            CourseProgressTracker tracker = session.getProgressTracker();
            tracker.addListener(progressListener);
        }
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Runs the first saved-position check right after the adapter and listener are attached.
        scrollToSavedPosition();
    }

    @Override
    public void onCertificateClick() {
        // Opens the certificate page with a bundle holding only the course id.
        runAfterLoad("CertificatePage", () -> {
            getApp().getEventsLogger().logEvent("open_certificate");
            LessonQuizSession.QuizSessionBuilder builder = LessonQuizSession.newBuilder();
            builder.setCourseId(getCourseSession().getCourseId());
            navigateToPageWithBundle(CertificateFragment.class, builder.build());
        });
    }

    @Override
    public void onPositiveAction(String tag) {
        // Without pro, it opens the subscription screen under REQUEST_MODULE_UNLOCK, tagged with
        // unlockSource. With pro, requestUnlock does its own network check.
        if (!getApp().getUserManager().isProActive()) {
            navigateForResultWithBundle(ChooseSubscriptionFragment.class,
                    ChooseSubscriptionFragment.buildArgs(true, unlockSource),
                    REQUEST_MODULE_UNLOCK);
        } else {
            requestUnlock();
        }
    }

    @Override
    public void onNegativeAction() {}

    @Override
    public void onDelayedDestroy() {
        super.onDelayedDestroy();
        // Detaches the adapter and decoration and drops the recycler reference, so the delayed
        // scroll and other null checks skip afterwards. The span lookup is cleared as well.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeItemDecoration(decoration);
            decoration = null;
            recyclerView = null;
        }
        if (layoutManager != null) {
            layoutManager.setSpanSizeLookup(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity(), PopupViewModel.FACTORY).get(PopupViewModel.class);
        locked = getApp().getUserSession().isFeatureAvailable(Feature.ModuleNewDesign.INSTANCE);
    }

    /**
     * The completed count last scrolled to. It starts at 0, so a completed count of 0 never
     * triggers a scroll.
     */
    private int lastSpanCount;
    /**
     * -1 means no layout has been seen yet, so the first layout only records the size.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    @Override
    public void onGlobalLayout() {
        int newWidth = recyclerView.getWidth();
        int newHeight = recyclerView.getHeight();
        // Decoration offsets depend on the recycler's width. After the first layout, any size
        // change, such as a rotation from 1080 to 1920 wide, invalidates them so they are
        // recomputed.
        if (newWidth != lastWidth || newHeight != lastHeight) {
           if (lastWidth != -1) {
               recyclerView.invalidateItemDecorations();
           }

           lastWidth = newWidth;
           lastHeight = newHeight;
        }
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(final Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            // Half the inner width. With an inner width of 1000, midpoint is 500: types 2 and 6
            // get 250 on each side and sit centred at half width, type 3 gets 500 on the left and
            // fills the right half, and type 4 gets 500 on the right and fills the left half.
            int midpoint = (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) / 2;
            switch (createAdapter().getItemViewType(position)) {
                case 2:
                case 6:
                    outRect.left = outRect.right = midpoint / 2;
                    break;
                case 3:
                    outRect.left = midpoint;
                    break;
                case 4:
                    outRect.right = midpoint;
                    break;
            }
        }
    }
}
