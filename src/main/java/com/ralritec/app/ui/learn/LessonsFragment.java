/*
 * Shows the lessons of one module in a grid, looked up in the course session by the module id in
 * the fragment's arguments, and sends each lesson tap to the lesson page, a subscription screen or
 * a locked-lesson popup. onCreate builds the adapter and registers a progress listener on the
 * session's tracker before onCreateView attaches that adapter, and onDestroy removes the listener.
 * On each content refresh the grid scrolls to the first lesson whose tracked state is 2. When the
 * tracker reports it became hidden, that scroll is deferred until the fragment is next visible.
 * Results from the subscription screen either sync or push course progress, chosen by request
 * code.
 */
package com.ralritec.app.ui.learn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.common.dialog.PopupDialog;
import com.ralritec.app.ui.common.dialog.PopupViewModel;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.SimpleDestination;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.core.models.Lesson;
import com.ralritec.core.models.LessonState;
import com.ralritec.core.models.Popup;

import app.courses.ConnectionLiveData;
import app.courses.CourseProgressTracker;
import app.bundle.BundleBuilder;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class LessonsFragment extends LearnFragmentBase implements LessonAdapter.LessonClickListener, PopupDialog.PopupListener {

    /**
     * Request codes for navigateForResultWithBundle, matched in onActivityResult: 1 follows the
     * locked popup's subscription flow and 2 follows the pro-lesson subscription flow.
     */
    private static final int REQUEST_LESSON_UNLOCK = 1;
    private static final int REQUEST_LESSON = 2;

    private LessonAdapter adapter;
    private GridLayoutManager layoutManager;
    private CourseProgressTracker.DialogListener progressListener;
    /**
     * Set by the tracker listener's onBecomeHidden and cleared the next time onFragmentVisible
     * runs, so the scroll to the current lesson waits until the list is shown again.
     */
    private boolean pendingScroll;
    private PopupViewModel viewModel;

    /**
     * Stays true only until the first onCreateView, so later view recreations run without the
     * layout animation and items do not animate in again.
     */
    private boolean firstLoad = true;

    /**
     * Needs the "moduleId" argument written by newInstance and resolves it against the current
     * course session on every call.
     */
    private com.ralritec.core.models.Module getModule() {
        int moduleId = getArguments().getInt("moduleId");
        return getCourseSession().getModule(moduleId);
    }

    /**
     * Both ids go into the argument bundle, but only "moduleId" is read back in this class.
     */
    public static Destination newInstance(int courseId, int moduleId) {
        Bundle args = new Bundle();
        args.putInt("course_id", courseId);
        args.putInt("moduleId", moduleId);
        SimpleDestination result = SimpleDestination.of(LessonsFragment.class);
        result.withArgs(args);
        return result;
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        com.ralritec.core.models.Module module = getModule();
        setTitle(module.getName());
        adapter.updateLessons(module.getLessons());
        scrollToCurrentLesson();
    }

    /**
     * Walks the adapter items in order, skips any that are not Lesson, and scrolls to the first
     * whose tracker state is 2. With items [header, lesson in state 1, lesson in state 2, lesson
     * in state 2], it scrolls to index 2. If no lesson matches, nothing moves.
     */
    private void scrollToCurrentLesson() {
        CourseProgressTracker tracker = getCourseSession().getProgressTracker();
        List<?> items = adapter.getLessons();
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof Lesson)) continue;

            LessonState state = tracker.getLessonState(((Lesson) items.get(i)).getId());
            if (state.getState() == 2) {
                layoutManager.scrollToPosition(i);
                break;
            }
        }
    }

    @Override
    public void onLessonClick(Lesson lesson, LessonState state) {
        // The state-0 check comes before the pro check, so a locked pro lesson shows the locked
        // popup rather than the subscription screen.
        if (state.getState() == 0) {
            showLockedPopup();
            return;
        }
        // The result comes back under REQUEST_LESSON, and on RESULT_OK onActivityResult pushes
        // course progress.
        if (lesson.isPro() && !getApp().getUserManager().isProActive()) {
            // show premium window
            navigateForResultWithBundle(ChooseSubscriptionFragment.class,
                            ChooseSubscriptionFragment.buildArgs(true, "lesson-list-item"),
                            REQUEST_LESSON);
            return;
        }
        getApp().getEventsLogger().logEvent("open_lesson");
        navigateToPageWithBundle(LessonTabFragment.class, LessonTabFragment.createLessonArgs(getCourseSession().getCourseId(),
                lesson.getId()));
    }

    private void showLockedPopup() {
        PopupDialog dialog = PopupDialog.newUnlockLessonsInstance(new Popup(
                getString(R.string.lesson_locked_title),
                getString(R.string.lesson_locked_text),
                getString(R.string.action_ok)
        ));
        dialog.showIfNotShowing(getChildFragmentManager());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK from the unlock subscription flow syncs progress. An OK from the pro-lesson flow
        // pushes it instead.
        if (requestCode == REQUEST_LESSON_UNLOCK && resultCode == Activity.RESULT_OK) {
            requestUnlock();
        } else if (requestCode == REQUEST_LESSON && resultCode == Activity.RESULT_OK) {
            getCourseSession().pushProgress();
        }
    }

    private void requestUnlock() {
        getCourseSession().syncProgress();
    }

    @Override
    public void applyTopMargin(int topPadding) {
        super.applyTopMargin(topPadding);
        // layoutManager is null until onCreateView, so a call before the view exists only updates
        // the margin. The span count is read again from resources so it follows the current
        // configuration.
        if (layoutManager != null) {
            layoutManager.setSpanCount(getResources().getInteger(R.integer.lesson_items_per_row));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lessons, container, false);
        RecyclerView recycler = view.findViewById(R.id.recycler_view);
        layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.lesson_items_per_row));
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(layoutManager);
        // The adapter is created in onCreate, so it outlives view recreation and keeps its lesson
        // list.
        recycler.setAdapter(adapter);
        if (!firstLoad) {
            recycler.setLayoutAnimation(null);
        }
        firstLoad = false;
        loadCourse();
        return view;
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        if (pendingScroll) {
            pendingScroll = false;
            scrollToCurrentLesson();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreate, so the listener stays registered across view
        // recreations for the whole fragment lifetime.
        getCourseSession().getProgressTracker().removeListener(progressListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each time connectivity reports connected while the auth cache is not loaded, the cache
        // is loaded and the shared PopupViewModel is then asked to load its popup. The observer is
        // bound to the view lifecycle.
        new ConnectionLiveData(getContext()).observe(getViewLifecycleOwner(), connection -> {
            if (connection.getIsConnected() && !getApp().getAuthCache().isLoaded()) {
                getApp().getAuthCache().load(() -> {
                    viewModel.loadPopup();
                    return Unit.INSTANCE;
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so fragments of the same activity that use this factory share
        // one PopupViewModel.
        viewModel = ViewModelProviders.of(getActivity(), PopupViewModel.FACTORY).get(PopupViewModel.class);
        adapter = new LessonAdapter(new ArrayList<>(), getCourseSession().getProgressTracker());
        adapter.setClickListener(this);
        // Only onBecomeHidden and onProgressSynced act. A sync redraws every lesson so the adapter
        // re-reads states from the tracker.
        progressListener = new CourseProgressTracker.DialogListener() {
            @Override
            public void onDataChanged(int reason, boolean showPath) {}

            @Override
            public void onBecomeHidden() {
                pendingScroll = true;
            }

            @Override
            public void onProgressSynced(int reason) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSelectionChanged(Integer previousId, int previousProgress) {

            }
        };

        // Passing 0 for both animations turns off the activity's pending transition animation.
        getActivity().overridePendingTransition(0, 0);
        getCourseSession().getProgressTracker().addListener(progressListener);
        // The impression is sent once per fresh creation and skipped when the fragment is restored
        // from saved state.
        if (savedInstanceState == null) {
            getMainActivity().sendEvent("AddModuleImpression", "moduleId", getArguments().getInt("moduleId"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the module's lessons on every resume, so state changes made while away appear.
        // Under HomeActivity, it also asks that activity to update its unlock states.
        adapter.updateLessons(getModule().getLessons());
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).updateUnlockStates();
        }
    }

    @Override
    public void onPositiveAction(String tag) {
        // Positive button of the locked popup. Without pro, it opens the subscription screen with
        // ad arguments under REQUEST_LESSON_UNLOCK. With pro, it syncs progress if the network is
        // up and otherwise shows a no-connection snackbar.
        if (!getApp().getUserManager().isProActive()) {
            BundleBuilder builder = new BundleBuilder();
            builder.putBoolean("is_ad", true);
            builder.putString("ad_key", "lesson-collection-unlock");
            navigateForResultWithBundle(ChooseSubscriptionFragment.class, builder.getBundle(), REQUEST_LESSON_UNLOCK);
        } else if (getApp().getWebService().isNetworkAvailable()) {
            requestUnlock();
        } else {
            Snackbar.make(getSnackbarAnchor(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNegativeAction() {}
}
