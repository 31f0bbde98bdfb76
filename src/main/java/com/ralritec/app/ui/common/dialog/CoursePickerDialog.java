/*
 * Lists every course in two sections, the user's own courses and all others, and lets the user
 * open, add, remove, reset, share, cache or browse the glossary of a course. onCreate splits the
 * course infos by whether the profile has a skill for them and sorts both sections, and the
 * adapter calls back into onCourseClick and onCourseMenuClick. Adding or removing edits the local
 * profile first, moves the row to a computed position in the other section, then syncs through
 * toggleCourse. While the view exists, the dialog also receives cache-progress callbacks and
 * refreshes the matching row.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.learn.CoursePickerAdapter;
import com.ralritec.app.ui.learn.GlossaryFragment;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.UserCourse;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;

import app.courses.CourseCacheManager;

import java.util.Collections;

public class CoursePickerDialog extends AppDialog
        implements CoursePickerAdapter.CoursePickerListener, CourseCacheManager.ProgressListener {
    private CoursePickerAdapter courseAdapter;
    private CourseSelectionListener selectionListener;
    /**
     * Keyed by course id. It holds UserCourse objects removed or created in this dialog, so adding
     * a course back restores its earlier progress instead of starting fresh.
     */
    private SparseArray<UserCourse> userCourses;

    public CoursePickerDialog() {
        userCourses = new SparseArray<>();
    }

    /**
     * Logged-in users send the change to the server and reload the profile on success; a failed
     * request is ignored. Guests only save the locally edited profile.
     */
    private void toggleCourse(CourseInfo course, boolean added) {
        if (getApp().isUserLoggedIn()) {
                getApp()
                        .getWebService()
                        .request(
                                ServiceResult.class, "Profile/ToggleCourse",
                                ParamMap.create()
                                        .add("courseId", course.getId())
                                        .add("enable", added),
                                result -> {
                                    if (result.isSuccessful()) {
                                        getApp().getUserManager().reloadProfile(null);
                                    }
                                });
        } else {
            getApp().getUserManager().saveProfile();
        }
        // Removing the course stored as selected_course_id resets that preference to 0.
        if (!added) {
            int defaultCourseId = getApp().getPreferences().getInt("selected_course_id", 0);
            if (course.getId() == defaultCourseId) {
                getApp().getPreferences().setInt("selected_course_id", 0);
            }
        }
    }

    @Override
    public void onCourseClick(CourseInfo course) {
        getApp().getEventsLogger().logEvent("select_course");
        dismiss();
        if (getApp().getUserManager().getProfile().getSkill(course.getId()) == null) {
            UserCourse skill = userCourses.get(course.getId());
            getApp().getUserManager().getProfile().getSkills().add(skill != null ? skill : UserCourse.from(course));
            toggleCourse(course, true);
        }
        new Handler().post(() -> {
            if (selectionListener != null) {
                selectionListener.onCourseSelected(course);
            }
        });
    }

    /**
     * The server reset is sent only after the user confirms. On success, the local progress is set
     * to 0, the row is refreshed, the profile is reloaded and the course session's tracked
     * progress is cleared. Error dialogs use the child fragment manager, so they belong to this
     * dialog.
     */
    public void confirmReset(CourseInfo course) {
        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
        builder.setTitle(R.string.profile_reset_title);
        builder.setMessage(R.string.profile_reset_text);
        builder.setNegativeButton(R.string.action_cancel);
        builder.setPositiveButton(R.string.action_reset);
        builder
                .setListener(
                        which -> {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                getApp()
                                        .getWebService()
                                        .request(
                                                ServiceResult.class,
                                                "ResetProgress", ParamMap.create().add("courseId", course.getId()),
                                                result -> {
                                                    if (result.isSuccessful()) {
                                                        getApp()
                                                                .getUserManager()
                                                                .getProfile()
                                                                .getSkill(course.getId())
                                                                .setProgress(0f);
                                                        courseAdapter.notifyCourseProgressChanged(course);
                                                        getApp().getUserManager().reloadProfile(null);
                                                        getApp().getAdManager().getCourseSession(course.getId()).getProgressTracker().clearProgress();
                                                    } else if (result.getError() == ServiceError.NO_CONNECTION) {
                                                        MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                                                    } else {
                                                        MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                                                    }
                                                });
                            }
                        });
        builder.create().showDialog(getChildFragmentManager());
    }

    public void setSelectionListener(CourseSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onProgress(int courseId, float progress) {
        // -1 means the course has no row. The cache_progress payload lets the adapter rebind only
        // part of the row.
        int position = courseAdapter.getPositionOfCourse(courseId);
        if (position != -1) {
            courseAdapter.notifyItemChanged(position, "cache_progress");
        }
    }

    @Override
    public void onCourseMenuClick(CourseInfo course, View anchorView) {
        PopupMenu menu = new PopupMenu(getContext(), anchorView);
        menu.setGravity(Gravity.END);
        menu.getMenuInflater().inflate(R.menu.course_item, menu.getMenu());
        // Remove, reset and cache are hidden for courses not in the profile, and add is hidden for
        // courses that are.
        boolean isAdded = getApp().getUserManager().getProfile().getSkill(course.getId()) != null;
        if (!isAdded) {
            menu.getMenu().findItem(R.id.action_remove_course).setVisible(false);
            menu.getMenu().findItem(R.id.action_reset_course).setVisible(false);
            menu.getMenu().findItem(R.id.action_cache_course).setVisible(false);
        } else {
            menu.getMenu().findItem(R.id.action_add_course).setVisible(false);
        }
        int cacheStatus =
                getApp().getExperimentHelper().getDownloadStatus(course.getId(), course.getVersion());
        // Download statuses 2 and 3 hide the cache item, and 4 relabels it with the update text;
        // other statuses keep the inflated title.
        if (cacheStatus == 2 || cacheStatus == 3) {
            menu.getMenu().findItem(R.id.action_cache_course).setVisible(false);
        } else if (cacheStatus == 4) {
            menu.getMenu().findItem(R.id.action_cache_course).setTitle(R.string.course_picker_action_update);
        }
        menu.setOnMenuItemClickListener(item -> {
            CoursePickerAdapter.CourseSection section;
            Profile profile = getApp().getUserManager().getProfile();
            switch (item.getItemId()) {
                case R.id.action_add_course:
                    // Reuse the progress of a course removed earlier in this dialog
                    UserCourse skill = userCourses.get(course.getId());
                    if (skill == null) {
                        skill = UserCourse.from(course);
                        userCourses.put(course.getId(), skill);
                    }
                    // The skill is added to the profile before the position search, but the
                    // course's row is still in the other section, so the loop compares only
                    // existing own courses.
                    profile.getSkills().add(skill);
                    section = (CoursePickerAdapter.CourseSection) courseAdapter.getSections().get(0);
                    // The row goes before the first own course with lower XP, so ties go after
                    // existing courses; for example, XP 50, 20, 20 and a new skill with 20 gives
                    // position 3.
                    int position = 0;
                    for (CourseInfo sectionCourse : section.getItems()) {
                        UserCourse sectionSkill = profile.getSkill(sectionCourse.getId());
                        if (sectionSkill != null && sectionSkill.getXp() < skill.getXp()) {
                            break;
                        }
                        position++;
                    }
                    courseAdapter.moveItem(course, section, position);
                    courseAdapter.notifyCourseProgressChanged(course);
                    toggleCourse(course, true);
                    break;
                case R.id.action_share:
                    ShareUtils.shareText(
                            null, getString(R.string.course_share_text, "https://www.coursehub.example/Course/" + course.getAlias() + "/?ref=app"));
                    break;
                case R.id.action_reset_course:
                    confirmReset(course);
                    break;
                case R.id.action_remove_course:
                    // The removed skill is kept in userCourses, so adding the course back restores
                    // it.
                    skill = profile.getSkill(course.getId());
                    if (skill != null) {
                        userCourses.put(course.getId(), skill);
                        profile.getSkills().remove(skill);
                    }
                    section = (CoursePickerAdapter.CourseSection) courseAdapter.getSections().get(1);
                    // The row goes after every course with more learners, which keeps the
                    // all-courses section in descending order; for example, learners 900, 500, 100
                    // and a course with 500 gives position 1.
                    position = 0;
                    for (CourseInfo sectionCourse : section.getItems()) {
                        if (sectionCourse.getLearners() > course.getLearners()) {
                            position++;
                        } else {
                            break;
                        }
                    }
                    courseAdapter.moveItem(course, section, position);
                    courseAdapter.notifyCourseProgressChanged(course);
                    toggleCourse(course, false);
                    // The course's cached content is dropped along with the profile change.
                    getApp().getExperimentHelper().removeCourseCache(course.getId());
                    break;
                case R.id.action_cache_course:
                    BaseActivity activity = (BaseActivity) getActivity();
                    // Nothing happens when the dialog is no longer attached to an activity.
                    if (activity != null) {
                        activity.runOrPromptSignup(
                                "MakeAvailableOffline",
                                () -> getApp().getExperimentHelper().cacheCourse(course.getId()));
                    }
                    break;
                case R.id.action_glossary:
                    Bundle args = new Bundle();
                    args.putInt("course_id", course.getId());
                    openScreenWithArgs(GlossaryFragment.class, args);
                    break;
            }
            // Every menu item is reported as handled, including ids not matched above.
            return true;
        });
        menu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the style that super.onCreate set with the accent theme.
        setStyle(STYLE_NORMAL, R.style.AppDialogAccentTheme);
        courseAdapter = new CoursePickerAdapter(true);
        CoursePickerAdapter.CourseSection section =
                new CoursePickerAdapter.CourseSection(getString(R.string.course_picker_header_my_courses));
        CoursePickerAdapter.CourseSection allCoursesSection =
                new CoursePickerAdapter.CourseSection(getString(R.string.course_picker_header_all_courses));
        for (CourseInfo course : getApp().getAdManager().getCourseInfos()) {
            UserCourse userCourse = getApp().getUserManager().getProfile().getSkill(course.getId());
            if (userCourse != null) {
                section.addCourse(course);
            } else {
                allCoursesSection.addCourse(course);
            }
        }
        // Own courses by XP, falling back to learner count, both descending
        Collections.sort(section.getItems(),
                (o1, o2) -> {
                    UserCourse s1 = getApp().getUserManager().getProfile().getSkill(o1.getId());
                    UserCourse s2 = getApp().getUserManager().getProfile().getSkill(o2.getId());
                    // Items reach this section only when getSkill returned non-null just above;
                    // the learner fallback covers a lookup that still returns null.
                    if (s1 == null || s2 == null) {
                        return o1.getLearners() < o2.getLearners() ? 1 : (o1.getLearners() == o2.getLearners() ? 0 : -1);
                    }
                    return s1.getXp() < s2.getXp() ? 1 : (s1.getXp() == s2.getXp() ? 0 : -1);
                });
        Collections.sort(allCoursesSection.getItems(),
                (o1, o2) -> o1.getLearners() < o2.getLearners() ? 1 : (o1.getLearners() == o2.getLearners() ? 0 : -1));
        courseAdapter.addSection(section);
        courseAdapter.addSection(allCoursesSection);
        courseAdapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_course_picker, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(), 1));
        recyclerView.setAdapter(courseAdapter);
        // The progress listener is registered only while the view exists and is cleared in
        // onDestroyView, so callbacks stop reaching a destroyed adapter view.
        getApp().getExperimentHelper().setListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getApp().getExperimentHelper().setListener(null);
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        // The title is set here because AppDialog.onCreateDialog delegates to createDialog.
        Dialog dialog = super.createDialog(savedInstanceState);
        dialog.setTitle(R.string.course_picker_title);
        return dialog;
    }

    public interface CourseSelectionListener {
        void onCourseSelected(CourseInfo courseInfo);
    }
}
