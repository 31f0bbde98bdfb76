/*
 * Shows one lesson as a row of pager tabs, with one LessonFragment page per lesson part. onCreate
 * adds page 0 with a random ad flag and attaches a time tracker. onCreateView finds the tab layout
 * and the pager. onActivityCreated asks PartLessonViewModel to load the lesson. When the load
 * state reports 2, it appends pages until their count matches the part count, then binds the tabs.
 * Back navigation first steps to the previous tab and only leaves the lesson from the first tab.
 */
package com.ralritec.app.ui.learn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.ralritec.R;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;

import app.bundle.BundleBuilder;
import app.bundle.RandomUtils;

public class CourseLessonTabFragment extends TabFragment {
	private int lessonId;
	private boolean showAds;
	private PartLessonViewModel lessonViewModel;
	private TabLayout tabLayout;

	@Override
	public void clearBackStack() {
		// When not on the first tab, back moves one tab left instead of leaving. Only at index 0
		// does the base back-stack handling run.
		if (getCurrentItemIndex() > 0) {
			selectTab(getCurrentItemIndex() - 1);
		} else {
			super.clearBackStack();
		}
	}

	@Override
	protected void bindTabs(TabPagerAdapter adapter) {
		super.bindTabs(adapter);
		// tabLayout is assigned in onCreateView, so tabs can only be bound once the view exists.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			// Every tab gets the same circle icon, which is then tinted by applyTabTint.
			tabLayout.getTabAt(i).setIcon(R.drawable.timeline_circle);
			applyTabTint(tabLayout.getTabAt(i));
		}
	}

	/**
	 * Passes `part` to setQuizFontSize on each LessonFragment page whose view is active. Pages
	 * without an active view are skipped.
	 */
	public void updateLessonPart(int part) {
		for (int i = 0; i < getPagerAdapter().getCount(); i++) {
			Fragment f = getPagerAdapter().getFragment(i);

			if (f instanceof LessonFragment && ((LessonFragment) f).isViewActive()) {
				((LessonFragment) f).setQuizFontSize(part);
			}
		}
	}

	public void showNextPage() {
		viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		lessonViewModel = ViewModelProviders.of(this).get(PartLessonViewModel.class);
		lessonViewModel.loadLesson(lessonId);
		lessonViewModel.getLoadState().observe(this, result -> {
			if (result == null) {
				return;
			}

			// Only load state 2 is handled; any other value is ignored.
			switch (result) {
				case 2:
					// index of the part that shows an ad; 0 when the first part already shows one
					int adPart = 0;

					// When page 0 already shows ads, adPart stays 0. No page appended below can
					// match 0, because the count starts at 1. Otherwise one later part is picked
					// at random. For example, with 4 parts and a pick of 2, only the page at index
					// 2 gets show_ads true.
					if (!showAds) {
						adPart = lessonViewModel.getPartCount() > 1
								? RandomUtils.randomInt(1, lessonViewModel.getPartCount())
								: 1;
					}

					// The current page count is the index of the next part. Pages already present
					// are kept, so a repeated state 2 appends nothing.
					while (getPagerAdapter().getCount() < lessonViewModel.getPartCount()) {
						BundleBuilder builder = new BundleBuilder();
						builder.putInt("lesson_id", lessonId);
						builder.putBoolean("show_ads", adPart == getPagerAdapter().getCount());
						builder.putInt("lesson_part", getPagerAdapter().getCount());
						getPagerAdapter().addNamedPage("", LessonFragment.class, builder.getBundle());
					}

					bindTabs(getPagerAdapter());
					break;
			}
		});

		// The message is a string resource id shown in a short snackbar; null values are ignored.
		lessonViewModel.getBookmarkMessage().observe(this, resId -> {
			if (resId != null) {
				Snackbar.make(getRootView(), resId, Snackbar.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments to be set; a missing lesson_id becomes 0.
		lessonId = getArguments().getInt("lesson_id", 0);
		// Drawn again on every creation, because it is not kept in saved state.
		showAds = RandomUtils.randomBoolean();

		// Page 0 is added only on first creation and not when the fragment is restored.
		if (savedInstanceState == null) {
			BundleBuilder builder = new BundleBuilder();
			builder.putInt("lesson_id", lessonId);
			builder.putBoolean("show_ads", showAds);
			builder.putInt("lesson_part", 0);
			getPagerAdapter().addNamedPage("", LessonFragment.class, builder.getBundle());
		}

		getLifecycle().addObserver(new TimeTrackerObserver("learn"));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_course_lesson, container, false);

		tabLayout = view.findViewById(R.id.tab_layout);
		viewPager = view.findViewById(R.id.view_pager);

		return view;
	}

	@Override
	public boolean shouldShowToolbar() {
		// This page hides the shared toolbar.
		return false;
	}
}
