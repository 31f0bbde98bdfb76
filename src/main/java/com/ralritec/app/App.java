/*
 * Acts as the process-wide service locator: onCreate builds preferences, settings, the web
 * service, the current user, course, purchase and messaging components in dependency order, then
 * publishes itself through a static instance so other code reaches them through getters. Some
 * getters build their component on first call instead. onCreate also wires reactions: two
 * event-bus subscriptions that post delayed prompts, a session listener that clears or reloads
 * data for events 0, 1 and 2, and an authentication resolver that shows dialogs. Activities report
 * themselves through setCurrentActivity and setHomeActivity. Many helpers here dereference the
 * current activity, so they need one to be set.
 */
package com.ralritec.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralritec.R;
import com.ralritec.app.ads.AccountManager;
import com.ralritec.app.billing.PurchaseManager;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.RetrofitExtensionsKt;
import com.ralritec.app.data.remote.api.ExperimentsApiService;
import com.ralritec.app.data.remote.api.MessengerApiService;
import com.ralritec.app.data.repository.ProfileDashboardLoader;
import com.ralritec.app.chips.FeatureManager;
import com.ralritec.app.chips.SessionTracker;
import com.ralritec.app.chips.TrackingManager;
import com.ralritec.app.theme.ConfigurationHelper;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.auth.LoginFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.dialog.ActivateAccountDialog;
import com.ralritec.app.ui.common.dialog.AppDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.PopupDeserializer;
import com.ralritec.app.ui.common.widgets.ActionCounter;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.app.ui.learn.quitprompt.LearnState;
import com.ralritec.app.ui.messenger.AppLifecycleListener;
import com.ralritec.app.ui.notifications.AppGcmListenerService;
import com.ralritec.app.ui.notifications.NotificationsController;
import com.ralritec.app.ui.onboarding.DynamicOnboardingFragment;
import com.ralritec.app.ui.onboarding.OnboardingFragment;
import com.ralritec.app.ui.onboarding.OnboardingNavigator;
import com.ralritec.app.ui.shortcuts.ShortcutPublisher;
import com.ralritec.app.ui.discovery.unlock.AppUnlockChecker;
import com.ralritec.app.util.timetracker.TimeTrackerManager;
import com.ralritec.app.views.postBackground.PostBackgroundDeserializer;
import com.ralritec.app.xapp.AccountSessionManager;
import com.ralritec.core.models.Popup;
import com.ralritec.core.models.PostBackground;
import com.ralritec.core.models.Result;
import com.ralritec.core.models.TimeSpent;
import com.ralritec.core.models.TrackedData;
import com.ralritec.core.models.experiment.Experiments;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.room.AppExecutors;
import com.ralritec.core.web.AppUnlockConfigByLevelResult;
import com.ralritec.core.web.AuthenticationResolver;
import com.ralritec.core.web.AuthenticationResult;
import com.ralritec.core.web.LearnGoalResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;

