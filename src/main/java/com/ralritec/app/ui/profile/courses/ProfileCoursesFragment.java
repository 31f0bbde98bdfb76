/*
 * Shows a profile's courses as a list and, on the signed-in user's own profile, lets them cache,
 * reset, remove, share or pin a course from a popup menu. Profiles arrive through onProfileLoaded
 * from the base class. updateCourses keeps only catalog courses the profile holds a skill for,
 * sorts them and hands them to the CourseAdapter. Removal is optimistic: the skill leaves the
 * local profile and the list at once and is parked in pendingRemovedSkills, and toggleCourse puts
 * it back if the server call fails. Cache progress callbacks redraw single rows, while the
 * empty-state button and FAB open the course list.
 */
package com.ralritec.app.ui.profile.courses;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.common.widgets.BottomOffsetDecoration;
import com.ralritec.app.ui.common.widgets.FabController;
import com.ralritec.app.ui.learn.CourseFragment;
import com.ralritec.app.ui.learn.CourseListFragment;
import com.ralritec.app.ui.learn.GlossaryFragment;
import com.ralritec.app.ui.profile.ProfileFragment;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.UserCourse;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;

import app.bundle.BundleBuilder;
import app.courses.CourseCacheManager;
import app.courses.CurrentUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileCoursesFragment extends ProfileDependentFragment implements CourseCacheManager.ProgressListener, CurrentUser.ProfileListener, CourseAdapter.Listener, FabController.ToggleableFabClient, View.OnClickListener {

    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private BottomOffsetDecoration decoration;
    private Button emptyListButton;

    /**
     * Created once in onCreate, so it outlives view recreation; onDestroyView only detaches it
     * from the RecyclerView.
     */
    private CourseAdapter adapter;

    // Skills taken off the profile by a removal the server has not confirmed yet, by course id.
    private final SparseArray<UserCourse> pendingRemovedSkills = new SparseArray<>();

    /**
     * A null profile is ignored, so the current list stays. When no course matches, only the empty
     * state is switched on, and the adapter keeps its old rows behind the hidden list.
     */
    private void updateCourses(Profile profile) {
        if (profile == null) {
            return;
        }

        List<CourseInfo> courses = new ArrayList<>();
        // The catalog from getAdManager() decides which courses can appear; a skill whose course
        // is not in that catalog is not listed.
        for (CourseInfo course : getApp().getAdManager().getCourseInfos()) {
            if (profile.getSkill(course.getId()) != null) {
                courses.add(course);
            }
        }

        updateEmptyState(courses.isEmpty());
        if (courses.isEmpty()) {
            return;
        }

        // Highest XP first; falls back to the number of learners when a skill is missing
        Collections.sort(courses, (o1, o2) -> {
            UserCourse skill1 = profile.getSkill(o1.getId());
            UserCourse skill2 = profile.getSkill(o2.getId());
            if (skill1 == null || skill2 == null) {
                // Descending order: learner counts of 5000 and 800 return -1, so the 5000 course
                // comes first. Equal counts return 0, and the stable sort keeps their order.
                return o1.getLearners() < o2.getLearners() ? 1 : o1.getLearners() == o2.getLearners() ? 0 : -1;
            }
            // XP of 300 against 120 returns -1, so the 300 XP course is placed above the 120 XP
            // one.
            return skill1.getXp() < skill2.getXp() ? 1 : skill1.getXp() == skill2.getXp() ? 0 : -1;
        });

        // The profile is set before the list, so the rebind triggered by setCourses reads skills
        // from this profile rather than from the signed-in user's.
        adapter.setProfile(profile);
        adapter.setCourses(courses);
    }

    /**
     * Shows either the list or the empty text, and keeps the bottom offset decoration only while
     * an own profile has courses.
     */
    private void updateEmptyState(boolean isEmpty) {
        recyclerView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        // Because && binds tighter than ||, the decoration is removed whenever the profile belongs
        // to someone else, even when the list is not empty.
        if (isEmpty && BottomOffsetDecoration.hasBottomOffsetDecoration(recyclerView) || !isOwnProfile()) {
            recyclerView.removeItemDecoration(decoration);
        }
        if (!isEmpty && !BottomOffsetDecoration.hasBottomOffsetDecoration(recyclerView) & isOwnProfile()) {
            recyclerView.addItemDecoration(decoration);
        }
        // An empty list calls onStateChanged; a non-empty one calls onDismiss only when
        // shouldShowFab() returns false.
        if (isEmpty) {
            onStateChanged();
        }
        else if (!shouldShowFab()) {
            onDismiss();
        }
        emptyTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // The add-courses button appears only on an empty list whose user_id argument matches the
        // signed-in user.
        emptyListButton.setVisibility(getArguments().getInt("user_id") == App.getInstance().getUserManager().getUserId() && isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onProfileLoaded(Profile profile) {
        updateCourses(profile);
    }

    /**
     * Asks for confirmation and then calls ResetProgress; any button other than the positive one
     * ends here.
     */
    public void confirmResetCourse(final CourseInfo course) {
        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
        builder.setTitle(R.string.profile_reset_title);
        builder.setMessage(R.string.profile_reset_text);
        builder.setNegativeButton(R.string.action_cancel);
        builder.setPositiveButton(R.string.action_reset);
        builder.setListener(which -> {
            if (which != AlertDialog.BUTTON_POSITIVE) {
                return;
            }
            getApp().getWebService().request(ServiceResult.class, "ResetProgress", ParamMap.create()
                    .add("courseId", course.getId()), result -> {
                // The local skill is zeroed first, so the "progress" payload redraws the row at 0
                // without waiting for the profile reload. The course session's progress tracker is
                // cleared as well.
                if (result.isSuccessful()) {
                    getProfile().getSkill(course.getId()).setProgress(0);
                    adapter.updateProgress(course.getId());
                    getApp().getUserManager().reloadProfile(null);
                    getApp().getAdManager().getCourseSession(course.getId()).getProgressTracker().clearProgress();
                } else if (result.getError() == ServiceError.NO_CONNECTION) {
                    MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                } else {
                    MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                }
            });
        });
        builder.create().showDialog(getChildFragmentManager());
    }

    /**
     * Sends Profile/ToggleCourse so the server adds or removes the course for the user.
     */
    protected void toggleCourse(final CourseInfo course, boolean enable) {
        getApp().getWebService().request(ServiceResult.class, "Profile/ToggleCourse",
                ParamMap.create()
                        .add("courseId", course.getId())
                        .add("enable", enable), result -> {
                    // On success the parked skill is no longer needed, and the profile is
                    // reloaded.
                    if (result.isSuccessful()) {
                        pendingRemovedSkills.remove(course.getId());
                        getApp().getUserManager().reloadProfile(null);
                    } else if (!enable) {
                        UserCourse removed = pendingRemovedSkills.get(course.getId());
                        pendingRemovedSkills.remove(course.getId());
                        Profile current = getProfile();
                        if (removed != null && current != null && current.getSkill(course.getId()) == null) {
                            current.getSkills().add(removed);
                        }
                        updateCourses(current);
                        if (result.getError() == ServiceError.NO_CONNECTION) {
                            MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                        } else {
                            MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                        }
                    }
                });

        // Does not depend on the server result: removing the course stored as the selected one
        // resets the stored selection to 0.
        if (!enable) {
            int selected = getApp().getPreferences().getInt("selected_course_id", 0);
            if (course.getId() == selected) {
                getApp().getPreferences().setInt("selected_course_id", 0);
            }
        }
    }

    @Override
    public void onProgress(int courseId, float progress) {
        adapter.updateCacheProgress(courseId);
    }

    @Override
    public boolean isDismissable() {
        return getArguments().getInt("user_id") != App.getInstance().getUserManager().getUserId();
    }

    @Override
    public void onMenuClick(final CourseInfo course, View anchor) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.setGravity(Gravity.END);
        popupMenu.getMenuInflater().inflate(R.menu.course_item, popupMenu.getMenu());

        final Profile profile = getProfile();
        if (profile.getSkill(course.getId()) == null) {
            popupMenu.getMenu().findItem(R.id.action_remove_course).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_reset_course).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_cache_course).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.action_add_course).setVisible(false);
        }

        int state = getApp().getExperimentHelper().getDownloadStatus(course.getId(), course.getVersion());
        // Download status 2 or 3 hides the cache action and status 4 renames it to the update
        // label; any other status leaves it as it is.
        switch (state) {
            case 2:
            case 3:
                popupMenu.getMenu().findItem(R.id.action_cache_course).setVisible(false);
                break;
            case 4:
                popupMenu.getMenu().findItem(R.id.action_cache_course).setTitle(R.string.course_picker_action_update);
                break;
        }

        final SparseArray<UserCourse> removedSkills = new SparseArray<>();

        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_cache_course:
                    getApp().getExperimentHelper().cacheCourse(course.getId());
                    return true;
                case R.id.action_reset_course:
                    confirmResetCourse(course);
                    return true;
                // Order matters here. The skill is parked in pendingRemovedSkills before
                // toggleCourse runs, so its failure callback can restore it. It is also taken out
                // of the profile before the row goes, so later rebuilds from this profile do not
                // bring it back.
                case R.id.action_remove_course:
                    UserCourse skill = profile.getSkill(course.getId());
                    if (skill != null) {
                        removedSkills.put(course.getId(), skill);
                        pendingRemovedSkills.put(course.getId(), skill);
                        profile.getSkills().remove(skill);
                    }
                    adapter.removeCourse(course);
                    // Removing the last row does not go through updateCourses, so the empty state
                    // is switched on here.
                    if (adapter.getItemCount() == 0) {
                        updateEmptyState(true);
                    }
                    toggleCourse(course, false);
                    // The course's cached content is dropped right away, whatever the server
                    // answers.
                    getApp().getExperimentHelper().removeCourseCache(course.getId());

                    return true;
                case R.id.action_glossary:
                    Bundle bundle = new Bundle();
                    bundle.putInt("course_id", course.getId());
                    navigateToPageWithBundle(GlossaryFragment.class, bundle);

                    return true;
                case R.id.action_share:
                    ShareUtils.shareText(null, getString(R.string.course_share_text, "https://www.coursehub.example/Course/" + course.getAlias() + "/?ref=app"));
                    return true;
                // Unlike the other items, this case breaks out of the switch, so the click is
                // reported as not handled.
                case R.id.action_create_shortcut:
                    getApp().getContentCache().pinShortcutWithId("open-course", course.getId());
                    break;
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onCourseClick(CourseInfo course) {
        Bundle bundle = CourseFragment.createArgsWithName(course.getId(), course.getName());
        navigateToPageWithBundle(CourseFragment.class, bundle);
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        ((ProfileFragment) getParentFragment()).reloadProfile();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The empty-state button behaves exactly like the FAB.
            case R.id.empty_list_button:
                onFabClick();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decoration = new BottomOffsetDecoration();
        // showMenu is true only when the user_id argument matches the signed-in user, so menus and
        // cache icons appear only on the user's own profile.
        adapter = new CourseAdapter(this, getArguments().getInt("user_id") == App.getInstance().getUserManager().getUserId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_courses, container, false);
        emptyTextView = view.findViewById(R.id.empty_text_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(), 1));
        recyclerView.setAdapter(adapter);
        emptyListButton = view.findViewById(R.id.empty_list_button);
        emptyListButton.setOnClickListener(this);
        // Registers for cache progress callbacks; onDestroyView clears the listener so callbacks
        // do not reach a destroyed view.
        getApp().getExperimentHelper().setListener(this);
        ((ProfileFragment) getParentFragment()).addListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (recyclerView != null) {
            // Detaching the adapter lets the RecyclerView let go of it while the fragment keeps
            // the same adapter for its next view.
            recyclerView.setAdapter(null);
        }

        getApp().getExperimentHelper().setListener(null);
    }

    @Override
    public void onFabClick() {
        BundleBuilder builder = new BundleBuilder();
        // A null collection name is passed explicitly to the course list page.
        builder.putString("collection_name", null);
        navigateToPageWithBundle(CourseListFragment.class, builder.getBundle());
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_add_white;
    }
}
