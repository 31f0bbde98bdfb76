/*
 * Hosts a ViewPager of child fragments under a TabLayout. TabPagerAdapter describes each page with
 * a TabPage, builds the fragment by reflection and keeps a weak reference to it per position.
 * Through those references the host reaches the live child for page names, margins, refreshes,
 * back presses and blocking checks. onViewCreated wires a tab listener that tints icons and calls
 * onTabChanged, and a page-change listener that moves the FAB controller's client between pages.
 * Pages must be in the adapter before bindTabs runs; they are saved into the state bundle under
 * indexed keys and read back in restoreFragmentName.
 */
package com.ralritec.app.ui.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralritec.R;
import com.ralritec.app.ui.common.widgets.FabController;
import com.ralritec.app.ui.notifications.NotificationsController;

import app.bundle.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class TabFragment extends AppFragment implements FabController.FabCallbacks, NotificationsController.BlockingScreen {

	protected ViewPager viewPager;
	private ViewGroup rootLayout;
	private TabLayout tabLayout;
	private TabPagerAdapter pagerAdapter;

	private ViewPager.OnPageChangeListener pageChangeListener;
	private FabController scrollController;
	/**
	 * Set by isBlocking from the current child; while it is true, a tab change resumes blocked
	 * notifications.
	 */
	private boolean refreshPending;
	/**
	 * -1 matches no tab, so the first non-forced update always runs.
	 */
	private int lastSelectedIndex = -1;

	private Fragment getCurrentFragment() {
		return getFragmentAt(viewPager.getCurrentItem());
	}

	/**
	 * The page name is this fragment's name followed by the child's. lastSelectedIndex moves only
	 * once the child exists as an AppFragment, so a page not yet instantiated is retried from
	 * onPageInstantiated.
	 */
	private void updateSelectedTab(boolean force) {
		int currentIndex = getCurrentItemIndex();
		if (!force && lastSelectedIndex == currentIndex) {
			return;
		}
		Fragment fragment = getPagerAdapter().getFragment(currentIndex);
		if (fragment instanceof AppFragment) {
			getMainActivity().setPageName(getPageName() + ((AppFragment) fragment).getPageName());
			lastSelectedIndex = currentIndex;
		}
	}

	protected TabPagerAdapter createPagerAdapter() {
		return new TabPagerAdapter(getContext(), getChildFragmentManager());
	}

	@Override
	public void refreshNow() {
		// Reaches every child fragment the child manager holds, not only the current tab.
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			if (fragment instanceof AppFragment) {
				((AppFragment) fragment).refreshNow();
			}
		}
	}

	protected TabPagerAdapter getPagerAdapter() {
		if (pagerAdapter == null) {
			// Created on first use; every later call returns the same adapter and so the same page
			// list.
			pagerAdapter = createPagerAdapter();
		}
		return pagerAdapter;
	}

	public int getCurrentItemIndex() {
		return viewPager.getCurrentItem();
	}

	public Fragment getFragmentAt(int position) {
		return getPagerAdapter().getFragment(position);
	}

	public TabLayout getTabLayout() {
		return tabLayout;
	}

	@Override
	public void onStateChanged() {
		if (scrollController != null) {
			scrollController.refresh();
		}
	}

	protected boolean isFragmentVisible(Fragment fragment) {
		// The answer comes from the main activity's handleBackPress for this fragment, and
		// onBackPressed relies on it for the current tab.
		return getMainActivity().handleBackPress(fragment);
	}

	protected boolean isCurrentTabVisible() {
		Fragment currentTab = getPagerAdapter().getFragment(getCurrentItemIndex());
		return isFragmentVisible(currentTab);
	}

	protected void setupTabs() {
		bindTabs(getPagerAdapter());
	}

	protected void onPageInstantiated(Fragment fragment, int position) {
		updateSelectedTab(false);
		// The first page instantiated at the current index becomes the FAB client when none is set
		// yet.
		if (scrollController != null && !scrollController.hasClient() && position == getCurrentItemIndex()) {
			scrollController.setClient(fragment);
		}
	}

	protected void onTabChanged(final int index) {
		getApp().hideKeyboard();
		updateSelectedTab(false);
		// Switching tabs after the current tab reported itself blocking lets the notification
		// controller resume.
		if (refreshPending) {
			getApp().getNotifications().resumeAfterBlock();
		}
	}

	protected void tintAllTabs() {
		for (int i = 0; i < tabLayout.getTabCount(); ++i) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			applyTabTint(tab);
		}
	}

	protected void setOffscreenLimit(int pageCount) {
		viewPager.setOffscreenPageLimit(pageCount);
	}

	public void selectTab(int index) {
		if (tabLayout != null) {
			tabLayout.getTabAt(index).select();
		}
	}

	protected void bindTabs(TabPagerAdapter adapter) {
		// setupWithViewPager rebuilds the tabs from the adapter's page titles, so the custom views
		// are attached afterwards, one per tab index.
		tabLayout.setupWithViewPager(viewPager);

		int tabCount = tabLayout.getTabCount();
		for (int i = 0; i < tabCount; ++i) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				View view = adapter.createTabView(i);
				if (view != null) {
					tab.setCustomView(view);
					// A fresh custom view starts unselected, so the tab's selected state is copied
					// onto it.
					view.setSelected(tab.isSelected());
				}
			}
		}
	}

	protected void applyTabTint(TabLayout.Tab tab) {
		tintTab(tab, tab.isSelected());
	}

	protected void tintTab(TabLayout.Tab tab, boolean isSelected) {
		// Tint the tab icon, falling back to the icon of the custom tab view
		Drawable icon = tab.getIcon();
		if (icon == null) {
			View view = tab.getCustomView();
			if (view != null) {
				ImageView iconImg = (ImageView) view.findViewById(R.id.tab_icon);
				if (iconImg != null) {
					Drawable drawable = iconImg.getDrawable();
					icon = drawable;
				}
			}
		}
		if (icon != null) {
			// mutate() keeps the color filter on this icon instead of on every drawable sharing
			// its state. SRC_IN keeps the icon's shape and paints it white when selected and
			// white_overlay_9 otherwise.
			icon.mutate();
			icon.setColorFilter(
					androidx.core.content.ContextCompat.getColor(getContext(), isSelected ? R.color.white : R.color.white_overlay_9),
					PorterDuff.Mode.SRC_IN);
			Log.i("TAB_TINT", "Tint: " + tab.getPosition() + ", sel: " + isSelected);
		}
	}

	@Override
	public void onDismiss() {
		if (scrollController != null) {
			scrollController.refresh();
		}
	}

	@Override
	public boolean onBackPressed() {
		// If the main activity handles the press for the current child, it is consumed here;
		// otherwise the base class decides.
		if (isCurrentTabVisible()) {
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void applyTopMargin(int margin) {
		super.applyTopMargin(margin);

		TabFragment.TabPagerAdapter pagerAdapter = getPagerAdapter();
		int currentItemIndex = getCurrentItemIndex();
		Fragment fragment = pagerAdapter.getFragment(currentItemIndex);
		if (fragment instanceof AppFragment) {
			((AppFragment) fragment).applyTopMargin(margin);
		}
	}

	@Override
	public void refreshContent() {
		super.refreshContent();
		// Forced so that the page name is rebuilt even when the tab index has not changed.
		updateSelectedTab(true);
		TabFragment.TabPagerAdapter pagerAdapter = getPagerAdapter();
		int currentItemIndex = getCurrentItemIndex();
		Fragment fragment = pagerAdapter.getFragment(currentItemIndex);
		if (fragment instanceof AppFragment) {
			((AppFragment) fragment).refreshContent();
		}
	}

	@Override
	public boolean isBlocking() {
		if (viewPager == null) {
			return false;
		}
		// Reset on each call, so a current tab that is not a BlockingScreen, or is not
		// instantiated yet, counts as not blocking.
		refreshPending = false;
		Fragment fragment = pagerAdapter.getFragment(getCurrentItemIndex());
		if (fragment instanceof NotificationsController.BlockingScreen) {
			refreshPending = ((NotificationsController.BlockingScreen) fragment).isBlocking();
		}
		return refreshPending;
	}

	@Override
	protected void restoreFragmentName(Bundle bundle) {
		super.restoreFragmentName(bundle);
		// Pages return from the bundle before the tabs are rebuilt. If the views do not exist yet,
		// onViewCreated binds the tabs later.
		getPagerAdapter().restoreState(bundle);
		if (tabLayout != null && viewPager != null) {
			setupTabs();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		viewPager.removeOnPageChangeListener(pageChangeListener);
		pageChangeListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (viewPager != null) {
			// Skipped before the view exists, because getCurrentItemIndex reads viewPager.
			outState.putInt("tab_activity_tab", getCurrentItemIndex());
			getPagerAdapter().saveState(outState);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		rootLayout = (ViewGroup) view.findViewById(R.id.layout_root);
		tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		final TabPagerAdapter adapter = getPagerAdapter();
		viewPager.setAdapter(adapter);

		// Reselecting the current tab scrolls its page to the top; selecting or unselecting a tab
		// retints its icon.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				Fragment fragment = getCurrentFragment();
				if (fragment instanceof AppFragment) {
					((AppFragment) fragment).scrollToTop();
				}
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				tintTab(tab, true);
				onTabChanged(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				tintTab(tab, false);
			}
		});

		if (rootLayout != null) {
			// The FAB controller and the page-change listener are created only when the layout has
			// a layout_root view.
			scrollController = FabController.create(getRootView());

			// Detach the FAB while swiping and hand it to the current page once the pager is idle
			pageChangeListener = new ViewPager.OnPageChangeListener() {
				boolean pageSelected = false;
				boolean fabHandled = false;
				int scrollState = ViewPager.SCROLL_STATE_IDLE;

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					if (!fabHandled) {
						// The FAB is detached once per gesture, either when a page was already
						// selected or when the swipe is between 20% and 80% of a page. For
						// example, an offset of 0.5 clears the client and 0.1 does not.
						if (pageSelected || (positionOffset > 0.2f && positionOffset < 0.8f)) {
							scrollController.clearClient();
							fabHandled = true;
						}
					}
					Log.i("onPageScrolled",
							"c: " + pageSelected + ", r: " + fabHandled + ", position: " + position + ", positionOffset: " + positionOffset + ", positionOffsetPixels: " + positionOffsetPixels);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					scrollState = state;
					switch (state) {
						case ViewPager.SCROLL_STATE_IDLE:
							// Once the pager is idle, the FAB goes to the page that is now current
							// if it was detached or a page was selected, and both flags reset for
							// the next gesture.
							if (fabHandled || pageSelected) {
								scrollController.setClient(adapter.getFragment(getCurrentItemIndex()));
							}
							fabHandled = false;
							pageSelected = false;
							break;
						case ViewPager.SCROLL_STATE_DRAGGING:
							// A new drag starts a fresh gesture, so a selection left from a settle
							// that never reached idle is dropped. A FAB already detached stays
							// marked so idle hands it to the current page.
							pageSelected = false;
							break;
						case ViewPager.SCROLL_STATE_SETTLING: {
							break;
						}
					}

					Log.i("onPageScrollStateChange", "state: " + state);
				}

				@Override
				public void onPageSelected(int position) {
					pageSelected = true;
					// If the pager is already idle, the FAB is handed to the current page here
					// rather than waiting for a later idle state.
					if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
						scrollController.setClient(adapter.getFragment(getCurrentItemIndex()));
						fabHandled = false;
						pageSelected = false;
					}
					Log.i("onPageSelected", "position: " + position);
				}
			};
			viewPager.addOnPageChangeListener(pageChangeListener);
		}

		// Tabs are bound before tinting because tintTab looks for tab_icon inside the custom views
		// that bindTabs attaches.
		bindTabs(adapter);
		for (int i = 0; i < tabLayout.getTabCount(); ++i) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			applyTabTint(tab);
		}

		if (savedInstanceState == null) {
			int initialTab = getInitialTab();
			// Moving to a later tab goes through the tab listener, which calls onTabChanged. Tab 0
			// is already selected and fires no selection event, so onTabChanged is called
			// directly, as it is for a restored view.
			if (initialTab > 0) {
				viewPager.setCurrentItem(initialTab);
			} else {
				onTabChanged(0);
			}
		} else {
			onTabChanged(viewPager.getCurrentItem());
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public ViewGroup getRootView() {
		return rootLayout;
	}

	@Override
	public String getPageName() {
		// For example, a class named NewsTabletFragment becomes "News  " before
		// spaceBeforeCapitals runs.
		return StringUtils.spaceBeforeCapitals(getClass().getSimpleName().replace("Fragment", " ").replace("Tablet", " "));
	}

	@Override
	public int getNavigationMode() {
		int height = 0;
		// Adds the tab strip's height to the base value unless the strip is GONE; a strip not yet
		// laid out adds 0.
		if (tabLayout != null && tabLayout.getVisibility() != View.GONE) {
			height += tabLayout.getHeight();
		}
		return super.getNavigationMode() + height;
	}

	protected int getInitialTab() {
		return 0;
	}

	@Override
	protected void updateNavigationPage() {
	}

	public interface BadgeProvider {
		void setBadgeListener(TabBadgeListener listener);

		int getBadgeCount();
	}

	public interface TabBadgeListener {
		void onBadgeChanged(BadgeProvider badgeProvider, int badgeCount);
	}

	public static class TabPage {
		private Class pageClass;
		private String name;
		private int nameRes;
		private int iconRes;
		private Bundle args;

		private TabPage() {

		}

		public static <T extends Fragment> TabPage of(Class<T> clazz) {
			TabPage tab = new TabPage();
			tab.pageClass = clazz;
			return tab;
		}

		public static TabPage fromBundle(Bundle bundle, int index) {
			TabPage page = new TabPage();
			try {
				// Keys carry the page index, for example page_class_2 for the third page. A class
				// that cannot be found leaves pageClass null, and missing keys read as 0 or null.
				page.pageClass = Class.forName(bundle.getString("page_class_" + index));
			} catch (ClassNotFoundException e) {
			}
			page.iconRes = bundle.getInt("page_icon_res_" + index);
			page.nameRes = bundle.getInt("page_name_res_" + index);
			page.name = bundle.getString("page_name_" + index);
			page.args = bundle.getBundle("page_args_" + index);
			return page;
		}

		public TabPage withArgs(Bundle args) {
			// Merges into an existing bundle, overwriting keys that appear in both, rather than
			// replacing it.
			if (this.args != null) {
				this.args.putAll(args);
			} else {
				this.args = args;
			}
			return this;
		}

		public void saveTo(Bundle bundle, int i) {
			// A literal name wins over a string resource, and only one of the two is saved. Zero
			// icon and name resources are not written and read back as 0.
			if (name != null) {
				bundle.putString("page_name_" + i, name);
			} else if (nameRes > 0) {
				bundle.putInt("page_name_res_" + i, nameRes);
			}

			bundle.putString("page_class_" + i, pageClass.getName());

			if (args != null) {
				bundle.putBundle("page_args_" + i, args);
			}

			if (iconRes > 0) {
				bundle.putInt("page_icon_res_" + i, iconRes);
			}
		}

		public TabPage setArgs(Bundle args) {
			this.args = args;
			return this;
		}

		public TabPage setIconRes(int iconRes) {
			this.iconRes = iconRes;
			return this;
		}

		public TabPage setNameRes(int nameRes) {
			this.nameRes = nameRes;
			// Clears any literal name so that the resource is used. setName does not clear
			// nameRes, but the name still wins in getPageTitle and saveTo.
			this.name = null;
			return this;
		}

		public TabPage setName(String name) {
			this.name = name;
			return this;
		}
	}

	public class TabPagerAdapter extends FragmentPagerAdapter implements TabBadgeListener {
		protected Context context;
		/**
		 * Weak references, keyed by position, to the fragments and containers of instantiated
		 * pages; an entry reads null once its fragment is gone.
		 */
		protected SparseArray<WeakReference<Fragment>> fragmentRefs;
		protected SparseArray<WeakReference<ViewGroup>> containerRefs;
		protected List<TabPage> pages;

		private androidx.fragment.app.FragmentManager fragmentManager;
		/**
		 * Badge text views keyed by tab position, filled only for pages whose class implements
		 * BadgeProvider.
		 */
		private SparseArray<TextView> badgeViews = new SparseArray<>();

		public TabPagerAdapter(Context context, androidx.fragment.app.FragmentManager fm) {
			super(fm);
			this.context = context;
			pages = new ArrayList<>();
			fragmentRefs = new SparseArray<>();
			containerRefs = new SparseArray<>();
			fragmentManager = fm;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			TabPage tab = pages.get(position);
			if (tab.name != null) {
				return tab.name;
			} else if (tab.nameRes > 0) {
				return context.getString(tab.nameRes);
			}
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter reuses a fragment the manager already holds for this position
			// and calls getItem only when there is none. The references recorded here therefore
			// cover restored fragments too.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragmentRefs.put(position, new WeakReference<>(fragment));
			containerRefs.put(position, new WeakReference<>(container));

			TabFragment.this.onPageInstantiated(fragment, position);

			TextView badgeView = badgeViews.get(position);
			if (badgeView != null) {
				// A badge view exists only for BadgeProvider page classes, so the cast holds. The
				// adapter registers as the listener and shows the current count.
				BadgeProvider badgeProvider = (BadgeProvider) fragment;
				badgeProvider.setBadgeListener(this);
				updateBadge(badgeView, badgeProvider.getBadgeCount());
			}
			return fragment;
		}

		public TabPage getPage(int position) {
			if (position >= pages.size()) {
				return null;
			}
			return pages.get(position);
		}

		@Override
		public Fragment getItem(int position) {
			TabPage tab = pages.get(position);
			try {
				// Builds the page through its public no-argument constructor; any failure returns
				// null.
				Fragment fragment = (Fragment) tab.pageClass.newInstance();
				if (tab.args != null) {
					fragment.setArguments(tab.args);
				}
				return fragment;
			} catch (Exception e) {
				return null;
			}
		}

		public Fragment getFragment(int position) {
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			return ref != null ? ref.get() : null;
		}

		public View createTabView(int position) {
			TabPage tab = pages.get(position);
			View badgeTabView = null;

			// Picks a badge-only, badge-with-icon or icon-only layout. A page with neither returns
			// null and keeps TabLayout's default tab view.
			if (BadgeProvider.class.isAssignableFrom(tab.pageClass)) {
				badgeTabView = LayoutInflater.from(context).inflate(tab.iconRes == 0 ? R.layout.tab_with_badge : R.layout.tab_with_icon_and_badge,
						new FrameLayout(context), false);
				TextView badgeView = (TextView) badgeTabView.findViewById(R.id.tab_badge);
				badgeViews.put(position, badgeView);
				Fragment fragment = getFragment(position);
				updateBadge(badgeView, fragment instanceof BadgeProvider ? ((BadgeProvider) fragment).getBadgeCount() : 0);
			}

			if (tab.iconRes != 0) {
				if (badgeTabView == null) {
					badgeTabView = LayoutInflater.from(context).inflate(R.layout.tab_with_icon, new FrameLayout(context), false);
				}
				ImageView iconView = (ImageView) badgeTabView.findViewById(R.id.tab_icon);
				iconView.setImageResource(tab.iconRes);
			}

			return badgeTabView;
		}

		public <T extends Fragment> void addPageWithIconAndArgs(int nameRes, int iconRes, Class<T> pageClass, Bundle args) {
			TabPage tab = TabPage.of(pageClass);
			tab.setNameRes(nameRes);
			tab.setArgs(args);
			tab.setIconRes(iconRes);
			addPage(tab);
		}

		public <T extends Fragment> void addPageAt(int nameRes, Class<T> clazz) {
			addPageWithIconAndArgs(nameRes, 0, clazz, null);
		}

		public <T extends Fragment> void addPageAtWithArgs(int nameRes, Class<T> clazz, Bundle args) {
			addPageWithIconAndArgs(nameRes, 0, clazz, args);
		}

		public <T extends Fragment> void addNamedPage(String name, Class<T> clazz, Bundle args) {
			TabPage tab = TabPage.of(clazz);
			tab.setName(name);
			tab.setArgs(args);

			addPage(tab);
		}

		public void addPage(TabPage tab) {
			pages.add(tab);
			notifyDataSetChanged();
		}

		public void destroyFragment(int position) {
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			WeakReference<ViewGroup> container = containerRefs.get(position);

			if (ref == null) {
				return;
			}
			if (container == null) {
				return;
			}

			Fragment fragment = ref.get();
			ViewGroup cont = container.get();

			if (fragment == null) {
				return;
			}
			if (cont == null) {
				return;
			}

			// Detaching and reattaching in one transaction rebuilds the fragment's view while
			// keeping the same instance. commitNowAllowingStateLoss runs it at once, even after
			// state was saved.
			if (!fragment.isDetached()) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.detach(fragment);
				transaction.attach(fragment);
				transaction.commitNowAllowingStateLoss();
			}
		}

		public void restoreState(Bundle bundle) {
			int pageCount = bundle.getInt("adapter_page_count", 0);
			for (int i = 0; i < pageCount; ++i) {
				// Appends to the current page list without clearing it.
				pages.add(TabPage.fromBundle(bundle, i));
			}
			if (pageCount > 0) {
				notifyDataSetChanged();
			}
		}

		public void saveState(Bundle outState) {
			outState.putInt("adapter_page_count", pages.size());
			for (int i = 0; i < pages.size(); ++i) {
				pages.get(i).saveTo(outState, i);
			}
		}

		private void updateBadge(TextView badge, int badgeCount) {
			badge.setVisibility(badgeCount > 0 ? View.VISIBLE : View.INVISIBLE);
			// Counts above 99 show "99+", so 150 shows "99+" and 5 shows "5". Zero or less makes
			// the badge invisible while keeping its space.
			if (badgeCount > 99) {
				badge.setText("99+");
			} else {
				badge.setText(Integer.toString(badgeCount));
			}
		}

		@Override
		public void onBadgeChanged(BadgeProvider badgeProvider, int badgeCount) {
			for (int i = 0; i < fragmentRefs.size(); ++i) {
				// Finds the position whose fragment sent the change by comparing references, then
				// updates that tab's badge if it has one.
				if (fragmentRefs.valueAt(i).get() == badgeProvider) {
					TextView badge = badgeViews.get(fragmentRefs.keyAt(i));
					if (badge != null) {
						updateBadge(badge, badgeCount);
					}
				}
			}
		}
	}
}
