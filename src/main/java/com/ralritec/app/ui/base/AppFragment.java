/*
 * Serves as the base fragment: it keeps the page title, navigates through the hosting
 * BaseActivity, and relays fragment results. Results move by identity: setResultAndFinish on a
 * child calls the target's deliverResult, which maps the request code to a child uniqueId in
 * childRequestCodes. It then finds that fragment (itself or a descendant), parks the code, result
 * and data on it, and onResume replays them through onActivityResult. The uniqueId, the code map,
 * any parked result and an overridden title are written in onSaveInstanceState and read back in
 * onCreate and onActivityCreated, so a recreated fragment keeps the same identity. The FAB
 * visibility changes are forwarded to the activity, then the parent, then its own tracker, and the
 * no-op hooks at the end are for subclasses.
 */
package com.ralritec.app.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.common.GenericActivity;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.widgets.FabController;

import app.bundle.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class AppFragment extends Fragment implements FabController.FabCallbacks {
    private Bundle savedState;
    /**
     * Random per instance and replaced from saved state, so results can still find this fragment
     * after recreation.
     */
    private String uniqueId = UUID.randomUUID().toString();
    /**
     * Maps a child fragment's uniqueId to the request code it was opened with; insertion order
     * decides which entry wins when codes repeat.
     */
    private LinkedHashMap<String, Integer> childRequestCodes = new LinkedHashMap<>();
    private boolean interactive;
    /**
     * Holds the title text; titleOverridden marks a title set as a plain string, the only kind
     * written to saved state.
     */
    private String fragmentName = "";
    private int fragmentTitleRes = 0;
    private boolean titleOverridden;
    private boolean viewActive = false;
    private boolean refreshOnStart = false;
    /**
     * Cleared in onDestroyView and set in onViewCreated; the delayed destroy callback checks it to
     * see whether a new view appeared.
     */
    private boolean viewAttached;
    /**
     * Created only when neither the activity nor the parent fragment tracks FAB visibility.
     */
    private FabController visibilityTracker;
    /**
     * Held weakly so tap-target views can be collected. Live, visible ones are dismissed on
     * configuration change and view destruction.
     */
    private List<WeakReference<TapTargetView>> pendingCallbacks = new ArrayList<>();
    /**
     * Looked up by R.id.recycler_view in onViewCreated; null for layouts without it.
     */
    RecyclerView recyclerView;

    /**
     * Activity result kept until onResume delivers it.
     */
    private Integer requestCode;
    private Integer resultCode;
    private Intent resultData;

    private NestedScrollView scrollView;
    /**
     * Returned by shouldShowFab; set false by onStateChanged and true by onDismiss.
     */
    private boolean visibleToUser = true;
    private View rootView;

    public interface VisibilityCallback {
        void run(boolean result);
    }

    private void updateToolbarTitle() {
        // Only a resumed, top-level fragment writes the action bar title. A positive resource id
        // takes precedence over the string title.
        if (isResumed() && getParentFragment() == null && getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            int titleRes = getTitleRes();
            if (titleRes > 0) {
                getMainActivity().getSupportActionBar().setTitle(titleRes);
            } else {
                getMainActivity().getSupportActionBar().setTitle(getTitle());
            }
        }
    }

    private void clearPendingCallbacks() {
        // The list is swapped before iterating, so callbacks added during a dismissal go into the
        // new list.
        List<WeakReference<TapTargetView>> refs = pendingCallbacks;
        pendingCallbacks = new ArrayList<>();
        for (WeakReference<TapTargetView> ref : refs) {
            TapTargetView instance = ref.get();
            if (instance != null && instance.isVisible()) {
                instance.dismiss(false);
            }
        }
    }

    private AppFragment findFragmentByRequestCode(int code) {
        // Returns null when the code was never registered. Otherwise it returns this fragment or a
        // descendant whose uniqueId matches.
        String uniqueId = getUniqueIdForRequestCode(code);
        if (uniqueId != null) {
            if (uniqueId.equals(this.uniqueId)) {
                return this;
            }

            return findChildFragmentByUniqueId(this, uniqueId);
        }
        return null;
    }

    private AppFragment findChildFragmentByUniqueId(Fragment parent, String uniqueId) {
        // Depth-first: each child is compared before its own children are searched, and the first
        // match returns.
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (child instanceof AppFragment && uniqueId.equals(((AppFragment) child).uniqueId)) {
                return (AppFragment) child;
            }

            AppFragment result = findChildFragmentByUniqueId(child, uniqueId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private String getUniqueIdForRequestCode(int code) {
        // Linear scan that returns the first key in insertion order whose value equals the code.
        // For {"a"→5, "b"→7}, code 7 gives "b" and code 9 gives null.
        for (Map.Entry<String, Integer> entry : childRequestCodes.entrySet()) {
            if (entry.getValue() != null && entry.getValue() == code) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void setContentTopMargin(int margin) {
        // Does nothing before onViewCreated sets rootView; layout params other than FrameLayout or
        // LinearLayout are left untouched.
        if (rootView != null) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).topMargin = margin;
            } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).topMargin = margin;
            }
        }
    }

    private void deliverResult(int requestCode, int resultCode, Intent data) {
        AppFragment fragment = findFragmentByRequestCode(requestCode);
        // Unknown codes are dropped. A match has its result parked for its next onResume and its
        // map entry removed, so the same code cannot reach it twice.
        if (fragment != null) {
            fragment.requestCode = requestCode;
            fragment.resultCode = resultCode;
            fragment.resultData = data;

            childRequestCodes.remove(fragment.uniqueId);
        }
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean isViewActive() {
        return viewActive;
    }

    protected boolean isOnboardingFlow() {
        // Reports the app's logged-in state.
        return getApp().isUserLoggedIn();
    }

    @Override
    public void onStateChanged() {
        visibleToUser = false;
        // Forwarding order is the activity, then the parent fragment, and the own tracker only
        // when neither implements the callbacks.
        if (getActivity() instanceof FabController.FabCallbacks) {
            ((FabController.FabCallbacks) getActivity()).onStateChanged();
        } else if (getParentFragment() instanceof FabController.FabCallbacks) {
            ((FabController.FabCallbacks) getParentFragment()).onStateChanged();
        } else if (visibilityTracker != null) {
            visibilityTracker.refresh();
        }
    }

    protected void navigateToDestination(Destination destination) {
        ((BaseActivity) getActivity()).navigateTo(destination);
    }

    public void navigateToPage(Class<?> pageClass) {
        ((BaseActivity) getActivity()).openActivity(pageClass);
    }

    protected void navigateToPageWithBundle(Class<?> pageClass, Bundle args) {
        ((BaseActivity) getActivity()).openActivityWithArgs(pageClass, args);
    }

    public void clearBackStack() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).goBackInternally();
        }
    }

    /**
     * Leaves this screen as a back press would. Pages that step back inside themselves first
     * override this.
     */
    public void navigateBack() {
        clearBackStack();
    }

    /**
     * True while the fragment is attached and its view exists, so late callbacks can check before
     * touching views.
     */
    public boolean isAlive() {
        return isAdded() && getView() != null && !getActivity().isFinishing();
    }

    protected void clearStackExcept(Class<?>... classes) {
        ((BaseActivity) getActivity()).setAllowedActivities(classes);
    }

    public void navigateToDestinationDelayed(Destination destination) {
        // Goes back first, then reads the app's current activity and posts the navigation to the
        // next looper pass.
        getMainActivity().goBackInternally();

        BaseActivity app = getApp().getCurrentActivity();
        new Handler().post(() -> app.navigateTo(destination));
    }

    protected void navigateToPageDelayed(Class<?> pageClass, Bundle bundle) {
        getMainActivity().goBackInternally();

        BaseActivity app = getApp().getCurrentActivity();
        new Handler().post(() -> app.openActivityWithArgs(pageClass, bundle));
    }

    protected void clearAndNavigateDelayed(Class<?>[] classes, Class<?> page, Bundle bundle) {
        // Restricts the current activity's allowed activities immediately, but opens the page from
        // this fragment's activity on the next looper pass.
        BaseActivity app = getApp().getCurrentActivity();
        app.setAllowedActivities(classes);

        BaseActivity main = (BaseActivity) getActivity();
        new Handler().post(() -> main.openActivityWithArgs(page, bundle));
    }

    public void navigateForResult(Class<?> page, int result) {
        ((BaseActivity) getActivity()).openFragmentForResult(page, this, result);
    }

    protected void navigateForResultWithBundle(Class<?> page, Bundle args, int result) {
        ((BaseActivity) getActivity()).openActivityForResult(page, args, this, result);
    }

    @Override
    public void onDismiss() {
        visibleToUser = true;
        if (getActivity() instanceof FabController.FabCallbacks) {
            ((FabController.FabCallbacks) getActivity()).onDismiss();
        } else if (getParentFragment() instanceof FabController.FabCallbacks) {
            ((FabController.FabCallbacks) getParentFragment()).onDismiss();
        } else if (visibilityTracker != null) {
            visibilityTracker.refresh();
        }
    }

    protected final void goBack() {
        goBackWithData(null);
    }

    public boolean shouldShowFab() {
        return visibleToUser;
    }

    protected final void goBackWithResult(int resultCode, Bundle bundle) {
        // When skipping is not allowed, the content is pulled up by the theme's actionBarSize
        // before the home page opens. A 56-pixel bar gives a top margin of -56.
        if (!allowsSkip()) {
            Context context = getContext();
            TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
            int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();

            setContentTopMargin(-mActionBarSize);
        }

        ((BaseActivity) getActivity()).openHomePage(resultCode, bundle);
    }

    protected final void goBackWithData(Bundle bundle) {
        goBackWithResult(Activity.RESULT_OK, bundle);
    }

    protected void replaceWithPage(Class<?> cls) {
        ((BaseActivity) getActivity()).openActivityClearTask(cls);
    }

    protected void navigateToPageReplacing(Class<?> page, Bundle args) {
        ((BaseActivity) getActivity()).openActivityClearTaskWithArgs(page, args);
    }

    /**
     * Reloads the page when required, otherwise just redraws the list.
     */
    public void refreshContent() {
        // A full refresh happens when the activity has one pending or when the app removes this
        // class from its back-stack record. Otherwise only an existing adapter is redrawn.
        if (getMainActivity().isRefreshPending()) {
            refreshNow();
        } else if (getApp().removeFromBackStack(getClass())) {
            refreshNow();
        } else if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    protected void navigateDelayedWithBundle(Class<?> pageClass, Bundle bundle) {
        BaseActivity app = (BaseActivity) getActivity();
        new Handler().post(() -> app.openActivityWithArgs(pageClass, bundle));
    }

    public void setVisibilityCallback(VisibilityCallback callback) {
        // Runs the callback at once with true; null is ignored.
        if (callback != null) {
            callback.run(true);
        }
    }

    protected void runAfterLoad(String key, Runnable runnable) {
        getMainActivity().runAfterLoad(key, runnable);
    }

    public void putChildRequestCode(String key, Integer value) {
        childRequestCodes.put(key, value);
    }

    public void addPendingCallback(TapTargetView callback) {
        pendingCallbacks.add(new WeakReference<>(callback));
    }

    protected void restoreFragmentName(Bundle savedInstanceState) {
        // Present only when the title was overridden. savedState is dropped afterwards so
        // onSaveInstanceState stops copying the old bundle.
        String fragmentName = savedInstanceState.getString("app_fragment_name");
        if (fragmentName != null) {
            setTitle(fragmentName);
        }
        savedState = null;
    }

    public void requestRefreshOnStart() {
        this.refreshOnStart = true;
    }

    public App getApp() {
        return App.getInstance();
    }

    public void scrollToTop() {
        Log.i("APP_FRAGMENT", "scroll to top");
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Beyond position 20 the list first jumps to 15, so the smooth scroll animates at
                // most 15 items; from 200 it jumps to 15 and glides to 0.
                if (layoutManager.findFirstVisibleItemPosition() > 20) {
                    recyclerView.scrollToPosition(15);
                }
            }
            recyclerView.smoothScrollToPosition(0);
        }
        if (scrollView != null) {
            // Posted so the scroll runs after the view's pending layout.
            scrollView.post(() -> {
                scrollView.setSmoothScrollingEnabled(true);
                scrollView.smoothScrollTo(0, scrollView.getTop());
                scrollView.fullScroll(View.FOCUS_UP);
            });
        }
    }

    public BaseActivity getMainActivity() {
        // Null when the host is not a BaseActivity; many helpers here cast the activity directly
        // instead.
        if (getActivity() instanceof BaseActivity) {
            return (BaseActivity) getActivity();
        }
        return null;
    }

    public BaseActivity getAppActivity() {
        return getMainActivity();
    }

    protected void updateNavigationPage() {
        // Only top-level fragments report a screen name to the activity.
        if (getParentFragment() == null) {
            getMainActivity().trackScreen(getPageName());
        }
    }

    /* Overrides */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            restoreFragmentName(savedInstanceState);
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

        // Children attached under a HomeActivity are reported to it for tracking.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).trackFragment(childFragment);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        clearPendingCallbacks();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so onSaveInstanceState can copy it forward until restoreFragmentName clears it.
        savedState = savedInstanceState;

        viewActive = true;
        if (savedInstanceState != null) {
            uniqueId = savedInstanceState.getString("unique_id");
            if (savedInstanceState.containsKey("child_fragment_id_request_code")) {
                // The stored map is copied into a fresh LinkedHashMap so later puts and removals
                // stay on this instance.
                childRequestCodes = new LinkedHashMap<>((Map<String, Integer>) savedInstanceState.getSerializable("child_fragment_id_request_code"));
            }

            if (savedInstanceState.containsKey("request_code")) {
                this.requestCode = savedInstanceState.getInt("request_code");
            }
            if (savedInstanceState.containsKey("result_code")) {
                this.resultCode = savedInstanceState.getInt("result_code");
            }
            if (savedInstanceState.containsKey("result_data")) {
                this.resultData = savedInstanceState.getParcelable("result_data");
            }
        } else {
            // Logged only on first creation, so a recreated fragment does not log its impression
            // again.
            getMainActivity().logAction(getImpressionKey());
        }
    }

    @Override
    public void onDestroyView() {
        // Both flags drop before super, so checks made during teardown see an inactive view.
        viewActive = false;
        viewAttached = false;
        super.onDestroyView();

        // the delayed cleanup is skipped when a new view was created meanwhile
        View view = getView();
        if (view != null) {
            view.postDelayed(() -> {
                if (!viewAttached) {
                    onDelayedDestroy();
                }
            }, 300);
        } else {
            onDelayedDestroy();
        }

        if (recyclerView != null) {
            // Detaching the adapter lets the list release its item views.
            recyclerView.setAdapter(null);
        }

        clearPendingCallbacks();

        Log.i("APP_FRAGMENT", "View Destroyed: " + getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();

        updateToolbarTitle();
        updateNavigationPage();

        if (requestCode != null) {
            // The parked result is replayed once and then cleared, so later resumes do not deliver
            // it again.
            onActivityResult(requestCode, resultCode, resultData);
            requestCode = null;
            resultCode = null;
            resultData = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (titleOverridden) {
            outState.putString("app_fragment_name", fragmentName);
        }

        if (savedState != null) {
            // The earlier bundle is merged first, so the keys written below replace any stale
            // copies in it.
            outState.putAll(savedState);
        }

        outState.putString("unique_id", uniqueId);

        if (!childRequestCodes.isEmpty()) {
            outState.putSerializable("child_fragment_id_request_code", childRequestCodes);
        }

        if (requestCode != null) {
            outState.putInt("request_code", requestCode);
        }

        if (resultCode != null) {
            outState.putInt("result_code", resultCode);
        }

        if (resultData != null) {
            outState.putParcelable("result_data", resultData);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (refreshOnStart) {
            // One-shot: the flag is cleared before refreshing.
            refreshOnStart = false;
            refreshContent();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        viewActive = true;
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        // The margin comes from getTopMarginOffset, which asks the current activity for
        // getNavIconRes(0).
        setContentTopMargin(getTopMarginOffset());
        viewAttached = true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, applyTopMargin is called with the ORIENTATION_LANDSCAPE constant as
            // its argument.
            applyTopMargin(Configuration.ORIENTATION_LANDSCAPE);
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        scrollView = view.findViewById(R.id.nested_scroll_view);

        // Only FAB clients need tracking, and only when no ancestor already tracks it.
        if (this instanceof FabController.FabClient) {
            if (getActivity() instanceof FabController.FabCallbacks ||
                    getParentFragment() instanceof FabController.FabCallbacks) {
                // parent is already tracking visibility
            } else {
                visibilityTracker = FabController.create(getRootView());
                visibilityTracker.setClient(this);
            }
        }

        Log.i("APP_FRAGMENT", "View Created: " + getClass().getName());
    }

    public ViewGroup getRootView() {
        return (ViewGroup) rootView;
    }

    protected void setViewActive(boolean active) {
        viewActive = active;
    }

    @NonNull
    public String getPageName() {
        // "Fragment" in the simple class name becomes "Page" before
        // StringUtils.spaceBeforeCapitals formats it.
        return StringUtils.spaceBeforeCapitals(getClass().getSimpleName().replace("Fragment", "Page"));
    }

    public void setTitleRes(int id) {
        this.fragmentName = getString(id);
        this.fragmentTitleRes = id;
        // A resource title is not saved on rotation. Only a title set through setTitle is written
        // to the saved state.
        titleOverridden = false;
        if (getActivity() instanceof GenericActivity) {
            ((GenericActivity) getActivity()).refreshActionBar();
        }
        updateToolbarTitle();
    }

    public void setTitle(String title) {
        // An equal title (TextUtils.equals also accepts null) returns early without refreshing the
        // action bar.
        if (TextUtils.equals(fragmentName, title)) return;
        this.fragmentName = title;
        this.fragmentTitleRes = 0;
        titleOverridden = true;
        if (getActivity() instanceof GenericActivity) {
            ((GenericActivity) getActivity()).refreshActionBar();
        }
        updateToolbarTitle();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    protected int getTopMarginOffset() {
        BaseActivity activity = getApp().getCurrentActivity();
        return activity.getNavIconRes(0);
    }

    public void setInteractive(boolean active) {
        interactive = active;
    }

    public String getScreenName() {
        // Drops "Fragment", spaces the name with StringUtils, then turns spaces into underscores
        // and lowercases with Locale.ROOT.
        return StringUtils.spaceBeforeCapitals(getClass().getSimpleName()
                .replace("Fragment", ""))
                .replace(" ", "_").toLowerCase(Locale.ROOT);
    }

    public void setResultAndReturn(int result) {
        setResultAndFinish(result, null);
    }

    public String getTitle() {
        return fragmentName;
    }

    public int getTitleRes() {
        return fragmentTitleRes;
    }

    public void setResultAndFinish(int resultCode, Intent data) {
        Fragment target = getTargetFragment();
        // An AppFragment target gets the result through deliverResult with the target request
        // code. Otherwise the result is set on the hosting activity, if there is one.
        if (target instanceof AppFragment) {
            ((AppFragment) target).deliverResult(getTargetRequestCode(), resultCode, data);
        } else if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }

    public boolean isInteractive() {
        return interactive;
    }

    public Toolbar getToolbar() {
        return getMainActivity().getToolbar();
    }

    public int getNavigationMode() {
        // Climbs to the top-level AppFragment, which reads the activity's menu resource.
        if (getParentFragment() instanceof AppFragment) {
            return ((AppFragment) getParentFragment()).getNavigationMode();
        }

        return getMainActivity().getMenuRes();
    }

    public void setToolbarVisible(boolean visible) {
        getMainActivity().setToolbarVisible(visible);
    }

    public boolean isTransparent() {
        return false;
    }

    /* No-ops */
    public void refreshNow() {}

    public boolean allowsBackPress() {
        return false;
    }

    public boolean shouldShowToolbar() {
        return true;
    }

    public boolean allowsSkip() {
        return true;
    }

    public boolean isFullScreen() {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    protected void onDelayedDestroy() {}

    /**
     * Called when the soft keyboard or the window insets change; editors re-check their popups.
     */
    public void onKeyboardEvent(int event) {}

    /**
     * Called when a grid page changes its column count; pages drop views tied to the old layout.
     */
    public void onGridSpanChanged(int spanCount) {}

    public void applyTopMargin(int margin) {}

    public float getToolbarElevation() {
        return -1;
    }

    public boolean isBlockingNavigation() {
        return false;
    }

    protected String getImpressionKey() {
        return null;
    }
}
