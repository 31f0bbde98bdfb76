/*
 * Base activity that the app's screens share. It clears stale session caches and captures the
 * theme on create, sets up crash and analytics reporting, and attaches a notification host while
 * the window is attached and the activity resumed. Runtime permission requests store a callback
 * under a fixed request code, and onRequestPermissionsResult later looks it up and removes it.
 * Navigation takes a class: fragment classes are wrapped into GenericActivity, activity classes
 * are launched directly, and repeat taps within a second are dropped. Back handling, a static "go
 * back until one of these activities" list and a one-time back-button showcase are shared across
 * every instance through static fields.
 */
package com.ralritec.app.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.auth.RegisterFragment;
import com.ralritec.app.ui.common.GenericActivity;
import com.ralritec.app.ui.common.dialog.AppDialog;
import com.ralritec.app.ui.common.dialog.PopupDialog;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.widgets.EventReporter;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.app.ui.common.widgets.ToolbarStyler;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.theme.ConfigurationHelper;
import com.ralritec.core.models.Popup;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract
class ForumHost
	extends AppCompatActivity
	implements PopupDialog.PopupListener {

	/**
	 * granted reports whether the permission is now held. showRationale can only be true when it
	 * was denied and the system says an explanation should be shown.
	 */
	public
	interface PermissionCallback {
		void onResult (
				boolean granted,
				boolean showRationale);
	}

	/**
	 * Static, so it is shared by every host in the process. It stays set while back presses unwind
	 * the stack and is cleared once redirectIfBlocked runs on a host whose class matches one of
	 * the entries.
	 */
	private static
	Class<?>[] allowedActivities;

	/**
	 * True between onAttachedToWindow and onDetachedFromWindow. onResume reads it so that
	 * notifications are only reattached once a window exists.
	 */
	private boolean attached;
	private boolean resumed;
	/**
	 * True only for the duration of goBackInternally. It makes onBackPressed skip fragment-level
	 * handling for back presses the code itself generates.
	 */
	private boolean handlingBackPress;

	/**
	 * Together with lastNavigatedClass, this debounces navigation. A second request for the same
	 * class within 1000 ms of this time is dropped.
	 */
	private long lastNavigationTime;

	private
	Class<?> lastNavigatedClass;

	/**
	 * Holds one pending callback per request code. A second request with the same code before the
	 * result arrives replaces the earlier callback.
	 */
	private
	SparseArray<PermissionCallback>
		pendingPermissionCallbacks =
			new SparseArray<> ();

	/**
	 * Theme snapshot captured in onCreate. hasThemeChanged compares against it, and
	 * onConfigurationChanged reapplies its style resource.
	 */
	private
	ThemeUtils.ThemeSnapshot
	permissionState;

	private
	FirebaseAnalytics analytics;

	private
	EventReporter notifier;

	/**
	 * Static, so the showcase appears at most once per process, whichever activity shows it.
	 */
	private static
	boolean showcaseShown;

	/**
	 * Positions recorded by recordBackTarget and consumed by popBackstackFull. Duplicates are
	 * allowed.
	 */
	private
	List<BackTarget> backTargets =
			new ArrayList<> ();

	/**
	 * -1 matches no orientation constant, so the first onConfigurationChanged always counts as an
	 * orientation change.
	 */
	private
	int lastOrientation = -1;

	/**
	 * Nesting depth of beginInputFocus/endInputFocus calls. Callers must pair them, or the soft
	 * input mode stays on resize.
	 */
	private int inputFocusDepth;

	// lifecycle stuff

	@Override
	protected
	void onCreate (
			Bundle savedInstanceState) {

		// Session caches are cleared only when there is no session and the session is also not
		// complete.
		if (! getApp ().hasSession ()) {
			if (! getApp ().isSessionComplete ()) {
				getApp ().clearSessionCaches ();
			}
		}

		// capture theme

		permissionState =
				ThemeUtils.captureTheme (
						(BaseActivity) this);

		// setup event reporter

		notifier =
				new EventReporter (
						getApp ().getWebService (),
						this);

		// The theme snapshot and event reporter above are built before super.onCreate. The casts
		// to BaseActivity here and below throw ClassCastException for any subclass that is not a
		// BaseActivity.
		super.onCreate (
				savedInstanceState);

		// setup app and crashlytics

		getApp ().setCurrentActivity (
			(BaseActivity) this);

		// Crash reporting is explicitly enabled and handed to Fabric together with this activity's
		// context.
		CrashlyticsCore core =
				new CrashlyticsCore.Builder ()
						.disabled (false)
						.build ();

		io.fabric.sdk.android.Fabric.with (
			this,
			new Crashlytics.Builder ()
				.core (core)
				.build ());

		// Paired with decrementActiveOperations in onDestroy, so the count tracks activities
		// created but not yet destroyed. showBackShowcase reads it right after, already including
		// this activity.
		getApp ().incrementActiveOperations ();

		showBackShowcase ();

		// analytics is assigned last, so trackScreen must not be called before onCreate completes.
		this.analytics =
				FirebaseAnalytics.getInstance (
						this);

	}

	@Override
	protected
	void onPostCreate (
			Bundle savedInstanceState) {

		super.onPostCreate (
				savedInstanceState);

		// add long click to back button

		try {

			// If the layout has no view with this id, the reflective calls below throw and the
			// catch at the end quietly skips the long-click setup.
			Toolbar toolbar =
					(Toolbar)
					findViewById (
							R.id.toolbar);

			// The nav button view is read from a private field by name. If the field is absent
			// under that name, the exception is swallowed and the back button gets no long-press
			// behaviour.
			Field navButtonViewField =
					toolbar.getClass ().getDeclaredField (
							"mNavButtonView");

			boolean wasAccessibleBefore =
					navButtonViewField.isAccessible ();

			if (! wasAccessibleBefore) {

				navButtonViewField.setAccessible (
						true);

			}

			View navButtonView =
					(View)
					navButtonViewField.get (
							toolbar);

			// The field's original accessibility is restored once the view has been read.
			if (! wasAccessibleBefore) {

				navButtonViewField.setAccessible (
						false);

			}

			navButtonView.setOnLongClickListener (
					new View.OnLongClickListener () {

				@Override
				public boolean onLongClick (
						View v) {

					// A long press on the toolbar back button unwinds activities until one
					// assignable to HomeActivity is on top.
					setAllowedActivities (
							HomeActivity.class);

					return true;

				}

			});

		} catch (Exception exception) {
		}

	}

	// util stuff

	public
	void beginInputFocus () {

		// set adjust resize if this is the first

		if (inputFocusDepth++ == 0) {

			// Only the outermost call switches the mode. For example, begin, begin, end leaves the
			// depth at 1 and the window still on resize.
			getWindow ().setSoftInputMode (
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		}

	}

	public
	void endInputFocus () {

		// set adjust pan if this is the last

		if (-- inputFocusDepth == 0) {

			// Pan is restored only when the depth returns to 0.
			getWindow ().setSoftInputMode (
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		}

	}

	public
	void trackScreen (
			String pageName) {

		// Reports the screen name to Firebase Analytics against this activity, with no screen
		// class override.
		analytics.setCurrentScreen (
				this,
				pageName,
				null);

	}

	public
	void logEvent (
			String eventName,
			String hitType,
			int id) {

		// Forwards to the EventReporter built in onCreate, which was given the app's web service.
		notifier
			.sendWithIntParam (
				eventName,
				hitType,
				id);

	}

	public
	void logAction (
			String actionType) {

		notifier.sendPageImpression (actionType);

	}

	public
	boolean hasPermission (
			String permission) {

		// Below API 23, permissions are granted at install time, so this always returns true
		// there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission (permission)
					== PackageManager.PERMISSION_GRANTED;

	}

	@Override
	public
	void onRequestPermissionsResult (
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		super.onRequestPermissionsResult (
				requestCode,
				permissions,
				grantResults);

		// combined camera and microphone request

		if (requestCode == 411) {

			// Request code 411 covers two permissions at once. Each sub-code is looked up in the
			// same result arrays, so the callbacks stored under 316 and 317 each receive their own
			// result.
			onPermissionResult (
					316,
					permissions,
					grantResults);

			onPermissionResult (
					317,
					permissions,
					grantResults);

		} else {

			onPermissionResult (
					requestCode,
					permissions,
					grantResults);

		}

	}

	private
	void onPermissionResult (int requestCode,
			String[] permissions,
			int[] grantResults) {

		// determine permission string

		String permissionStr;

		// Maps a request code back to the permission it asked for. Codes not listed here are
		// ignored, and no callback fires.
		switch (requestCode) {

		case 316:
			permissionStr = "android.permission.CAMERA";
			break;

		case 317:
			permissionStr = "android.permission.RECORD_AUDIO";
			break;

		case 315:
			permissionStr = "android.permission.READ_CONTACTS";
			break;

		case 311:
			permissionStr = "android.permission.ACCESS_COARSE_LOCATION";
			break;

		case 312:
			permissionStr = "android.permission.WRITE_EXTERNAL_STORAGE";
			break;

		case 314:
			permissionStr = "android.permission.READ_EXTERNAL_STORAGE";
			break;

		default:
			return;

		}

		// check for permission matching request code

		for (int i = 0; i < permissions.length; i++) {

			// check permission string

			if (! permissions[i].equals (permissionStr))
				continue;

			// call the callback

			PermissionCallback callback =
					pendingPermissionCallbacks.get (
						requestCode);

			// The callback is removed before it is invoked, so a callback that requests again
			// registers a fresh entry. Only the first matching index in permissions is used,
			// because the loop breaks after it.
			if (callback != null) {

				pendingPermissionCallbacks.remove (
						requestCode);

				boolean granted =
						grantResults[i]
							== PackageManager.PERMISSION_GRANTED;

				// shouldShowRequestPermissionRationale is consulted only on denial. A grant always
				// reports showRationale as false.
				boolean showRationale =
						! granted
							&& androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale (
									this,
									permissionStr);

				callback.onResult (
						granted,
						showRationale);

			}

			// we've found the permission

			break;

		}

	}

	/**
	 * Returns false when the system dialog was launched and the callback stored under 311; the
	 * result then arrives through onPermissionResult. Returns true when already granted or below
	 * API 23; the callback, if non-null, then runs synchronously with (true, false). The four
	 * request methods below follow the same flow with their own codes.
	 */
	public
	boolean requestLocationPermission (
			PermissionCallback
				callback) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission (
						"android.permission.ACCESS_COARSE_LOCATION")
					!= PackageManager.PERMISSION_GRANTED) {

			// register callback

			pendingPermissionCallbacks.put (
					311,
					callback);

			// request permission

			this.requestPermissions (
					new String [] {
						"android.permission.ACCESS_COARSE_LOCATION" },
					311);

			// permission has been requested

			return false;

		} else {

			// report success immediately

			if (callback != null) {

				callback.onResult (
						true,
						false);

			}

			return true;

		}

	}

	/**
	 * Same flow as requestLocationPermission, using request code 314.
	 */
	public
	boolean requestReadStoragePermission (
			PermissionCallback
				callback) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission (
						"android.permission.READ_EXTERNAL_STORAGE")
					!= PackageManager.PERMISSION_GRANTED) {

			// register callback

			pendingPermissionCallbacks.put (
					314,
					callback);

			// request permission

			this.requestPermissions (
					new String [] {
						"android.permission.READ_EXTERNAL_STORAGE" },
					314);

			// permission has been requested

			return false;

		} else {

			// report success immediately

			if (callback != null) {

				callback.onResult (
						true,
						false);

			}

			return true;

		}

	}

	/**
	 * Same flow, using code 316. Code 411 results are also routed here by
	 * onRequestPermissionsResult.
	 */
	public
	boolean requestCameraPermission (
			PermissionCallback
				callback) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission (
						"android.permission.CAMERA")
					!= PackageManager.PERMISSION_GRANTED) {

			// register callback

			pendingPermissionCallbacks.put (
					316,
					callback);

			// request permission

			this.requestPermissions (
					new String [] {
						"android.permission.CAMERA" },
					316);

			// permission has been requested

			return false;

		} else {

			// report success immediately

			if (callback != null) {

				callback.onResult (
						true,
						false);

			}

			return true;

		}

	}

	/**
	 * Same flow, using request code 315.
	 */
	public
	boolean requestContactsPermission (
			PermissionCallback
				callback) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission (
						"android.permission.READ_CONTACTS")
					!= PackageManager.PERMISSION_GRANTED) {

			// register callback

			pendingPermissionCallbacks.put (
					315,
					callback);

			// request permission

			this.requestPermissions (
					new String [] {
						"android.permission.READ_CONTACTS" },
					315);

			// permission has been requested

			return false;

		} else {

			// report success immediately

			if (callback != null) {

				callback.onResult (
						true,
						false);

			}

			return true;

		}

	}

	/**
	 * Same flow, using request code 312.
	 */
	public
	boolean requestStoragePermission (
			PermissionCallback
				callback) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission (
						"android.permission.WRITE_EXTERNAL_STORAGE")
					!= PackageManager.PERMISSION_GRANTED) {

			// register callback

			pendingPermissionCallbacks.put (
					312,
					callback);

			// request permission

			this.requestPermissions (
					new String [] {
						"android.permission.WRITE_EXTERNAL_STORAGE" },
					312);

			// permission has been requested

			return false;

		} else {

			// report success immediately

			if (callback != null) {

				callback.onResult (
						true,
						false);

			}

			return true;

		}

	}

	@Override
	protected
	void onResume () {

		super.onResume ();

		resumed = true;

		// The current activity is reset on each resume, so after returning to this screen the app
		// points at it again.
		getApp ().setCurrentActivity (
				(BaseActivity) this);

		getApp ().initLocationIfNeeded ();

		Log.i ("ATTACHDETACH", "resumed: " + this.toString ());

		// Notifications resume after any block, then attach if a window already exists. The first
		// attachment otherwise happens in onAttachedToWindow, and then the list is refreshed.
		getApp ().getNotifications ().resumeAfterBlock ();

		if (attached) {

			getApp ().getNotifications ().attach (
					this);

		}

		getApp ().getNotifications ().refresh ();

		// Uploads pending analytics on every resume. onPause cancels any scheduled upload, so
		// uploads are tied to the foreground activity.
		getApp ().getAnalyticsTracker ().uploadNow ();

	}

	@Override
	protected
	void onPause () {

		super.onPause ();

		resumed = false;

		// Notifications detach on pause, even though the window stays attached. onResume
		// reattaches them.
		getApp ().getNotifications ().detach ();

		getApp ().getAnalyticsTracker ().cancelScheduledUpload ();

		Log.i ("ATTACHDETACH", "paused: " + this.toString ());

	}

	protected
	void onBackStackRemoved () {

	}

	/**
	 * Returns true when a back press was issued because this host is not one of the allowed
	 * activities. A match clears the static list, which ends the chain of redirects.
	 */
	protected
	boolean redirectIfBlocked () {

		if (allowedActivities != null) {
			if (isRedirectAllowed ()) {

				goBackInternally ();

				return true;

			} else {

				allowedActivities = null;

				return false;

			}

		}

		return false;

	}

	/**
	 * Opens an activity, or a fragment inside the generic activity.
	 */
	public
	void openActivity (
			Class<?> activityClass) {

		// Plain launch: no extras, no new task, no result requested.
		navigate (
				activityClass,
				null,
				false,
				null,
				null);

	}

	public
	void openActivityWithArgs (
			Class<?> activityClass,
			Bundle arguments) {

		navigate (
				activityClass,
				arguments,
				false,
				null,
				null);

	}

	public
	void navigateTo (
			Destination destination) {

		// Profile destinations are gated behind login. "UserProfile" travels with the signup popup
		// as its impression and reaches the register screen if the user chooses to sign up.
		if (destination instanceof ProfileDestination) {

			runOrPromptSignup (
					"UserProfile",
					() -> dispatchNavigation (
							destination
								.getFragmentClass (),
							destination
								.getArgs (),
							destination
								.makeOptions (this),
							destination
								.getFlags (),
							false,
							null,
							null));

		} else {

			dispatchNavigation (
					destination
						.getFragmentClass (),
					destination
						.getArgs (),
					destination
						.makeOptions (this),
					destination
						.getFlags (),
					false,
					null,
					null);

		}

	}

	private
	void navigate (
			Class<?> target,
			Bundle extras,
			boolean newTask,
			Fragment fragment,
			Integer resultCode) {

		// Shared entry for the open* methods. It supplies no transition options and no extra
		// intent flags (0).
		dispatchNavigation (
				target,
				extras,
				null,
				0,
				newTask,
				fragment,
				resultCode);

	}

	private
	void dispatchNavigation (
			Class<?> clazz,
			Bundle arguments,
			Bundle options,
			int flags,
			boolean createTask,
			Fragment fragment,
			Integer requestCode) {

		// Fragment classes go through GenericActivity and activity classes are started directly.
		// Any other class throws IllegalArgumentException.
		if (Fragment.class.isAssignableFrom (
				clazz)) {

			openInGenericActivity (
					clazz,
					arguments,
					options,
					flags,
					createTask,
					fragment,
					requestCode);

		} else if (Activity.class.isAssignableFrom (
				clazz)) {

			startActivityWithIntent (
					clazz,
					arguments,
					options,
					flags,
					createTask,
					fragment,
					requestCode);

		} else {

			throw new IllegalArgumentException ();

		}

	}

	/**
	 * The class checked against the allowed activities
	 */
	protected
	Class<?> getCurrentClass () {

		return getClass ();

	}

	protected
	boolean isDuplicateNavigation (
			Class<?> clazz) {

		// For example, opening X at t=1000 and again at t=1500 is a duplicate because 1000 + 1000
		// > 1500. A dropped call does not update the time, so X at t=2100 goes through.
		if (lastNavigationTime + 1000 > System.currentTimeMillis ()) {

			if (lastNavigatedClass == clazz)
				return true;

		}

		lastNavigatedClass =
				clazz;

		lastNavigationTime =
				System.currentTimeMillis ();

		return false;

	}

	/**
	 * Whether the current class is none of the allowed activities
	 */
	protected
	boolean isRedirectAllowed () {

		// Because isAssignableFrom is used, an allowed entry equal to the current class or a
		// subclass of it stops the redirect. A null current class always redirects.
		Class<?> currentClass =
				getCurrentClass ();

		if (currentClass != null) {

			for (Class<?> clazz
					: allowedActivities) {

				if (currentClass.isAssignableFrom (
						clazz)) {

					return false;

				}

			}

		}

		return true;

	}

	private
	void startActivityWithIntent (
			Class<?> clazz,
			Bundle arguments,
			Bundle options,
			int flags,
			boolean createTask,
			Fragment fragment,
			Integer requestCode) {

		// Dropped duplicates return before onBeforeNavigate, so the hook runs only for launches
		// that happen.
		if (isDuplicateNavigation (
				clazz))
			return;

		// activity specific onbeforenavigate hooks

		onBeforeNavigate ();

		// create intent

		Intent intent =
				new Intent (
						this,
						clazz);

		// pass extra arguments

		if (arguments != null) {

			intent.putExtras (
					arguments);

		}

		// Caller flags are added first. Adding 0 leaves the intent unchanged.
		intent.addFlags (
				flags);

		// force new task

		if (createTask) {

			// The launched activity becomes the root of a fresh task, and the existing task's
			// activities are finished.
			intent.addFlags (
					Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		}

		// launch with or without result

		if (requestCode != null) {

			// When a fragment is given, the result is delivered to that fragment. Otherwise it
			// comes back to this activity, with transition options applied through ActivityCompat
			// when present.
			if (fragment != null) {

				startActivityFromFragment (
						fragment,
						intent,
						requestCode,
						options);

			} else if (options != null) {

				androidx.core.app.ActivityCompat.startActivityForResult (
						this,
						intent,
						requestCode,
						options);

			} else {

				startActivityForResult (
						intent,
						requestCode);

			}

		} else {

			if (options != null) {

				androidx.core.content.ContextCompat.startActivity (
						this,
						intent,
						options);

			} else {

				startActivity (
						intent);

			}

		}

	}

	/**
	 * Hook called just before an intent is built. The base does nothing.
	 */
	protected
	void onBeforeNavigate () {

	}

	/**
	 * Replaces the whole task with the target.
	 */
	public
	void openActivityClearTask (
			Class<?> activityClass) {

		navigate (
				activityClass,
				null,
				true,
				null,
				null);

	}

	public
	void openActivityClearTaskWithArgs (
			Class<?> activityClass,
			Bundle arguments) {

		navigate (
				activityClass,
				arguments,
				true,
				null,
				null);

	}

	public
	void openActivityForResult (
			Class<?> target,
			Bundle extras,
			Fragment fragment,
			Integer resultCode) {

		navigate (
				target,
				extras,
				false,
				fragment,
				resultCode);

	}

	protected
	void openInGenericActivity (
			Class<?> fragmentClass,
			Bundle args,
			Bundle options,
			int flags,
			boolean createTask,
			Fragment fragment,
			Integer requestCode) {

		if (isDuplicateNavigation (
				fragmentClass))
			return;

		// GenericActivity is launched with the fragment class name under "fragment" and its
		// arguments nested under "args".
		Bundle bundle =
				new Bundle ();

		bundle.putString (
				"fragment",
				fragmentClass.getName ());

		bundle.putBundle (
				"args",
				args);

		startActivityWithIntent (
				GenericActivity.class,
				bundle,
				options,
				flags,
				createTask,
				fragment,
				requestCode);

		// startActivityWithIntent has just recorded GenericActivity as the last class. Putting the
		// fragment class back lets a quick repeat of the same fragment be caught as a duplicate,
		// while a different fragment still opens.
		lastNavigatedClass =
				fragmentClass;

	}

	public
	void openFragmentForResult (
			Class<?> fragmentClass,
			Fragment fragment,
			Integer resultCode) {

		navigate (
			fragmentClass,
			null,
			false,
			fragment,
			resultCode);

	}

	public
	void openHome (
			int tabIndex) {

		openHomePage (
		    tabIndex,
		    null);

	}

	public
	void openRegister (
			String impression) {

		// The register screen is opened with "unauthenticated" set to true and the impression
		// under "impression_key".
		app.bundle.BundleBuilder bundleBuilder =
				new app.bundle.BundleBuilder ();

		bundleBuilder.putBoolean (
				"unauthenticated",
				true);

		bundleBuilder.putString (
				"impression_key",
				impression);

		openActivityWithArgs (
		    RegisterFragment.class,
		    bundleBuilder.getBundle ());

	}

	public
	void openHomePage (
			int tabIndex,
			Bundle args) {

		// Progress tracking is cleared before jumping home, which bypasses the navigation
		// debounce.
		getApp ().getProgressTracker ().clear ();

		// redirect

		Intent intent =
				new Intent (
						this,
						HomeActivity.class);

		// A negative tabIndex omits the "page" extra. Extras from args are added afterwards, so a
		// "page" key in args overrides it.
		if (tabIndex >= 0) {

			intent.putExtra (
					"page",
					tabIndex);

		}

		if (args != null) {

			intent.putExtras (
					args);

		}

		// HomeActivity becomes the only activity in a new task.
		intent.addFlags (
				Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity (
				intent);

	}

	@Override
	public
	void onPositiveAction (
			String impression) {

		// The signup popup's positive button logs the action, then opens registration with the
		// popup's impression.
		getApp ().getAnalyticsTracker ().trackAction (
				"SignupPromptPopup_signup");

		openRegister (
				impression);

	}

	@Override
	public
	void onNegativeAction () {

		getApp ().getAnalyticsTracker ().trackAction (
				"SignupPromptPopup_maybelater");

	}

	// modal stuff

	/**
	Runs the operation if the user is logged in, otherwise prompts to sign up.
	*/
	public
	void runWhenUnlocked (
			Runnable runnable) {

		// No impression is attached when the popup is shown from here.
		runOrPromptSignup (
				null,
				runnable);

	}

	// utils

	protected
	boolean isAppUnlocked () {

		return getApp ().isUserLoggedIn ();

	}

	public
	void runOrPromptSignup (
			String impression,
			Runnable runnable) {

		// When logged out, the runnable is dropped. Only the popup is shown, and the runnable is
		// not run after a later signup.
		boolean locked =
				! getApp ().isUserLoggedIn ();

		if (locked) {

			showSignupPopup (
					impression);

		} else {

			runnable.run ();

		}

	}

	public
	void showLockedToast () {

		showLockedMessage (null);

	}

	public
	void showLockedMessage (
			String message) {

		// A null message falls back to the default locked text.
		message =
				message != null
					? message
					: getString (
						R.string.gradual_app_discovery_locked_text);

		Toast.makeText (
				this,
				message,
				Toast.LENGTH_SHORT).show ();

	}

	/**
	 * showIfNotShowing keeps repeated prompts from stacking several popups. The button outcomes
	 * arrive through onPositiveAction and onNegativeAction.
	 */
	protected
	void showSignupPopup (
			String impression) {

		// prepare popup

		Popup popup =
				new Popup (
					getString (R.string.sign_up_popup_title),
					getString (R.string.sign_up_popup_message),
					getString (R.string.action_register));

		popup.setNegativeLabel (
			getString (
				R.string.sign_up_negative_button_text));

		popup.setImageRes (
			R.drawable.icon_signup);

		// show popup

		PopupDialog.newInstanceWithImpression (
				popup,
				impression)

			.showIfNotShowing (
				getSupportFragmentManager ());

	}

	public
	void goBackInternally () {

		// onBackPressed runs synchronously, so the flag covers exactly this one call and is
		// cleared afterwards.
		handlingBackPress = true;

		onBackPressed ();

		handlingBackPress = false;

	}

	public
	void setToolbarVisible (
			boolean visible) {

		// Depends on a subclass overriding getToolbar, because the base returns null.
		getToolbar ().setVisibility (
				visible
					? View.VISIBLE
					: View.GONE);

	}

	public
	boolean hasThemeChanged () {

		// Compares the current theme against the snapshot from onCreate. ThemeUtils decides
		// whether to recreate the activity.
		return ThemeUtils.recreateIfChanged (
				(BaseActivity) this,
				permissionState);

	}

	public
	boolean handleFragmentBack (
			Fragment fragment) {

		// Returns true when the back press has been handled or deferred. A transparent fragment
		// defers it: a callback is installed that issues an internal back once the fragment
		// reports itself visible. That internal back skips fragment handling, so it does not loop
		// back here.
		if (fragment instanceof AppFragment) {

			AppFragment appFragment =
					(AppFragment) fragment;

			if (appFragment.onBackPressed ())
				return true;

			if (appFragment.isTransparent ()) {

				appFragment.setVisibilityCallback (
					(visible) -> {

						if (visible) {

							goBackInternally ();

						}

					});

				return true;

			}

		}

		return false;

	}

	protected
	boolean consumeBackPress () {

		return false;

	}

	/**
	 * Order: a blocking notification swallows back first, then the top fragment in R.id.container,
	 * then the consumeBackPress hook, and only then the default behaviour.
	 */
	@Override
	public
	void onBackPressed () {

		// if back is blocked then we ignore

		if (getApp ().getNotifications ().isBlockingBack ())
			return;

		// propogate back event

		if (! handlingBackPress) {

			Fragment topFragment =
				getSupportFragmentManager ().findFragmentById (
					R.id.container);

			if (handleFragmentBack (
					topFragment))
				return;

		}

		// consume back if necessary

		if (consumeBackPress ())
			return;

		super.onBackPressed ();

	}

	@Override
	public
	void onWindowFocusChanged (
			boolean hasFocus) {

		super.onWindowFocusChanged (
				hasFocus);

		// Gaining focus while not marked resumed sets resumed too, so isHostResumed reports true.
		if (! resumed && hasFocus) {

			resumed = true;

		}

	}

	public
	void onDialogShown (
			AppDialog appDialog) {

	}

	@Override
	protected
	void onRestart () {

		super.onRestart ();

		// ensure back stack and app in sync

		getApp ().setCurrentActivity (
				(BaseActivity) this);

		// When the app's back stack still listed this class, the entry is removed and subclasses
		// are told through onBackStackRemoved.
		if (getApp ().removeFromBackStack (
				this.getClass ()))  {

			onBackStackRemoved ();

		}

	}

	@Override
	public
	void onAttachedToWindow () {

		super.onAttachedToWindow ();

		Log.i ("ATTACHDETACH", "Attached: " + this.toString ());

		attached = true;

		// Notifications attach as soon as the window exists, whether or not the activity is
		// resumed yet.
		getApp ().getNotifications ().attach (
				this);

	}

	@Override
	public
	void onDetachedFromWindow () {

		Log.i ("ATTACHDETACH", "Detached: " + this.toString ());

		// Notifications detach before super so they release the window while it is still valid.
		getApp ().getNotifications ().detach ();

		super.onDetachedFromWindow ();

		attached = false;

	}

	@Override
	protected
	void onDestroy () {

		// Detaching again on destroy covers paths where no pause or detach happened. The
		// active-operation count is decremented last, after super.onDestroy.
		getApp ().getNotifications ().detach ();

		super.onDestroy ();

		getApp ().decrementActiveOperations ();

	}

	@Override
	public
	boolean onOptionsItemSelected (
			MenuItem item) {

		switch (item.getItemId ()) {

		case android.R.id.home:
			// The toolbar up button hides the keyboard, then goes through the same back handling
			// as the system back key.
			getApp ().hideKeyboard ();
			onBackPressed ();
			return true;

		}

		return super.onOptionsItemSelected (
				item);

	}

	public
	int getMenuRes () {

		return 0;

	}

	public
	Toolbar getToolbar () {

		// Base hosts have no toolbar. Callers such as showBackShowcase and applyToolbarLayout
		// check for null.
		return null;

	}

	/**
	 * Goes back until one of the given activities is reached.
	 */
	public
	void setAllowedActivities (
			Class<?>... activities) {

		// Null or empty input is ignored and leaves any existing list in place. Otherwise the
		// redirect check runs immediately on this host.
		if (activities != null
				&& activities.length > 0) {

			allowedActivities =
					activities;

			redirectIfBlocked ();

		}

	}

	/**
	 * The showcase appears only when more than 5 activities are alive and the stored count is at
	 * most 2 (count ≤ 3 after the +1). For example, a stored 2 gives count 3 and can show, while a
	 * stored 3 gives 4 and returns. It also needs the host to be resumed and the active count
	 * unchanged after 500 ms, plus a visible toolbar. Any exception while showing is swallowed.
	 */
	private
	void showBackShowcase () {

		// if shown once already then return

		if (showcaseShown)
			return;

		// increment showcase count

		int count =
				getApp ().getPreferences ()
					.getInt (
						"full_back_target_clicked_count",
						0) + 1;

		int activeCount =
				getApp ().getActiveOperationCount ();

		// check operations count and showcase count

		if (               activeCount <= 5
				|| count > 3) {

			return;

		}

		// delay, then check the operations count again

		new Handler ().postDelayed (
				() -> {

			// If another activity was created or destroyed during the delay, or this one left the
			// foreground, nothing is shown.
			if (! isHostResumed ()
					|| activeCount
						!= getApp ().getActiveOperationCount ()) {

				return;

			}

			// if no toolbar or not visible then return

			Toolbar toolbar =
					getToolbar ();

			if (toolbar == null
					|| toolbar.getVisibility () != View.VISIBLE) {

				return;

			}

			// show showcase

			try {

				TapTarget showcaseView =
						TapTarget.forToolbarNavigationIcon (
								toolbar,
								getString (R.string.full_back_showcase_title),
								getString (R.string.full_back_showcase_message));

				// The outer circle uses the accent colour in dark mode and the primary colour
				// otherwise.
				showcaseView.outerCircleColorInt (
						ColorUtils.resolveThemeColor (
								ForumHost.this,
								isDarkMode ()
									? R.attr.colorAccent
									: R.attr.colorPrimary));

				showcaseView.drawShadow (true);

				TapTargetView.showFor (
						this,
						showcaseView,
						new HomeRedirectListener (this));

				// The static flag and the stored count are updated only after showFor returns, so
				// a failed attempt can be retried.
				showcaseShown =
						true;

				getApp ().getPreferences ()
					.setInt (
						"full_back_target_clicked_count",
						count);

			} catch (Exception e) {
			}

		}, 500L);

	}

	public
	boolean isDarkMode () {

		Configuration conf =
				getResources ().getConfiguration ();

		// True only when the night bits of uiMode say night mode is on.
		return (conf.uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;

	}

	protected
	void applyToolbarLayout (
			int orientation) {

		// The base restyles the toolbar whatever the orientation value is.
		Toolbar toolbar =
				getToolbar ();

		if (toolbar != null) {

			ToolbarStyler.applyToolbarStyle (
					toolbar);

		}

	}

	@Override
	public
	void onConfigurationChanged (
			Configuration _newConfiguration) {

		// The incoming configuration is copied, so the night mode and language overrides from
		// settings are applied to the copy only.
		super.onConfigurationChanged (
				_newConfiguration);

		// apply night mode

		Configuration newConfiguration =
				new Configuration (
						_newConfiguration);

		ThemeUtils.overrideUiMode (
				this,
				newConfiguration,
				getApp ().getSettings ().getNightMode ());

		ConfigurationHelper.applyLanguage (
				newConfiguration,
				getApp ().getSettings ().getLanguage ());

		DisplayMetrics displayMetrics =
				new DisplayMetrics ();

		getWindowManager ().getDefaultDisplay ().getMetrics (
			displayMetrics);

		// The overridden configuration is pushed into this activity's resources with the current
		// display metrics.
		getResources ().updateConfiguration (
			newConfiguration,
			displayMetrics);

		// apply theme changes

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// On API 23 and up, the captured style resource is re-applied to the theme so colours
			// follow the overridden night mode.
			onApplyThemeResource (
					getTheme (),
					permissionState.getStyleRes (),
					false);

		}

		// handle orientation change

		if (lastOrientation != _newConfiguration.orientation) {

			lastOrientation =
					_newConfiguration.orientation;

			// Values other than landscape or portrait are recorded but do not restyle the toolbar.
			if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE
					|| lastOrientation == Configuration.ORIENTATION_PORTRAIT) {

				applyToolbarLayout (
						_newConfiguration.orientation);

			}

		}

	}

	@Override
	protected void attachBaseContext (Context newBase) {

		// The base context is wrapped with the language from settings before the activity is
		// attached, so resources resolve in that language from the start.
		super.attachBaseContext (
				ConfigurationHelper.wrapWithLanguage (
						newBase,
						getApp ().getSettings ().getLanguage ()));

	}

	// accessors

	public
	App getApp () {

		return App.getInstance ();

	}

	public
	boolean isHostResumed () {

		return resumed;

	}

	public
	int getNavIconRes (
			int position) {

		return 0;

	}

	/**
	 * Value type keyed by tab index and stack depth. equals and hashCode let List.contains and
	 * remove match equal positions.
	 */
	private
	class BackTarget {

		int tabIndex;

		int depth;

		BackTarget (
				int _tabIndex,
				int _depth) {

			tabIndex =
					_tabIndex;

			depth =
					_depth;

		}

		@Override
		public boolean equals (Object o) {

			if (this == o)
				return true;

			if (o == null || getClass () != o.getClass ())
				return false;

			BackTarget that =
					(BackTarget) o;

			if (tabIndex != that.tabIndex)
				return false;

			if (depth != that.depth)
				return false;

			return true;

		}

		@Override
		public int hashCode () {

			int result =
					tabIndex;

			result =
					31 * result + depth;

			return result;

		}

	}

	public
	boolean popBackstackFull () {

		// Only HomeActivity hosts use back targets; every other host returns false. On a match,
		// one recorded entry is consumed and true is returned, so each recording answers a single
		// back.
		if (this instanceof HomeActivity
				&& backTargets.size () > 0) {

			HomeActivity home =
					(HomeActivity)
					this;

			// get current position

			int tabIndex =
				home.navigator.getCurrentTab ();

			int depth =
				home.navigator.getStackDepth ();

			BackTarget newTarget =
				new BackTarget (
					tabIndex,
					depth);

			// check if a back target was recorded for the current position

			if (backTargets.contains (newTarget)) {

				// List.remove drops only the first equal entry, so duplicate recordings are
				// consumed one at a time.
				backTargets.remove (newTarget);

				return true;

			}

		}

		return false;

	}

	public
	void recordBackTarget () {

		if (this instanceof HomeActivity) {

			HomeActivity home =
					(HomeActivity) this;

			int tabIndex =
					home.navigator.getCurrentTab ();

			int depth =
					home.navigator.getStackDepth ();

			// Recorded one level below the current depth. For example, on tab 2 at depth 3 it
			// stores (2, 2), and popBackstackFull matches once the navigator is back on tab 2 at
			// depth 2.
			backTargets.add (
					new BackTarget (
							tabIndex,
							depth - 1));

		}

	}

}