import app.courses.AppSettings;
import app.core.courses.AuthCache;
import app.courses.CourseCacheManager;
import app.courses.CourseRepository;
import app.courses.EventBus;
import app.courses.ImageUrlProvider;
import app.courses.LessonProgressStore;
import app.courses.SoundPlayer;
import app.courses.StorageHelper;
import app.courses.CurrentUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class App extends MultiDexApplication {
    /**
     * Static so it can be read without the instance; onCreate sets it to true only when the
     * network is available at startup, just before Mobile Ads is initialized, and nothing here
     * resets it.
     */
    public static boolean adsEnabled = false;
    /**
     * Assigned in onCreate, so getInstance returns null until the application has been created.
     */
    private static App instance = null;
    static {
        // Runs once when the class is loaded, before onCreate, so vector drawables can be resolved
        // from resources by every later component.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    }

    private AccountManager accountManager;
    /**
     * Plain counter that callers must pair: each incrementActiveOperations needs a matching
     * decrementActiveOperations, and no bounds are enforced.
     */
    private int activeOperationCount;
    private AppEventsLogger appEventsLogger;
    private AccountSessionManager appController;
    private AppExecutors dbProvider;
    private ExperimentsApiService experimentsApi;
    private MessengerApiService messengerApi;
    private AppUnlockChecker lessonProgress;
    private LearnState learnState;
    private OnboardingNavigator onboardingState;
    private PurchaseManager purchaseManager;
    private SessionTracker sessionTracker;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int navigationTarget;
    private FeatureManager userSession;
    private ShortcutPublisher contentCache;
    private CourseCacheManager experimentHelper;
    private ImageUrlProvider workManager;
    private CourseRepository adManager;
    private AuthCache authCache;
    private CurrentUser userManager;
    private LessonProgressStore lifecycleHelper;
    private MessengerManager messengerManager;
    private SoundPlayer routingManager;
    private AppSettings settings;
    private StorageHelper appPreferences;
    /**
     * Set by setCurrentActivity and dereferenced without a null check by hideKeyboard,
     * handleAuthenticationError and the session listener.
     */
    private BaseActivity currentActivity;
    private HomeActivity homeActivity;
    private NotificationsController notifications;
    private TimeTrackerManager timeTracker;
    private WebService webService;
    private boolean isTablet;
    private Handler mainHandler;
    private boolean localizationEnabled;
    /**
     * Latch that makes initLocationIfNeeded do its work once per process; it is set even when
     * tracking is disabled or the check throws.
     */
    private boolean permissionsChecked;
    private TrackingManager analyticsTracker;
    private ActionCounter progressTracker;
    /**
     * Latch for checkSessionReady; once true it is never cleared here.
     */
    private boolean sessionReady;
    /**
     * Guards initFacebookSdk so the SDK setup and push-token refresh run at most once.
     */
    private boolean sdkInitialized;
    /**
     * Only removal is shown here; removing HomeActivity empties the whole list.
     */
    private ArrayList<Class<?>> backStackClasses = new ArrayList<>();

    /**
     * Sends a stored install referrer, but only for a logged-in user. The preference is cleared
     * before the request, so a second call while the request is in flight finds nothing to send.
     * The callback puts the value back if the request fails.
     */
    private void sendInstallReferrer() {
        if (getUserManager().isLoggedIn()) {
            String referrer = getPreferences().getString2("app_install_referrer", null);
            if (referrer != null) {
                getPreferences().setString("app_install_referrer", null);
                getInstance().getWebService().request(ServiceResult.class, "RegisterInstallReferrer", ParamMap.create().add("referrer", referrer), result -> {
                    // Keep the referrer so it can be sent again later
                    if (!result.isSuccessful()) {
                        getPreferences().setString("app_install_referrer", referrer);
                    }
                });
            }
        }
    }

    /**
     * Forwards the Firebase instance token to AppGcmListenerService, but only when Play services
     * are usable. That check can show an error dialog as a side effect, and a failed token lookup
     * is ignored.
     */
    private void refreshPushToken() {
        if (isPlayServicesAvailable()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> AppGcmListenerService.registerPushId(instanceIdResult.getToken()));
        }
    }

    /**
     * Hook the web service calls on authentication errors. Fault 1 shows the external-logout
     * dialog and then still falls through, so the listener receives 0 immediately. Fault 2 hands
     * the listener to the activation dialog and returns, leaving that dialog to report the result.
     * With no error the listener gets 0 at once.
     */
    private void handleAuthenticationError(AuthenticationResult authenticationResult, AuthenticationResolver.Listener listener) {
        ServiceError error = authenticationResult.getError();
        if (error != null) {
            if (error.hasFault(1)) {
                MessageDialog.createWithOptions(getCurrentActivity(), R.string.external_logout_title, R.string.external_logout_message, R.string.action_login, R.string.action_cancel, which -> {
                    // Navigates to login only for the choice reported as -1; any other choice just
                    // closes the dialog.
                    if (which == -1) {
                        getCurrentActivity().navigate(LoginFragment.class);
                    }
                }).showDialog(getCurrentActivity().getSupportFragmentManager());
            }
            if (error.hasFault(2)) {
                ActivateAccountDialog activateAccountDialog = new ActivateAccountDialog();
                activateAccountDialog.setResultListener(listener);
                activateAccountDialog.showDialog(getCurrentActivity().getSupportFragmentManager());
                return;
            }
        }
        listener.onResult(0);
    }

    /**
     * Status 0 means available. Any other status returns false, and a user-resolvable status first
     * shows the Play services error dialog on the current activity with request code 9000. Any
     * exception also yields false.
     */
    private boolean isPlayServicesAvailable() {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
            if (status != 0) {
                if (googleApiAvailability.isUserResolvableError(status)) {
                    googleApiAvailability.getErrorDialog(getCurrentActivity(), status, 9000).show();
                }
                return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void checkStorageState() {
        isExternalStorageWritable();
        isExternalStorageAvailable();
    }

    /**
     * Returns null before onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * Requests the dynamic-flow configuration with version "2", the device's unique id and the
     * current language. Only a Success carrying an Experiments object is stored in settings;
     * failures and other payloads are ignored. The lambda returns null because the callback type
     * needs a return value.
     */
    private void loadDynamicFlowConfig() {
        RetrofitExtensionsKt.safeApiCall(this.experimentsApi.getDynamicFlowConfig("2", this.webService.getDevice().getUniqueId(), this.settings.getLanguage()), result -> {
            if (result instanceof Result.Success) {
                Result.Success success = (Result.Success) result;
                if (success.getData() instanceof Experiments) {
                    getSettings().setExperiments((Experiments) success.getData());
                }
            }
            return null;
        });
    }

    /**
     * Built lazily; the session listener's event 1 refreshes it only if it has already been
     * created.
     */
    public AccountManager getAccountManager() {
        if (this.accountManager == null) {
            this.accountManager = new AccountManager(this, this.webService, this.userManager);
        }
        return this.accountManager;
    }

    public AppExecutors getDbProvider() {
        if (this.dbProvider == null) {
            this.dbProvider = new AppExecutors();
        }
        return this.dbProvider;
    }

    public FeatureManager getUserSession() {
        return this.userSession;
    }

    public AppUnlockChecker getLessonProgressManager() {
        return this.lessonProgress;
    }

    public LearnState getLearnState() {
        return this.learnState;
    }

    public OnboardingNavigator getOnboardingState() {
        return this.onboardingState;
    }

    public LessonProgressStore getLifecycleHelper() {
        return this.lifecycleHelper;
    }

    public ActionCounter getProgressTracker() {
        return this.progressTracker;
    }

    public void setNavigationTarget(int target) {
        this.navigationTarget = target;
    }

    /**
     * No field backs this; it returns the EventBus singleton on each call.
     */
    public EventBus getDataStore() {
        return EventBus.getInstance();
    }

    public int getNavigationTarget() {
        return this.navigationTarget;
    }

    /**
     * Built lazily from the ImageUrlProvider, the CourseRepository, preferences and settings. The
     * first call therefore needs onCreate to have run.
     */
    public CourseCacheManager getExperimentHelper() {
        if (this.experimentHelper == null) {
            this.experimentHelper = new CourseCacheManager(getWorkManager(), getAdManager(), this, this.appPreferences, this.settings);
        }
        return this.experimentHelper;
    }

    public CourseRepository getAdManager() {
        return this.adManager;
    }

    public ShortcutPublisher getContentCache() {
        return this.contentCache;
    }

    public AuthCache getAuthCache() {
        return this.authCache;
    }

    public SoundPlayer getRoutingManager() {
        return this.routingManager;
    }

    /**
     * Built lazily; the database it receives comes from AppDatabase.getInstance with the executors
     * current at that moment.
     */
    public TimeTrackerManager getTimeTracker() {
        if (this.timeTracker == null) {
            this.timeTracker = new TimeTrackerManager(this.webService, AppDatabase.getInstance(getApplicationContext(), getDbProvider()), getDbProvider());
        }
        return this.timeTracker;
    }

    public CurrentUser getUserManager() {
        return this.userManager;
    }

    public WebService getWebService() {
        return this.webService;
    }

    public TrackingManager getAnalyticsTracker() {
        return this.analyticsTracker;
    }

    public PurchaseManager getPurchaseManager() {
        return this.purchaseManager;
    }

    public HomeActivity getHomeActivity() {
        return this.homeActivity;
    }

    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public ImageUrlProvider getWorkManager() {
        if (this.workManager == null) {
            this.workManager = new ImageUrlProvider(this);
        }
        return this.workManager;
    }

    /**
     * Uses only the last known network fix and never requests a fresh one. On API 23+ coarse
     * location must be granted (0 is the granted result). If the provider is off or there is no
     * fix, nothing is sent and the callback is never called. A null callback is allowed.
     */
    public void updateLocation(App.OutcomeCallback outcomeCallback) {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService("location");
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0) {
            Location lastKnownLocation = locationManager.isProviderEnabled("network") ? locationManager.getLastKnownLocation("network") : null;
            if (lastKnownLocation != null) {
                this.webService.request(ServiceResult.class, "SetDeviceLocation", ParamMap.create().add("latitude", lastKnownLocation.getLatitude()).add("longitude", lastKnownLocation.getLongitude()).add("date", new Date()), result -> {
                    if (outcomeCallback != null) {
                        if (result.isSuccessful()) {
                            outcomeCallback.onSuccess();
                        } else {
                            outcomeCallback.onError();
                        }
                    }
                });
            }
        }
    }

    /**
     * Defaults to 0; onCreate increments it at its end, so after the first launch the value reads
     * 1.
     */
    public int getLaunchCount() {
        return getPreferences().getInt("app_launch_count", 0);
    }

    public MessengerManager getMessengerManager() {
        return this.messengerManager;
    }

    public NotificationsController getNotifications() {
        if (this.notifications == null) {
            this.notifications = new NotificationsController(this, this.webService);
        }
        return this.notifications;
    }

    public AccountSessionManager getAppController() {
        if (this.appController == null) {
            this.appController = new AccountSessionManager(this, this.webService);
        }
        return this.appController;
    }

    public StorageHelper getPreferences() {
        return this.appPreferences;
    }

    public SessionTracker getSessionTracker() {
        return this.sessionTracker;
    }

    public AppSettings getSettings() {
        return this.settings;
    }

    /**
     * Resolves a string resource by name at runtime. An identifier of 0 means no such resource, so
     * a name that does not exist returns defaultValue instead of throwing.
     */
    public String getStringByName(String name, String defaultValue) {
        int identifier = getResources().getIdentifier(name, "string", getPackageName());
        if (identifier != 0) {
            return getString(identifier);
        }
        return defaultValue;
    }

    /**
     * Runs once per process. If the permission is held, it sends the location. If the permission
     * was already requested before, it turns tracking off. Otherwise it asks and stores the grant
     * result as the tracking setting. Exceptions are logged to Crashlytics.
     */
    public void initLocationIfNeeded() {
        if (!this.permissionsChecked) {
            if (this.settings.isLocationTrackingEnabled()) {
                try {
                    // Returning here skips setting the latch, so a later call with an activity
                    // present tries again.
                    if (getCurrentActivity() == null) {
                        return;
                    }
                    if (getCurrentActivity().hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
                        updateLocation(null);
                        return;
                    }
                    if (!isSupported() || this.settings.wasLocationPermissionRequested()) {
                        this.settings.setLocationTrackingEnabled(false);
                    } else {
                        getCurrentActivity().requestLocationPermission((granted, permanentlyDenied) -> {
                            this.settings.setLocationTrackingEnabled(granted);
                            if (granted) {
                                updateLocation(null);
                            }
                        });
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            // Set on every path that reaches here, including when tracking is off or the check
            // threw.
            this.permissionsChecked = true;
        }
    }

    /**
     * Stores first, so a referrer saved while logged out is kept until sendInstallReferrer runs
     * again on session event 1.
     */
    public void saveInstallReferrer(String referrer) {
        getPreferences().setString("app_install_referrer", referrer);
        sendInstallReferrer();
    }

    public void showKeyboard(View view) {
        // Showing is only attempted if the view accepted focus; flag 1 is SHOW_IMPLICIT.
        if (view.requestFocus()) {
            ((InputMethodManager) getSystemService("input_method")).showSoftInput(view, 1);
        }
    }

    public boolean isUserLoggedIn() {
        return this.userManager.isLoggedIn();
    }

    public boolean isLocalizationEnabled() {
        return this.localizationEnabled;
    }

    /**
     * Each call starts the goal-history fetch, dashboard load and messenger authentication, then
     * succeeds at once if profile and courses are ready. Otherwise the profile reload and course
     * fetch race. Success needs both ready, so whichever finishes second reports it. For example,
     * if the profile loads first while courses are still pending, that callback reports nothing,
     * and the course callback later reports success. The callback must be non-null.
     */
    public void refreshSession(App.OutcomeCallback outcomeCallback) {
        getTimeTracker().fetchGoalHistory();
        ProfileDashboardLoader.loadDashboard();
        this.webService.authenticateViaMessenger(this.userManager);
        if (isSessionComplete()) {
            outcomeCallback.onSuccess();
            return;
        }
        // Makes sure the callback is reported only once
        final boolean[] done = new boolean[1];
        // Reloads only when no profile is cached or the cached one belongs to a different user id;
        // otherwise only the course fetch can report.
        if (getUserManager().getProfile() == null || getUserManager().getUserId() != getUserManager().getProfile().getId()) {
            getUserManager().reloadProfile(result -> {
                if (done[0]) {
                    return;
                }
                if (isSessionComplete()) {
                    outcomeCallback.onSuccess();
                    done[0] = true;
                } else if (!result.isSuccessful()) {
                    // A failed profile reload reports an error even if the course fetch later
                    // completes.
                    outcomeCallback.onError();
                    done[0] = true;
                }
            });
        }
        // Always fetched. Any course failure reports an error unless an outcome was already
        // reported.
        getAdManager().fetchCourses(new CourseRepository.LoadCallback() {
            @Override
            public void onComplete() {
                if (done[0]) {
                    return;
                }
                if (App.this.isSessionComplete()) {
                    outcomeCallback.onSuccess();
                    done[0] = true;
                }
            }

            @Override
            public void onFailure() {
                if (done[0]) {
                    return;
                }
                outcomeCallback.onError();
                done[0] = true;
            }
        });
    }

    /**
     * Changes the JVM default locale and the base context's resources only; activities already
     * created keep their own configuration.
     */
    public void applyLocale() {
        Locale locale = new Locale(getSettings().getLanguage());
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Calls loadCatalog on the course repository and getProfile on the user manager; nothing else
     * is cleared here.
     */
    public void clearSessionCaches() {
        getAdManager().loadCatalog();
        getUserManager().getProfile();
    }

    public void stopProgressTracker() {
        this.progressTracker.clear();
    }

    public void resetSettings() {
        this.settings.reset();
    }

    public void clearLifecycleState() {
        this.lifecycleHelper.clearProgress();
    }

    public boolean hasSession() {
        return this.sessionReady;
    }

    public boolean isTabletDevice() {
        return this.isTablet;
    }

    /**
     * Returns whether cls itself was present. For HomeActivity the rest of the list is also
     * dropped, and that does not affect the returned value.
     */
    public boolean removeFromBackStack(Class<?> cls) {
        boolean remove = this.backStackClasses.remove(cls);
        if (cls == HomeActivity.class) {
            this.backStackClasses.clear();
        }
        return remove;
    }

    /**
     * True for both mounted and mounted read-only, whereas isExternalStorageWritable accepts only
     * mounted.
     */
    public boolean isExternalStorageAvailable() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
    }

    public boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public void incrementActiveOperations() {
        this.activeOperationCount++;
    }

    public int getActiveOperationCount() {
        return this.activeOperationCount;
    }

    public void decrementActiveOperations() {
        this.activeOperationCount--;
    }

    public AppEventsLogger getEventsLogger() {
        if (this.appEventsLogger == null) {
            this.appEventsLogger = AppEventsLogger.newLogger(this);
        }
        return this.appEventsLogger;
    }

    /**
     * The latch is set after the SDK calls, so if one of them throws, a later call retries the
     * whole setup.
     */
    public void initFacebookSdk() {
        if (!this.sdkInitialized) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
            refreshPushToken();
            this.sdkInitialized = true;
        }
    }

    public BaseActivity getCurrentActivity() {
        return this.currentActivity;
    }

    /**
     * Each call goes through AppDatabase.getInstance with the executors returned by getDbProvider
     * at that time.
     */
    public AppDatabase getDatabase() {
        return AppDatabase.getInstance(this, getDbProvider());
    }

    /**
     * Once true it stays true. Until then each call makes sure the SDK is initialized and re-reads
     * SessionTracker.isReady.
     */
    public boolean checkSessionReady() {
        if (!this.sessionReady) {
            if (isSupported()) {
                initFacebookSdk();
                this.sessionReady = SessionTracker.isReady();
            }
            return this.sessionReady;
        }
        return true;
    }

    /**
     * Complete means a cached profile whose id matches the current user id and loaded course
     * infos; refreshSession uses this to decide when to report success.
     */
    public boolean isSessionComplete() {
        if (!isSupported()) {
            return true;
        }
        if (getUserManager().getProfile() != null && getUserManager().getUserId() == getUserManager().getProfile().getId() && getAdManager().getCourseInfos() != null) {
            return true;
        }
        return false;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Needs a current activity. With a focused view it hides the keyboard using that view's token
     * and returns true. Otherwise it uses the decor view's application window token and returns
     * false.
     */
    public boolean hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
        if (this.currentActivity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(this.currentActivity.getCurrentFocus().getWindowToken(), 0);
            return true;
        }
        inputMethodManager.hideSoftInputFromWindow(this.currentActivity.getWindow().getDecorView().getApplicationWindowToken(), 0);
        return false;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Runs before onCreate, so settings do not exist yet. The saved language is therefore read
        // statically from the context to wrap it.
        super.attachBaseContext(ConfigurationHelper.wrapContext(context, AppSettings.getSavedLanguage(context)));
    }

    /**
     * Also resumes notifications, creating the controller on first use; that controller needs the
     * web service built in onCreate.
     */
    public void setCurrentActivity(BaseActivity baseActivity) {
        this.currentActivity = baseActivity;
        getNotifications().resumeAfterBlock();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        Resources resources = getResources();
        this.localizationEnabled = resources.getBoolean(R.bool.is_localization_enabled);
        this.isTablet = resources.getBoolean(R.bool.is_tablet);
        this.mainHandler = new Handler();
        // Published before the components below are built, so code reached from their constructors
        // can already use getInstance.
        instance = this;
        this.appPreferences = new StorageHelper(this);
        // Settings depend on preferences, and the night mode just below reads from them.
        this.settings = new AppSettings(this, this.appPreferences, isLocalizationEnabled());
        ThemeUtils.applyNightMode(this.settings.getNightMode(), this);
        // Registered before the web service is created, so every response containing these models
        // is parsed with the custom deserializers.
        WebService.registerTypeAdapter(PostBackground.class, new PostBackgroundDeserializer());
        WebService.registerTypeAdapter(Popup.class, new PopupDeserializer());
        this.contentCache = new ShortcutPublisher(this, getDatabase());
        this.webService = new WebService(this, this.appPreferences, this.settings, getString(R.string.client_id), getString(R.string.client_secret));
        this.authCache = new AuthCache(this.webService);
        // The user manager must exist before the course repository, feature-dependent checks and
        // purchase manager that receive it. The repository also captures the language at
        // construction.
        this.userManager = new CurrentUser(this.webService, this.appPreferences);
        this.adManager = new CourseRepository(this.appPreferences, this.webService, this.userManager, this.settings.getLanguage());
        this.routingManager = new SoundPlayer(this, this.settings);
        this.sessionTracker = new SessionTracker(this);
        this.userSession = new FeatureManager(this.webService, this.appPreferences);
        this.learnState = new LearnState();
        this.lessonProgress = new AppUnlockChecker(this.userSession, this.settings, this.userManager);
        this.onboardingState = new OnboardingNavigator(this.settings);
        this.analyticsTracker = new TrackingManager(this.webService, this.settings);
        this.purchaseManager = new PurchaseManager(this, this.webService, this.appPreferences, getDbProvider());
        this.messengerApi = RetroApiBuilder.getClient("https://messenger.learnapp.example/").create(MessengerApiService.class);
        // Calling getNotifications here creates the notifications controller now, because the web
        // service is already set.
        this.messengerManager = new MessengerManager(getApplicationContext(), getDatabase(), this.messengerApi, getDbProvider().getDiskExecutor(), getDbProvider().getNetworkExecutor(), this.userManager, this.webService, getNotifications(), this.appPreferences);
        // The token authenticator gets the messenger manager so messenger requests can
        // re-authenticate through it.
        RetroApiBuilder.getTokenAuthenticator().setMessengerService(getMessengerManager());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener(this.messengerManager));
        this.experimentsApi = RetroApiBuilder.getClient("https://api2.learnapp.example/v2/dynamicflow/", false, true).create(ExperimentsApiService.class);
        this.progressTracker = new ActionCounter();
        this.lifecycleHelper = new LessonProgressStore(this);
        // Fires 500 ms after a lesson progress event, if a prompt may be shown. The stored row is
        // read on the disk executor; if learned seconds reach the goal, the follow-up runs on the
        // network executor. Example: goal 600, 650 seconds today: a logged-in user gets the prompt
        // and today's date is saved. An anonymous user only triggers the AnonReachGoal action, and
        // since no date is saved it can repeat that day.
        getDataStore().subscribe("pm_one_lesson_progress", (key, args) -> this.mainHandler.postDelayed(() -> {
            if (!this.sessionTracker.canShowPrompt()) {
                return;
            }
            int dailyGoal = getSettings().getDailyGoal();
            String today = TimeSpent.Util.formatDate(Calendar.getInstance().getTime());
            // Reports the daily goal at most once per day
            if (dailyGoal != 0 && !getSettings().getLastGoalReachedDate().equals(today)) {
                getDbProvider().getDiskExecutor().execute(() -> {
                    TrackedData data = getDatabase().getTrackedTimeDao().findTrackedData(today);
                    // When no row exists for today, a new TrackedData for today is compared
                    // instead.
                    if ((data == null ? new TrackedData(today) : data).getLearnSeconds() >= dailyGoal) {
                        getDbProvider().getNetworkExecutor().execute(() -> {
                            if (isUserLoggedIn()) {
                                this.sessionTracker.showGoalReachedPrompt(dailyGoal);
                                getSettings().setLastGoalReachedDate(today);
                            } else {
                                this.analyticsTracker.trackAction("AnonReachGoal");
                            }
                        });
                    }
                });
            }
        }, 500L));
        // Fires 3 s after the event. It needs a logged-in user, permission to prompt, and at least
        // 30 s since the last AppDialog. Example: a dialog shown 10 s earlier gives 10000 < 30000,
        // so nothing is shown.
        getDataStore().subscribe("pm_significant_progress", (key, args) -> this.mainHandler.postDelayed(() -> {
            if (!isUserLoggedIn()) {
                return;
            }
            if (!this.sessionTracker.canShowPrompt()) {
                return;
            }
            if (System.currentTimeMillis() - AppDialog.getLastShownTime() < 30000L) {
                return;
            }
            this.sessionTracker.showProgressPrompt();
        }, 3000L));
        // After any event, Crashlytics receives the user id and name when logged in and an
        // activity is present.
        this.userManager.addSessionListener((session, event) -> {
            // Event 0 clears the selected course and navigates to the onboarding root, which needs
            // a current activity. It then resets courses, notifications, database caches,
            // messenger data, user caches, badge, learn goal and the auth cache, and reloads the
            // dynamic-flow config.
            if (event == 0) {
                getPreferences().setInt("selected_course_id", 0);
                if (getSettings().getExperiments() != null) {
                    // The dynamic onboarding screen is chosen only when experiments were already
                    // loaded into settings.
                    getCurrentActivity().navigateToRoot(DynamicOnboardingFragment.class);
                } else {
                    getCurrentActivity().navigateToRoot(OnboardingFragment.class);
                }
                getAdManager().reset();
                getNotifications().clearAll();
                getNotifications().cancelAll();
                getDatabase().clearAllCaches();
                this.messengerManager.clearLocalData();
                getUserManager().clearCachedAbout();
                getUserManager().clearCachedHighlights();
                getUserManager().clearCachedCounts();
                getPreferences().setInt("messenger_badge_key", 0);
                getSettings().setLearnGoal(0);
                this.authCache.clear();
                loadDynamicFlowConfig();
            } else if (event == 1) {
                this.purchaseManager.fetchConfig(status -> {
                    // Redeems stored purchases only when the config fetch returned 0, the session
                    // is not pro, and a subscription was purchased; the redemption result is
                    // ignored.
                    if (status == 0 && !session.isProActive() && getPurchaseManager().hasPurchasedSubscription()) {
                        getPurchaseManager().redeemAllPurchases((redeemed, attempted) -> {
                        });
                    }
                });
                // Reads the field directly instead of the getter, so an AccountManager that was
                // never requested is not created just to refresh it.
                AccountManager accountManager = this.accountManager;
                if (accountManager != null) {
                    accountManager.refresh();
                }
                this.authCache.load(null);
                sendInstallReferrer();
            } else if (event == 2) {
                // Event 2 reloads features, the learn goal, the unlock levels and the dynamic-flow
                // config; failed requests leave the stored settings unchanged.
                this.userSession.fetchAvailableFeatures(null);
                this.webService.request(LearnGoalResult.class, "GetLearnGoal", null, result -> {
                    if (result.isSuccessful()) {
                        this.settings.setLearnGoal(result.getGoal());
                    }
                });
                this.webService.request(AppUnlockConfigByLevelResult.class, "GetAppUnlockConfigurations", null, result -> {
                    if (result.isSuccessful() && result.getLevels() != null) {
                        this.settings.setAppUnlockLevels(result.getLevels());
                    }
                });
                loadDynamicFlowConfig();
            }
            if (this.userManager.isLoggedIn() && this.currentActivity != null) {
                Crashlytics.setUserIdentifier(Integer.toString(this.userManager.getUserId()));
                Crashlytics.setUserName(this.userManager.getUserName());
            }
        });
        this.userManager.setOnProfileChangedListener(() -> this.authCache.refresh());
        this.webService.setAuthenticationResolver((result, listener) -> handleAuthenticationError(result, listener));
        if (Build.VERSION.SDK_INT >= 21) {
            instance.getPackageManager().getUserBadgedLabel("", android.os.Process.myUserHandle());
        }
        Fresco.initialize(this);
        // The flag is written before clearing, so the Fresco caches are cleared once per install;
        // this must come after Fresco.initialize.
        if (!getPreferences().getBoolean2("image_cache_cleared", false)) {
            getPreferences().setBoolean("image_cache_cleared", true);
            Fresco.getImagePipeline().clearCaches();
        }
        if (this.webService.isNetworkAvailable()) {
            adsEnabled = true;
            MobileAds.initialize(this, getResources().getString(R.string.google_ads_id));
        }
        this.dbProvider = new AppExecutors();
        // A logged-in user gets a fresh purchase config from the server; otherwise the fallback
        // configuration is loaded.
        if (this.userManager.isLoggedIn()) {
            this.purchaseManager.fetchConfig(null);
        } else {
            this.purchaseManager.loadConfigFallback();
        }
        // Both listener methods are empty, so the outcome of the asynchronous security-provider
        // update is not acted on.
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
            }
        });
        checkStorageState();
        // Read-modify-write of the stored count, done last so getLaunchCount reflects this launch
        // only after onCreate completes.
        getPreferences().setInt("app_launch_count", getLaunchCount() + 1);
    }

    /**
     * Used by updateLocation, where it may be null, and by refreshSession, where it must not be.
     * In refreshSession, at most one of its methods is called.
     */
    public interface OutcomeCallback {
        void onError();

        void onSuccess();
    }
}
