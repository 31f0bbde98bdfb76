/*
 * Lists courses in two sections of a CoursePickerAdapter. Section 0 holds courses the profile has
 * a skill for, ordered by courseComparator. Section 1 holds the rest, ordered by learner count
 * from most to fewest. onStart rebuilds both sections each time, so later code can rely on index 0
 * and index 1. Adding or removing a course from the popup menu edits the profile's skill list,
 * moves the row to a computed position, and calls toggleCourse. When isOnboardingFlow() is true,
 * toggleCourse asks the web service to toggle the course; otherwise it saves the profile locally.
 * Clicking a course either drives onboarding course selection or enrolls the user and opens the
 * course page.
 */
package com.ralritec.app.ui.learn;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.SectionedAdapter;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.onboarding.OnboardingNavigator;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.UserCourse;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;

import app.courses.CourseCacheManager;
import app.bundle.DateUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CourseListFragment extends AppFragment
		implements CoursePickerAdapter.CoursePickerListener, CourseCacheManager.ProgressListener {
	private CoursePickerAdapter adapter;
	private Comparator<CourseInfo> courseComparator;
	/**
	 * Holds UserCourse objects keyed by course id. Entries are added on remove and by addCourse,
	 * and this class never deletes them.
	 */
	private SparseArray<UserCourse> removedCourses;
	private OnboardingNavigator onboardingHelper;
	/**
	 * Read from the "arg_onboarding_flow" argument in onCreate. When true, back presses are
	 * swallowed and the onboarding navigation observer is attached.
	 */
	private boolean onboardingFlow = false;

	public CourseListFragment() {
		onboardingHelper = getApp().getOnboardingState();
		removedCourses = new SparseArray<>();
	}

	/**
	 * Acts only when a profile exists and has no skill for the course. In the onboarding flow it
	 * asks the server to enable the course and reloads the profile on success; a failure is
	 * ignored. Otherwise it creates the skill locally and saves the profile.
	 */
	private void enrollCourse(CourseInfo course) {
		int courseId = course.getId();
		Profile profile = getApp().getUserManager().getProfile();
		UserCourse skill = profile != null ? profile.getSkill(courseId) : null;

		if (profile != null && skill == null) {
			if (isOnboardingFlow()) {
				getApp().getWebService().request(ServiceResult.class, "Profile/ToggleCourse",
						ParamMap.create()
								.add("courseId", courseId)
								.add("enable", true),
						result -> {
							if (result.isSuccessful()) {
								getApp().getUserManager().reloadProfile(null);
							}
						});
			} else {
				skill = UserCourse.from(course);
				profile.getSkills().add(skill);
				getApp().getUserManager().saveProfile();
			}
		}
	}

	/**
	 * Returns null both when there is no profile and when the user has no skill for the course.
	 * Callers treat null as "not enrolled".
	 */
	private UserCourse findUserCourse(CourseInfo course) {
		Profile profile = getApp().getUserManager().getProfile();
		return profile == null ? null : profile.getSkill(course.getId());
	}

	/**
	 * Without arguments this is false.
	 */
	private boolean isOnboardingCourseSelection() {
		return getArguments() != null && getArguments().getBoolean("select_onboarding_course", false);
	}

	private void confirmResetProgress(CourseInfo course) {
		MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
		builder.setTitle(R.string.profile_reset_title);
		builder.setMessage(R.string.profile_reset_text);
		builder.setNegativeButton(R.string.action_cancel);
		builder.setPositiveButton(R.string.action_reset);
		// Only the positive button sends the reset request; cancel does nothing.
		builder.setListener(which -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				getApp().getWebService().request(ServiceResult.class, "ResetProgress",
						ParamMap.create().add("courseId", course.getId()),
						result -> {
							if (result.isSuccessful()) {
								// Progress is zeroed locally before the reload so the row updates
								// at once. This assumes the profile and skill still exist.
								getApp().getUserManager().getProfile().getSkill(course.getId()).setProgress(0);
								adapter.notifyCourseProgressChanged(course);
								getApp().getUserManager().reloadProfile(null);
								getApp().getAdManager().getCourseSession(course.getId()).getProgressTracker().clearProgress();
							} else {
								// A missing connection gets its own dialog; every other error
								// shows the generic one.
								if (result.getError() == ServiceError.NO_CONNECTION) {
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
	 * In the onboarding flow, the list is reordered only after the server succeeds and the profile
	 * reloads. Otherwise the profile is saved and the list reordered at once.
	 */
	private void toggleCourse(CourseInfo course, boolean enable) {
		if (isOnboardingFlow()) {
			getApp().getWebService().request(ServiceResult.class, "Profile/ToggleCourse",
					ParamMap.create()
							.add("courseId", course.getId())
							.add("enable", enable),
					result -> {
						if (result.isSuccessful()) {
							getApp().getUserManager().reloadProfile(result1 -> refreshCourseOrder(course, enable));
						}
					});
		} else {
			getApp().getUserManager().saveProfile();
			refreshCourseOrder(course, enable);
		}

		// The selected-course setting is reset to 0 right away when the disabled course was
		// selected, without waiting for the server.
		if (!enable) {
			int selectedCourse = getApp().getSettings().getInt("selected_course_id", 0);
			if (course.getId() == selectedCourse) {
				getApp().getSettings().setInt("selected_course_id", 0);
			}
		}
	}

	private void refreshCourseOrder(CourseInfo course, boolean enable) {
		// Disabling needs no reorder here, because the remove handler already moved the row.
		if (enable) {
			// addCourse always stores the course in removedCourses before calling toggleCourse. So
			// on that path section 0 is fully re-sorted with courseComparator and refreshed. A
			// course not in the map is instead inserted by its profile skill.
			if (removedCourses.get(course.getId()) != null) {
				Collections.sort(((CoursePickerAdapter.CourseSection) adapter.getSections().get(0)).getItems(), courseComparator);
				adapter.refresh();
			} else {
				UserCourse userCourse = findUserCourse(course);

				if (userCourse != null) {
					insertCourseSorted(userCourse, course);
				}
			}
		}
	}

	/**
	 * Reuses the UserCourse removed earlier, if any, so its dates and progress come back with the
	 * course.
	 */
	private void addCourse(Profile profile, CourseInfo course) {
		UserCourse userCourse = removedCourses.get(course.getId());

		if (userCourse == null) {
			userCourse = UserCourse.from(course);
			removedCourses.put(course.getId(), userCourse);
		}

		profile.getSkills().add(userCourse);
		insertCourseSorted(userCourse, course);
		toggleCourse(course, true);
	}

	private void insertCourseSorted(UserCourse userCourse, CourseInfo course) {
		List<SectionedAdapter.Section> sections = adapter.getSections();
		CoursePickerAdapter.CourseSection section = (CoursePickerAdapter.CourseSection) sections.get(0);

		int pos = 0;
		// Walks section 0 and stops at the first item that has no skill, has no date, or was last
		// practiced before the new course. For example, items last practiced at times 5, 3 and one
		// with none, plus a new course at time 4, give pos 1.
		if (userCourse.getLastProgressDate() != null) {
			for (CourseInfo item : section.getItems()) {
				UserCourse skill = findUserCourse(item);

				if (skill == null
						|| skill.getLastProgressDate() == null
						|| userCourse.getLastProgressDate().after(skill.getLastProgressDate())) {
					break;
				}

				pos++;
			}
		} else {
			// A course never practiced goes to the end of the section.
			pos = section.getItems().size();
		}

		adapter.moveItem(course, section, pos);
		adapter.notifyCourseProgressChanged(course);
	}

	@Override
	public void onProgress(int courseId, float progress) {
		int position = adapter.getPositionOfCourse(courseId);
		// Position -1 means the course is not listed. The payload refreshes only that row's cache
		// progress.
		if (position != -1) {
			adapter.notifyItemWithPayload(position, "cache_progress");
		}
	}

	@Override
	public void onCourseMenuClick(CourseInfo course, View anchor) {
		PopupMenu popup = new PopupMenu(getContext(), anchor);
		popup.setGravity(Gravity.END);

		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.course_item, popup.getMenu());
		// The shortcut item appears only when the launcher supports pinned shortcuts.
		popup.getMenu().findItem(R.id.action_create_shortcut).setVisible(ShortcutManagerCompat.isRequestPinShortcutSupported(getContext()));

		// Courses the user has not enrolled in offer only "add"; enrolled courses hide "add".
		if (findUserCourse(course) == null) {
			popup.getMenu().findItem(R.id.action_remove_course).setVisible(false);
			popup.getMenu().findItem(R.id.action_reset_course).setVisible(false);
			popup.getMenu().findItem(R.id.action_cache_course).setVisible(false);
		} else {
			popup.getMenu().findItem(R.id.action_add_course).setVisible(false);
		}

		int cacheState = getApp().getExperimentHelper().getDownloadStatus(course.getId(), course.getVersion());

		// Download states 2 and 3 hide the offline item, and state 4 relabels it as an update.
		if (cacheState == 2 || cacheState == 3) {
			popup.getMenu().findItem(R.id.action_cache_course).setVisible(false);
		} else if (cacheState == 4) {
			popup.getMenu().findItem(R.id.action_cache_course).setTitle(R.string.course_picker_action_update);
		}

		popup.setOnMenuItemClickListener(item -> {
			final Profile profile = getApp().getUserManager().getProfile();

			switch (item.getItemId()) {
				case R.id.action_add_course:
					// Add, remove and reset each need a network. Without one they show a snackbar
					// and do nothing else.
					if (!getApp().getWebService().isNetworkAvailable()) {
						Snackbar.make(getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
						break;
					}

					addCourse(profile, course);
					break;
				case R.id.action_remove_course:
					if (!getApp().getWebService().isNetworkAvailable()) {
						Snackbar.make(getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
						break;
					}

					UserCourse skill = findUserCourse(course);

					// The skill is kept in removedCourses before it leaves the profile, so a later
					// add can restore it.
					if (skill != null) {
						removedCourses.put(course.getId(), skill);
						profile.getSkills().remove(skill);
					}

					CoursePickerAdapter.CourseSection section = (CoursePickerAdapter.CourseSection) adapter.getSections().get(1);
					int pos = 0;

					// Counts the items in section 1 with strictly more learners, so the course
					// lands before rows with equal counts. For example, learners 900, 500, 500,
					// 100 and a course with 500 give pos 1.
					for (CourseInfo other : section.getItems()) {
						if (other.getLearners() > course.getLearners()) {
							pos++;
						} else {
							break;
						}
					}

					adapter.moveItem(course, section, pos);
					adapter.notifyCourseProgressChanged(course);
					toggleCourse(course, false);
					// The offline copy of the course is dropped on removal.
					getApp().getExperimentHelper().removeCourseCache(course.getId());
					break;
				case R.id.action_reset_course:
					if (!getApp().getWebService().isNetworkAvailable()) {
						Snackbar.make(getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
						break;
					}

					confirmResetProgress(course);
					break;
				case R.id.action_share:
					ShareUtils.shareText(null, getString(R.string.course_share_text,
							"https://www.learning-app.example/Course/" + course.getAlias() + "/?ref=app"));
					break;
				case R.id.action_create_shortcut:
					getApp().getContentCache().pinShortcutWithId("open-course", course.getId());
					break;
				case R.id.action_glossary:
					Bundle args = new Bundle();
					args.putInt("course_id", course.getId());
					navigateToPageWithBundle(GlossaryFragment.class, args);
					break;
				case R.id.action_cache_course:
					runAfterLoad("MakeAvailableOffline", () -> {
						// The network is checked when the deferred action runs, not when the item
						// is tapped.
						if (!getApp().getWebService().isNetworkAvailable()) {
							Snackbar.make(getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
							return;
						}

						getApp().getExperimentHelper().cacheCourse(course.getId());
					});
					break;
			}
			// Every menu click is reported as handled, including ids not listed above.
			return true;
		});

		popup.show();
	}

	@Override
	public void onCourseClick(CourseInfo course) {
		// In onboarding selection, a course id of 0 is ignored. In the onboarding flow, the click
		// is tracked, the course is enrolled and the onboarding pager advances. Otherwise the
		// course page opens with the onboarding-lesson flag.
		if (isOnboardingCourseSelection()) {
			int courseId = course.getId();
			if (courseId != 0) {
				Bundle args = CourseFragment.createArgs(courseId);
				args.putBoolean("start_onboarding_lesson", true);

				if (onboardingFlow) {
					getApp().getAnalyticsTracker().trackAction("onboarding-course-" + courseId);
					enrollCourse(course);
					onboardingHelper.showNextPage();
				} else {
					navigateToPageWithBundle(CourseFragment.class, args);
				}
			}
		} else {
			// Outside onboarding, the user is enrolled first if a profile exists and the course is
			// new, then the course page opens with its name.
			getApp().getEventsLogger().logEvent("select_course");

			Profile profile = getApp().getUserManager().getProfile();
			if (profile != null && findUserCourse(course) == null) {
				addCourse(profile, course);
			}

			Bundle args = CourseFragment.createArgsWithName(course.getId(), course.getName());
			navigateToPageWithBundle(CourseFragment.class, args);
		}
	}

	@Override
	public boolean onBackPressed() {
		// During the onboarding flow, back presses are consumed so the user cannot leave this
		// page.
		if (onboardingFlow) {
			return true;
		}

		return super.onBackPressed();
	}

	@Override
	protected String getImpressionKey() {
		return "CourseSelectionPage";
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each onboarding navigation event opens its destination and finishes the activity. The
		// observer is tied to the view lifecycle, so it ends with the view.
		if (onboardingFlow && onboardingHelper.hasOnboardingPages()) {
			onboardingHelper.getNavigationEvents().observe(getViewLifecycleOwner(), flowResult -> {
				navigateToPageWithBundle(flowResult.getDestination(), flowResult.getBundle());
				getActivity().finish();
			});

			getToolbar().setNavigationIcon(null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = null;
		if (getArguments() != null) {
			title = getArguments().getString("collection_name");
		}

		if (title != null) {
			setTitle(title);
		} else {
			setTitleRes(R.string.page_title_select_course);
		}

		// The adapter gets true except during onboarding course selection.
		adapter = new CoursePickerAdapter(!isOnboardingCourseSelection());
		adapter.setListener(this);

		// Enrolled courses sort before courses without a skill. Between enrolled courses the order
		// follows DateUtils.compare on the last progress date, with ties broken by start date.
		courseComparator = (c1, c2) -> {
			UserCourse skill1 = findUserCourse(c1);
			UserCourse skill2 = findUserCourse(c2);

			if (skill1 == null) {
				return skill2 == null ? 0 : 1;
			} else if (skill2 == null) {
				return -1;
			}

			int comp = DateUtils.compare(skill1.getLastProgressDate(), skill2.getLastProgressDate());
			return comp == 0 ? DateUtils.compare(skill1.getStartDate(), skill2.getStartDate()) : comp;
		};
		Bundle args = getArguments();
		if (args != null) {
			// onboardingFlow is set here, before onActivityCreated reads it.
			onboardingFlow = getArguments().getBoolean("arg_onboarding_flow", false);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_course_picker, container, false);

		RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(), DividerItemDecoration.VERTICAL));
		recyclerView.setAdapter(adapter);

		// The fragment receives cache progress only while its view exists; onDestroyView clears
		// the listener again.
		getApp().getExperimentHelper().setListener(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getApp().getExperimentHelper().setListener(null);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilt on every start from the current course infos, so enrollments made elsewhere are
		// picked up.
		CoursePickerAdapter.CourseSection section0 = new CoursePickerAdapter.CourseSection(getString(R.string.course_picker_header_my_courses));
		CoursePickerAdapter.CourseSection section1 = new CoursePickerAdapter.CourseSection(getString(R.string.course_picker_header_all_courses));

		for (CourseInfo item : getApp().getAdManager().getCourseInfos()) {
			UserCourse skill = findUserCourse(item);

			if (skill != null) {
				section0.addCourse(item);
			} else {
				section1.addCourse(item);
			}
		}

		Collections.sort(section0.getItems(), courseComparator);
		// Returns 1 when c1 has fewer learners, so courses with more learners come first.
		Collections.sort(section1.getItems(), (c1, c2) -> c1.getLearners() < c2.getLearners() ? 1
				: c1.getLearners() == c2.getLearners() ? 0 : -1);

		// Clearing first keeps exactly two sections, which the get(0) and get(1) lookups elsewhere
		// depend on.
		adapter.clearSections();
		adapter.addSection(section0);
		adapter.addSection(section1);
	}
}
