/*
 * Shows one lesson as a tab pager. After the course session loads, buildTabs adds pages per quiz:
 * a text page and then a quiz page for type 0 lessons, otherwise only a quiz page. It adds only
 * pages that are unlocked, but keeps a tab for every page, and tabs without a page are dimmed and
 * unclickable. buildTabs skips pages that already exist, so it runs again on data changes,
 * progress syncs and shortcut advances to add newly unlocked pages. advanceLesson moves to the
 * next page or, on the last one, sends the user to sign up, a certificate, a module judge task or
 * an ad. Back presses step from a quiz page to its text page and, after ten seconds in the lesson,
 * may show a quit prompt.
 */
package com.ralritec.app.ui.learn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ads.PlainAdItem;
import com.ralritec.app.ads.ProviderAdItem;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.ui.experiment.learngoal.SetLearnGoalFragment;
import com.ralritec.app.ui.judge.JudgeTabFragment;
import com.ralritec.app.ui.judge.data.ModuleProblem;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.app.chips.Feature;
import com.ralritec.core.models.LessonProgress;
import com.ralritec.core.models.Quiz;
import com.ralritec.core.models.QuizProgress;
import com.ralritec.core.models.Result;

import app.courses.CourseProgressTracker;
import app.courses.CourseRepository;
import app.courses.CourseSession;
import app.courses.LessonQuizSession;
import app.bundle.BundleBuilder;
import app.bundle.RandomUtils;

/**
 * Lesson detail page.
 */
public class LessonTabFragment extends TabFragment implements CourseProgressTracker.DialogListener, LessonQuitDialogFragment.ClickListener {



    private LessonQuizSession lessonArgs;
    /**
     * Tab to select once the tabs are built; buildTabs sets it and getInitialTab returns it.
     */
    private int currentTab;
    /**
     * True when the fragment was recreated with an already loaded session. onLessonLoaded then
     * leaves the pages restored by the pager alone.
     */
    private boolean restoredFromState;
    private CourseSession courseSession;
    /**
     * A non-provider ad kept by loadInterstitialAd; advanceLesson turns it into a subscription
     * page when no interstitial is loaded.
     */
    private PlainAdItem pendingAd;
    private InterstitialAd interstitialAd;
    /**
     * Set in onCreateView and used for the ten-second quit-prompt threshold in onBackPressed.
     */
    private long startTimeMillis;
    /**
     * Set by onContinue and cleared by onEnd. While it is true, back skips the quit prompt.
     */
    private boolean timeoutSuppressed = false;
    /**
     * Holds courseSession.canStart() as read in onLessonLoaded. advanceLesson uses it to decide on
     * the certificate.
     */
    private boolean moduleCompletedBefore;
    private boolean requiresSignUp;
    /**
     * Filled by the JudgeViewModel observer when the fetch succeeds; stays null otherwise.
     */
    private ModuleProblem judgeTask;

    private LoadingView loadingView;

    /**
     * Arguments for a normal lesson carry only course and lesson ids; the quiz id and other values
     * are left as the builder's defaults.
     */
    static Bundle createLessonArgs(int courseId, int lessonId) {
        final LessonQuizSession.QuizSessionBuilder builder = LessonQuizSession.newBuilder();
        builder.setCourseId(courseId);
        builder.setLessonId(lessonId);
        return builder.build();
    }

    static Bundle createOnboardingArgs(int courseId, int lessonId) {
        final Bundle bundle = createLessonArgs(courseId, lessonId);
        // isOnboardingLesson reads this flag, which adds the onboarding argument to each page and
        // enables the sign-up and learn-goal routes.
        bundle.putBoolean("start_onboarding_lesson", true);
        return bundle;
    }

    /**
     * Load lesson data asynchronously
     */
    private void loadLesson() {
        // Shows mode 1 while the session loads. On success it switches to mode 0 and builds the
        // lesson; on failure it switches to mode 2, whose retry listener from onCreateView calls
        // this method again.
        loadingView.setMode(1);
        courseSession.load(new CourseRepository.LoadCallback() {
            @Override
            public void onComplete() {
                loadingView.setMode(0);
                onLessonLoaded();
            }

            @Override
            public void onFailure() {
                loadingView.setMode(2);
            }
        });
    }

    /**
     * Whether current tab is the last
     */
    private boolean isOnLastTab() {
        // Compares with the page count, not the tab count, so with locked pages still missing the
        // last added page counts as last. For example, with 3 pages and index 2 this returns true.
        return getCurrentItemIndex() + 1 == getPagerAdapter().getCount();
    }

    private boolean isOnboardingLesson() {
        return getArguments() != null && getArguments().getBoolean("start_onboarding_lesson");
    }

    /**
     * Load interstitial Ad
     */
    private void loadInterstitialAd() {
        // No ad is fetched when the module is already completed, or when the module is available
        // and this is its last lesson.
        if (lessonArgs.isModuleCompleted()
                || (getCourseSession().isModuleAvailable(lessonArgs.getModule())
                && lessonArgs.isLastLessonInModule())) {
            return;
        }
        App app = App.getInstance();
        final String interstitialName = app.getString(R.string.lesson_interstitial);
        if (app.getAccountManager().hasAd(interstitialName)) {
            // The callback returns true when it takes the ad. A provider ad is loaded and
            // registered as an interstitial, while a plain ad is only stored for advanceLesson. It
            // returns false without using the ad once the view is gone.
            app.getAccountManager().fetchAd(interstitialName, result -> {
                if (!isViewActive()) {
                    return false;
                }
                if (result instanceof ProviderAdItem) {
                    interstitialAd = new InterstitialAd(getContext());
                    ProviderAdItem ad = (ProviderAdItem) result;
                    interstitialAd.setAdUnitId(ad.getProviderId());
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    app.getAccountManager().registerInterstitial(interstitialAd);
                    return true;
                }
                if (result instanceof PlainAdItem) {
                    pendingAd = (PlainAdItem) result;
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Load lesson completed
     */
    private void onLessonLoaded() {
        // The lesson params must be initialized before anything below reads the lesson, module or
        // quiz controller.
        getLessonParams().initialize();
        // The module's judge problem is fetched only on its last lesson.
        if (!lessonArgs.isShortcut() && lessonArgs.isLastLessonInModule()) {
            ViewModelProviders.of(this).get(JudgeViewModel.class).fetchProblem(lessonArgs.getModule().getId());
        }
        moduleCompletedBefore = courseSession.canStart();
        requiresSignUp = !lessonArgs.isShortcut() &&
                courseSession.isModuleAvailable(lessonArgs.getModule());
        // Restored instances already have their pager pages, so tabs are only built, tinted and
        // selected on a fresh load. Shortcut sessions never load the interstitial.
        if (!restoredFromState) {
            buildTabs();
            tintAllTabs();
            selectTab(currentTab);
            if (!lessonArgs.isShortcut() && getCourseSession().getProgressTracker().getCompletedLessonCount() % 1 == 0) {
                loadInterstitialAd();
            }
        }
    }

    /**
     * Adds the pages and tabs for the lesson's quizzes.
     * Lessons of type 0 get a text page before each quiz page.
     */
    private void buildTabs() {
        // The local lessonArgs hides the field on purpose; both refer to the same
        // getLessonParams() object once it exists.
        final LessonQuizSession lessonArgs = getLessonParams();
        final int _quizId = lessonArgs.getQuizId();

        // Verify locks: if no completion record, or not full completion, task is incomplete.
        final LessonProgress lessonProgress = getCourseSession().getProgressTracker()
                .getLessonProgress(lessonArgs.getLessonId());

        // With no progress record the lesson counts as not completed.
        final boolean completedLesson = lessonProgress != null &&
                lessonProgress.getIsCompleted();
        final boolean hasTextCards = lessonArgs.getLesson().getType() == 0;
        final int textCardsEnd;
        // Pages up to the commented quiz are always shown
        if (lessonArgs.hasComment()) {
            // When the lesson carries a comment, every page up to and including the commented
            // quiz's pages is added even if locked. For a type 0 lesson whose commented quiz is
            // third, textCardsEnd is 2 × 3 = 6, covering page indices 0 to 5. If the quiz id is
            // not found, the count covers all quizzes.
            int textCardsPerQuiz = lessonArgs.getLesson().getType() == 0 ? 2 : 1;
            int textCardsCount = 0;
            for (Quiz quiz : lessonArgs.getLesson().getQuizzes()) {
                // Text cards count
                textCardsCount += textCardsPerQuiz;
                if (quiz.getId() == _quizId) {
                    break;
                }
            }
            textCardsEnd = textCardsCount;
        } else {
            textCardsEnd = 0;
        }

        boolean latestQuizComplete = true;
        int textCardCount = 0;

        // A text page is picked at random for ads. The range ends at the quiz count only for type
        // 0 lessons on a first build (no page 0 yet); otherwise it is 1. The text page whose
        // 1-based order among pages added in this call matches gets ads turned on through
        // saveShowAds.
        final int textCardIndex = RandomUtils.randomInt(1, (hasTextCards &&
                getPagerAdapter().getPage(0) == null
                ? lessonArgs.getLesson().getQuizzes().size()
                : 1));
        int tabIndex = 0;

        for (Quiz quiz : lessonArgs.getLesson().getQuizzes()) {
            // A quiz is open when pro is unlocked, when the whole lesson is complete, or when
            // every earlier quiz is done. For example, with A done and B not, A and B are unlocked
            // but C stays locked unless C is done itself.
            boolean unlocked = getCourseSession().isProUnlocked()
                    || completedLesson
                    || latestQuizComplete;
            if (lessonArgs.isShortcut()) {
                // Shortcut sessions also unlock every page index up to the controller's first
                // unanswered position.
                unlocked = unlocked || (lessonArgs.getQuizController().findFirstUnanswered() >= tabIndex);
            }
            boolean quizDone = false;
            // Per-quiz completion is read only for normal, incomplete lessons that have a progress
            // record; otherwise quizDone stays false, and latestQuizComplete turns false after the
            // first quiz.
            if (!lessonArgs.isShortcut() && !completedLesson && lessonProgress != null) {
                for (QuizProgress progress : lessonProgress.getQuizzes()) {
                    if (progress.getQuizId() != quiz.getId()) {
                        continue;
                    }
                    quizDone = progress.isCompleted();
                    break;
                }
                unlocked = unlocked || quizDone;
            }
            latestQuizComplete = latestQuizComplete && quizDone;

            final Bundle _params;
            // Shortcut pages carry their index and the total quiz count instead of a lesson id.
            if (lessonArgs.isShortcut()) {
                final LessonQuizSession.QuizSessionBuilder builder = LessonQuizSession.newBuilder();
                builder.setCourseId(lessonArgs.getCourseId());
                builder.setQuizId(quiz.getId());
                builder.setQuizIndex(tabIndex);
                builder.setQuizCount(lessonArgs.getQuizCount());
                builder.setShortcut(true);
                _params = builder.build();
            } else {
                final LessonQuizSession.QuizSessionBuilder builder = LessonQuizSession.newBuilder();
                builder.setCourseId(lessonArgs.getCourseId());
                builder.setLessonId(lessonArgs.getLessonId());
                builder.setQuizId(quiz.getId());
                _params = builder.build();
            }
            // While quizzes are completed in order, the current tab moves forward to the latest
            // one. The explicit quiz id match below overrides this, and _quizId == -1 turns it
            // off.
            final boolean selectCurrent = unlocked && !completedLesson && latestQuizComplete && _quizId != -1;
            if (selectCurrent) {
                currentTab = tabIndex;
            }
            final boolean textCardShown;
            if (_quizId == quiz.getId()) {
                textCardShown = true;
                currentTab = tabIndex;
            } else {
                textCardShown = false;
            }
            // Type 0 lessons have a text page before each quiz page
            if (hasTextCards) {
                // A text page is added only when unlocked or inside the comment range, and only if
                // that index has no page yet. This makes repeated buildTabs calls add only the
                // pages that are missing.
                if ((unlocked || tabIndex < textCardsEnd) &&
                        getPagerAdapter().getPage(tabIndex) == null) {
                    lessonArgs.saveShowAds(_params, (textCardCount + 1) == textCardIndex);
                    final Bundle textParams = new Bundle(_params);
                    if (textCardShown && lessonArgs.hasComment()) {
                        // Type 3 comments belong to the quiz page, so the comment state goes into
                        // the quiz arguments. currentTab also moves one step from the text page to
                        // that quiz page.
                        if (lessonArgs.getCommentType() == 3) {
                            // Comments of type 3 belong to the quiz page
                            lessonArgs.saveCommentState(_params);
                            currentTab += 1;
                        } else {
                            // Comments displayed on text page
                            lessonArgs.saveCommentState(textParams);
                        }
                    }
                    if (isOnboardingLesson()) {
                        textParams.putBoolean(LessonFragmentBase.onboardingArgKey, true);
                    }
                    final TabPage textPage = TabPage.of(TextFragment.class);
                    textPage.setArgs(textParams);
                    getPagerAdapter().addPage(textPage);
                    textCardCount++;
                }
                tabIndex++;
                // Tabs are added up to tabIndex whether or not a page was added, so locked pages
                // still have a tab, which updateTabClickability then dims.
                if (getTabLayout().getTabCount() < tabIndex) {
                    final TabLayout.Tab tab = getTabLayout().newTab();
                    tab.setIcon(R.drawable.timeline_video);
                    getTabLayout().addTab(tab);
                }
            } else if (textCardShown && lessonArgs.hasComment()) {
                    // Display comments on quiz page
                    lessonArgs.saveCommentState(_params);
            }
            // Questions displayed on quiz page
            if ((unlocked || tabIndex < textCardsEnd) &&
                    getPagerAdapter().getPage(tabIndex) == null) {
                if (isOnboardingLesson()) {
                    _params.putBoolean(LessonFragmentBase.onboardingArgKey, true);
                }
                final TabPage quizPage = TabPage.of(QuizFragment.class);
                quizPage.setArgs(_params);
                getPagerAdapter().addPage(quizPage);
            }
            tabIndex++;
            if (getTabLayout().getTabCount() < tabIndex) {
                final TabLayout.Tab tab = getTabLayout().newTab();
                tab.setIcon(R.drawable.quiz_icon);
                getTabLayout().addTab(tab);
            }
        }
        // Clickability is refreshed after each build so tabs for newly added pages become usable.
        updateTabClickability();
    }

    /**
     * Disables and dims tabs that have no page yet.
     */
    private void updateTabClickability() {
        // This relies on the TabLayout's first child being the strip that holds one view per tab,
        // and it does nothing if the counts differ. For example, with 6 tabs and 4 pages, tabs 4
        // and 5 become unclickable at 0.4 alpha.
        final View container = getTabLayout().getChildAt(0);
        if (container instanceof LinearLayout) {
            final LinearLayout tabLayout = (LinearLayout) container;
            final int tabCount = getTabLayout().getTabCount();
            final int pageCount = getPagerAdapter().getCount();
            if (tabCount == tabLayout.getChildCount()) {
                for (int index = 0; index < tabCount; index++) {
                    final View child = tabLayout.getChildAt(index);
                    child.setClickable(index < pageCount);
                    child.setAlpha(index < pageCount ? 1f : 0.4f);
                }
            }
        }
    }

    @Override
    public void onDataChanged(int tabCount, boolean dirty) {
        // Rebuilding only adds pages that are missing, so calling it again is harmless.
        buildTabs();
    }

    @Override
    protected int getInitialTab() {
        return currentTab;
    }

    @Override
    public void onContinue() {
        // Called from the quit dialog; suppresses the quit prompt for later back presses.
        timeoutSuppressed = true;
    }

    @Override
    protected void setupTabs() {
        super.setupTabs();
        // When the session is already loaded, the tabs are built here and the restored flag is
        // cleared. Otherwise onLessonLoaded builds them after loading finishes.
        if (getCourseSession().isLoaded()) {
            restoredFromState = false;
            buildTabs();
        }
    }

    @Override
    public void onEnd() {
        timeoutSuppressed = false;
        // The flag is reset before leaving, so the prompt can show again if the back press is
        // intercepted.
        navigateBack();
    }

    @Override
    public void navigateBack() {
        // On a quiz page of a type 0 lesson, go back to its text page
        if (getCurrentItemIndex() % 2 == 1 &&
                getLessonParams().getLesson().getType() == 0) {
            selectTab(getCurrentItemIndex() - 1);
            return;
        }
        super.navigateBack();
    }

    @Override
    public void onProgressSynced(int courseId) {
        // A pro unlock can open locked quizzes, so the pages are rebuilt to add them.
        if (isViewActive() && courseSession.isProUnlocked()) {
            buildTabs();
        }
    }

    protected CourseSession getCourseSession() {
        return courseSession;
    }

    public LessonQuizSession getLessonParams() {
        // Built on first use. It needs courseSession, which onCreate assigns before the first
        // call.
        if (lessonArgs == null) {
            lessonArgs = LessonQuizSession.create(getCourseSession(), getArguments(), getContext());
        }
        return lessonArgs;
    }

    @Override
    public boolean onBackPressed() {
        // A back press is taken as handled while the current page fragment is visible. Otherwise,
        // a type 0 lesson without a comment goes from a quiz page to its text page.
        if (getCourseSession().isLoaded()) {
            final Fragment currentFragment = getPagerAdapter().getFragment(getCurrentItemIndex());
            if (currentFragment != null && isFragmentVisible(currentFragment)) {
                return true;
            }
            if (getLessonParams().getLesson().getType() == 0 &&
                    !getLessonParams().hasComment() &&
                    getCurrentItemIndex() % 2 != 0) {
                // On a quiz page of a type 0 lesson, go back to its text page
                selectTab(getCurrentItemIndex() - 1);
                return true;
            }
        }
        // After ten seconds in the lesson, ask before leaving
        if (System.currentTimeMillis() - startTimeMillis < 1000 * 10 || timeoutSuppressed) {
            return super.onBackPressed();
        }
        App app = getApp();
        // The decision arrives asynchronously, so the press is reported as handled right away. A
        // true suppress flag shows the quit dialog with the given variant; otherwise this fragment
        // navigates back.
        app.getLearnState().checkQuitPrompt((suppress, variant) -> {
            if (suppress) {
                showQuitDialog(variant);
            } else {
                navigateBack();
            }
        });
        return true;
    }

    @Override
    protected void bindTabs(TabFragment.TabPagerAdapter pagerAdapter) {
    }

    @Override
    public void applyTopMargin(int topMargin) {
        super.applyTopMargin(topMargin);
        final int page = getCurrentItemIndex();
        final int offscreenLimit = viewPager.getOffscreenPageLimit();
        for (int index = Math.max(page - offscreenLimit, 0);
             index < Math.min(index + offscreenLimit, getPagerAdapter().getCount());
             index++) {
            final Fragment child = getPagerAdapter().getFragment(index);
            // Pages that block navigation are destroyed instead of receiving the margin.
            if (child instanceof LessonFragmentBase &&
                    ((LessonFragmentBase) child).isBlockingNavigation()) {
                // Destroy intercepting pages
                getPagerAdapter().destroyFragment(index);
                continue;
            }
            if (index != page && child instanceof AppFragment) {
                ((AppFragment) child).applyTopMargin(topMargin);
            }
        }
    }

    @Override
    public void onSelectionChanged(Integer current, int tabCount) {
    }

    @Override
    public void onBecomeHidden() {
    }

    @Override
    protected void restoreFragmentName(Bundle arguments) {
        // The fragment name is restored only once the lesson is loaded.
        if (getCourseSession().isLoaded()) {
            super.restoreFragmentName(arguments);
        }
    }

    public boolean shouldKeepAlive() {
        return false;
    }

    public void advanceLesson() {
        // For an unfinished shortcut, a rebuild first adds the page just unlocked by the last
        // answer, so the move to the next page can reach it.
        if (getLessonParams().isShortcut() && !getLessonParams().getQuizController().isFinished()) {
            buildTabs();
        }
        if (!isOnLastTab()) {
            // Continue with the next page
            selectTab(getCurrentItemIndex() + 1);
        } else if (!lessonArgs.isShortcut()) {
            final com.ralritec.core.models.Module module = lessonArgs.getModule();
            // && binds tighter than ||, so this branch runs when sign-up applies and this is not
            // the module's last lesson, or when the module is not available. Onboarding with the
            // OnboardingV4 feature then goes to forced sign-up; otherwise it navigates back.
            if (requiresSignUp &&
                    !lessonArgs.isLastLessonInModule() ||
                    !getCourseSession().isModuleAvailable(module)) {
                if (isOnboardingLesson() &&
                    getApp().getUserSession().isFeatureAvailable(Feature.OnboardingV4.INSTANCE)) {
                    // Promote sign up
                    navigateToPage(ForceSignUpFragment.class);
                } else {
                    super.navigateBack();
                }
            } else {
                // Module passed
                super.clearStackExcept(CourseFragment.class, LearnFragment.class);
                // The certificate is offered when the module was not already completed at load
                // time or this is the course's last module, and only if canStart() is true. It
                // opens after the "CertificatePage" load.
                if (!moduleCompletedBefore || lessonArgs.isLastModuleInCourse()) {
                    if (getCourseSession().canStart()) {
                        runAfterLoad("CertificatePage", () -> {
                            final LessonQuizSession.QuizSessionBuilder builder = LessonQuizSession.newBuilder();
                            builder.setCourseId(getCourseSession().getCourseId());
                            navigateDelayedWithBundle(CertificateFragment.class, builder.build());
                        });
                    }
                }
                // A judge problem fetched for this module opens as a module task. The pro popup
                // shows when the task does not allow pro.
                if (judgeTask != null) {
                    final BundleBuilder builder = new BundleBuilder();
                    builder.putInt("task_id", judgeTask.getTaskId());
                    builder.putBoolean("for_module", true);
                    builder.putBoolean("show_pro_popup", !judgeTask.getAllowPro());
                    builder.putString("task_name", null);
                    navigateDelayedWithBundle(JudgeTabFragment.class, builder.getBundle());
                }
            }
            // Display interstitial ad
            if (!lessonArgs.isLastLessonInModule() && getCourseSession().getProgressTracker().getCompletedLessonCount() % 1 == 0) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else if (pendingAd != null) {
                    // Upsell subscriptions
                    final BundleBuilder builder = new BundleBuilder();
                    builder.putBoolean("is_ad", true);
                    builder.putString("ad_key", pendingAd.getPlacement());
                    navigateDelayedWithBundle(ChooseSubscriptionFragment.class, builder.getBundle());
                }
            }
        } else {
            super.navigateBack();
        }
    }

    public void updateCommentCounts(int textSize) {
        // Every page with an active view gets the text size through setCurrentPosition; pages
        // without a fragment or view are skipped.
        for (int index = 0; index < getPagerAdapter().getCount(); index++) {
            final Fragment fragment = getPagerAdapter().getFragment(index);
            if (fragment instanceof LessonFragmentBase) {
                final LessonFragmentBase base = (LessonFragmentBase) fragment;
                if (base.isViewActive()) {
                    base.setCurrentPosition(textSize);
                }
            }
        }
    }

    boolean isLastOnboardingLesson() {
        return isOnLastTab() && isOnboardingLesson();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the lessonArgs field directly. It is already set by getLessonParams in onCreate
        // (fresh start) or onCreateView (restore). The observer ties to the view lifecycle, while
        // onLessonLoaded starts the fetch.
        if (!lessonArgs.isShortcut()) {
            final JudgeViewModel judgeViewModel = ViewModelProviders.of(this).get(JudgeViewModel.class);
            // Results are observed in every case; onLessonLoaded fetches the problem.
            judgeViewModel.getResults().observe(getViewLifecycleOwner(), result -> {
                if (result instanceof Result.Success) {
                    this.judgeTask = (ModuleProblem) ((Result.Success) result).getData();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // A missing or non-positive course_id leaves courseSession null, and
            // getCourseSession() is called on it just below.
            final int courseId = getArguments().getInt("course_id", 0);
            if (courseId > 0) {
                this.courseSession = getApp().getAdManager().getCourseSession(courseId);
                if (savedInstanceState != null) {
                    // A recreated fragment tries the cached course data so it can keep its
                    // restored pages.
                    courseSession.loadFromCache();
                }
            }
        }
        // This runs before super.onCreate reads the saved state. With a loaded session the
        // restored pages are kept. Otherwise the saved child fragment state is dropped so the
        // pages are built again after loading.
        if (savedInstanceState != null) {
            if (getCourseSession().isLoaded()) {
                restoredFromState = true;
            } else {
                // Clear persisted data, create again later
                savedInstanceState.remove("android:support:fragments");
            }
        } else {
            // Two impressions are tracked only on a fresh start, one keyed by lesson id and one by
            // quiz id.
            getMainActivity().trackImpression("AddLessonImpression",
                    "lessonId", getLessonParams().getLessonId());
            getMainActivity().trackImpression("AddLessonImpression",
                    "quizId", getLessonParams().getQuizId());
        }
        super.onCreate(savedInstanceState);
        if (isOnboardingLesson() &&
                getApp().getUserSession().isFeatureAvailable(Feature.OnboardingV4.INSTANCE)) {
            // Onboarding lessons with the OnboardingV4 feature open the learn-goal page on top of
            // this one.
            navigateToPage(SetLearnGoalFragment.class);
        }
        getLifecycle().addObserver(new TimeTrackerObserver("learn"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View inflated = inflater.inflate(R.layout.fragment_lesson_tab, container, false);
        loadingView = inflated.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        // Retry from the error state repeats the whole session load.
        loadingView.setOnRetryListener(() -> loadLesson());
        // The session state saved by onSaveInstanceState is restored here, which also creates
        // lessonArgs before onActivityCreated.
        if (savedInstanceState != null) {
            // Restore the session state
            getLessonParams().restoreState(savedInstanceState);
        }
        // Start of the ten-second window in onBackPressed.
        startTimeMillis = System.currentTimeMillis();
        return inflated;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Must mirror restoreState in onCreateView.
        getLessonParams().saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with removal in onStop, so progress callbacks such as
        // onProgressSynced only arrive while the fragment is started.
        getCourseSession().getProgressTracker().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getCourseSession().getProgressTracker().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float slideOffset, int slideOffsetPixels) {
                // Pager scrolling and tab selection are kept in sync both ways.
                getTabLayout().setScrollPosition(position, slideOffset, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                getTabLayout().getTabAt(position).select();
            }
        });
        getTabLayout().addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            int lastPosition = -1;
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab that has no page yet restores the previous selection. That
                // position comes from onTabUnselected, which runs before this callback.
                if (tab.getPosition() < getPagerAdapter().getCount()) {
                    viewPager.setCurrentItem(tab.getPosition());
                } else {
                    // This item is not yet displayed.
                    if (lastPosition >= 0 && lastPosition < getTabLayout().getTabCount()) {
                        getTabLayout().getTabAt(lastPosition).select();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                lastPosition = tab.getPosition();
            }
        });
        // Loading starts only after both listeners are attached, so the first tab selection is
        // mirrored to the pager.
        loadLesson();
    }

    void showQuitDialog(int variant) {
        // Without a fragment manager, for example once the fragment is detached, the dialog is not
        // shown.
        if (getFragmentManager() != null) {
            final LessonQuitDialogFragment quitDialog = LessonQuitDialogFragment.
                    newInstance(variant, this);
            quitDialog.showDialog(getFragmentManager());
        }
    }
}
