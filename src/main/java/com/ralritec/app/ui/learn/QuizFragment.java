/*
 * Runs one quiz screen inside a lesson: a QuizSelector view shows the quiz, and its verdict comes
 * back through onResult, which stops the answer timer. The verdict is stored either in the course
 * progress tracker with the time taken, or for shortcut runs in the parent QuizScore, which counts
 * attempts and, once finished, gives a rating. Afterwards the result panel is shown, and the check
 * button then either advances the lesson or resets through refreshNow for another try. Hints and
 * full unlocks cost XP and need a login; users without XP may be offered an upgrade, and the
 * chosen action is resumed in onPositiveAction or onActivityResult. The answered flags and the
 * shuffled answer order live in fields, so a recreated view shows the same state.
 */
package com.ralritec.app.ui.learn;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.auth.LoginFragment;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.PopupDialog;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.common.dialog.TextSizeDialog;
import com.ralritec.app.ui.discussion.DiscussionFragment;
import com.ralritec.app.ui.notifications.NotificationsController;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.views.quizzes.MultipleTypeInQuiz;
import com.ralritec.app.views.quizzes.QuizInputs;
import com.ralritec.app.views.quizzes.QuizSelector;
import com.ralritec.app.views.quizzes.TypeInQuiz;
import com.ralritec.core.models.Answer;
import com.ralritec.core.models.LessonProgress;
import com.ralritec.core.models.LessonState;
import com.ralritec.core.models.Module;
import com.ralritec.core.models.Popup;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.Quiz;
import com.ralritec.core.models.UserCourse;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import app.bundle.BundleBuilder;
import app.courses.CourseProgressTracker;
import app.courses.CurrentUser;
import app.courses.LessonQuizSession;
import app.courses.QuizScore;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.util.Date;
import java.util.List;

public class QuizFragment extends LessonFragmentBase implements QuizInputs.QuizResultListener, NotificationsController.BlockingScreen, PopupDialog.PopupListener {
    private QuizSelector quizSelector;
    private Button checkButton, resultButton, commentsButton;
    private LottieAnimationView congratulationsAnimation;
    private View hintButton, unlockButton;
    private ImageView resultIcon;
    private TextView resultText;
    private TextView attemptsText;
    private ViewGroup resultContainer, resultPopup;
    /**
     * Base text size in sp, read in onCreate from entry 1 of the lesson font size array;
     * setCurrentPosition divides by it to get a scale factor.
     */
    private float fontSizeSp;
    /**
     * Set by onResult and cleared by refreshNow; they outlive the view, so onCreateView can show
     * the result panel again without animation.
     */
    private boolean answered, answeredCorrectly;

    /**
     * Answer order taken from the selector after each setQuiz or reset and passed back into
     * setQuiz, so a recreated view keeps the order the user already saw.
     */
    private List<Answer> shuffledAnswers;
    /**
     * Start of the current attempt, kept by startTimer; onResult turns the time since then into
     * whole seconds.
     */
    private long startTimeMillis;
    private boolean timerRunning = false;
    /**
     * Which action (1 for hint, 2 for unlock) was wanted when the no-XP popup opened;
     * onPositiveAction reads it to decide what to reveal or which request code to use.
     */
    private int pendingHintMode;

    private CurrentUser profileStore;
    /**
     * Visibility reported by setUserVisibleHint before the view existed, so onCreateView can still
     * start the timer.
     */
    private boolean pendingVisible;
    /**
     * Latest visibility of this page; it starts true when the parent is not a TabFragment, because
     * then no paging hint will arrive.
     */
    private boolean userVisible2;

    /**
     * Before an answer the button checks it, unless the quiz is locked. After an answer it
     * advances the parent lesson when the answer was correct or this is a shortcut run, and
     * otherwise resets the quiz for a retry.
     */
    private void onCheckClicked() {
        if (!answered) {
            if (!isLocked()) {
                getApp().getEventsLogger().logEvent("quiz_tap_check");
                quizSelector.checkAnswers();
            }
        } else {
            if (answeredCorrectly || getLessonArgs().isShortcut()) {
                // Assumes the parent is a LessonTabFragment; the cast fails otherwise.
                LessonTabFragment parent = (LessonTabFragment) getParentFragment();
                parent.advanceLesson();
            } else {
                refreshNow();
            }
        }
    }

    /**
     * Shared flow for hint (action 1) and unlock (action 2): it bails out when locked or while the
     * selector animates, asks a guest to log in, checks the XP price, and asks for confirmation
     * before it spends the XP and runs the reveal.
     */
    private void requestHintOrUnlock(final int action, final Runnable runnable) {
        if (isLocked()) {
            return;
        }
        if (quizSelector.isAnimating()) {
            return;
        }

        // Guests get a login prompt instead of the purchase; only the positive button navigates to
        // the login page.
        if (!profileStore.isLoggedIn()) {
            int msgTitle = R.string.quiz_login_hint_title;
            int msgText = R.string.quiz_login_hint_text;
            MessageDialog dialog = MessageDialog.createWithOptions(getContext(), msgTitle, msgText,
                    R.string.action_login, R.string.action_cancel, button -> {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            navigateToPage(LoginFragment.class);
                        }
                    });
            dialog.showDialog(getFragmentManager());
            return;
        }

        Module module = getLessonArgs().getModule();

        // Action 1 uses the module's hint price, any other action uses its skip price.
        int cost = (action == 1) ? module.getHintPrice() : module.getSkipPrice();

        if (!checkXpAvailable(cost, action)) {
            return;
        }

        // Indexed by action minus one, so action 1 picks the hint strings at index 0 and action 2
        // picks the unlock strings at index 1; any other action value would be out of range.
        int titles[] = new int[] {R.string.quiz_hint_prompt_title, R.string.quiz_unlock_prompt_title};
        int texts[] = new int[] {R.string.quiz_hint_prompt_text, R.string.quiz_unlock_prompt_text};

        // The prompt text is filled with the price and the current XP balance.
        String text = getString(texts[action - 1], cost, getCourseSession().getProgressTracker().getXp());

        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
        builder.setTitle(titles[action - 1]);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.action_ok);
        builder.setNegativeButton(R.string.action_cancel);
        builder.setListener(new MessageDialog.ResultListener() {
            @Override
            public void onResult(int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    // The balance is checked again at confirm time, since it can change while the
                    // dialog is open; when it is short, the no-XP dialog appears instead.
                    if (!checkXpAvailable(cost, action)) {
                        return;
                    }
                    // XP is spent before the reveal runs; the quiz id and action are passed so the
                    // tracker can record what was bought.
                    getCourseSession().getProgressTracker().spendXp(getLessonArgs().getQuizId(), cost, action);
                    runnable.run();
                }
            }
        });

        builder.show(getFragmentManager());
    }

    /**
     * Fills the result panel: the icon, text and colour follow the verdict. A back button shows
     * only for a wrong answer outside shortcut runs and when the lesson type is not 1, and a wrong
     * shortcut answer shows how many attempts are left. When expand is true the panel slides in,
     * which is skipped when the state is only being restored.
     */
    private void showResult(boolean correct, boolean expand) {
        boolean isShortcut = getLessonArgs().isShortcut();

        resultButton.setVisibility(!correct && !isShortcut && getLessonArgs().getLesson().getType() != 1 ? View.VISIBLE : View.GONE);
        resultIcon.setImageResource(correct ? R.drawable.quiz_correct_icon : R.drawable.quiz_wrong_icon);
        resultText.setText(correct ? R.string.quiz_correct_text : R.string.quiz_wrong_text);
        resultText.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(),
                correct ? R.color.correct_text : R.color.wrong_text));
        if (isShortcut && !correct) {
            // The plural form and the number shown both come from the remaining attempt count, so
            // 1 attempt picks the singular string.
            int attempts = getParentSession().getAttempts();
            attemptsText.setText(getResources().getQuantityString(R.plurals.quiz_shortcut_attempts_left, attempts, attempts));
            attemptsText.setVisibility(View.VISIBLE);
        } else {
            attemptsText.setVisibility(View.GONE);
        }

        if (!isShortcut) {
            commentsButton.setVisibility(View.VISIBLE);
            resultContainer.setVisibility(View.VISIBLE);
        } else {
            resultContainer.setVisibility(View.VISIBLE);
        }
        if (expand) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            resultPopup.setAnimation(animation);
            commentsButton.setAnimation(animation);
        }
        // A correct answer and any shortcut answer show continue, since onCheckClicked advances in
        // both cases; a wrong normal answer shows retry.
        checkButton.setText(correct || isShortcut ? R.string.action_continue : R.string.action_retry);

        // The celebration animation plays only for a correct answer on the last onboarding lesson
        // of the parent.
        if (correct && ((LessonTabFragment) getParentFragment()).isLastOnboardingLesson()) {
            congratulationsAnimation.playAnimation();
        }
    }

    /**
     * Lets the user drag the result popup up and down inside the result container while a short
     * touch still counts as a click.
     */
    private void setupDragListener() {
        resultPopup.setOnTouchListener(new View.OnTouchListener() {
            private float startRawY, dragOffset, minY, maxY;
            private final float clickSlop = getResources().getDimension(R.dimen.max_click_drag);
            private boolean clickPending;

            @Override
            public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startRawY = e.getRawY();
                        // The gap between the popup top and the finger is kept, so the popup moves
                        // with the finger: if the popup is at y=500 and the touch at rawY=520, the
                        // offset is -20, and a move to rawY=600 places it at 580.
                        dragOffset = resultPopup.getY() - startRawY;
                        // The top limit sits below the header area from getTopMarginOffset, and
                        // the bottom limit keeps the whole popup inside the container.
                        minY = resultContainer.getY() + getTopMarginOffset();
                        maxY = minY + resultContainer.getHeight() - resultPopup.getHeight();
                        clickPending = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release with no movement beyond the slop is passed on as a click,
                        // which onClick handles for the result popup.
                        if (clickPending) {
                            resultPopup.performClick();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float currentRawY = e.getRawY();
                        // The new position is clamped to the range minY..maxY taken at touch down.
                        resultPopup.setY(Math.min(maxY, Math.max(minY, currentRawY + dragOffset)));
                        if (Math.abs(startRawY - currentRawY) > clickSlop) {
                            clickPending = false;
                        }
                        break;

                    // Other actions, such as cancel, are not consumed.
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    private void shareQuiz() {
        ShareUtils.shareBitmap(quizSelector.captureBitmap());
    }

    /**
     * Remembers the wanted action for onPositiveAction, then shows the unlock popup in the child
     * fragment manager unless it is already showing.
     */
    private void showNoXpDialog(int action) {
        pendingHintMode = action;

        Popup popup = new Popup(getString(R.string.quiz_hint_no_xp_title),
                getString(R.string.quiz_hint_no_xp_text),
                getString(R.string.action_ok));
        PopupDialog.newUnlockLessonsInstance(popup).showIfNotShowing(getChildFragmentManager());
    }

    /**
     * Points at the comments button after a wrong answer. The stored count only goes up when the
     * user dismisses the target, so it is shown until three dismissals: with a stored count of 2,
     * clickedCount is 3 and it shows; after another dismissal the stored count is 3, clickedCount
     * becomes 4 and it no longer shows.
     */
    private void showCommentsShowcase() {
        final int clickedCount = getApp().getPreferences().getInt("quiz_comments_target_clicked_count", 0) + 1;
        if (clickedCount <= 3) {
            // The 200 ms delay lets the result panel lay out first; the check is then repeated
            // because state may have changed meanwhile.
            commentsButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!canAutoOpenComments()) {
                        return;
                    }

                    suppressInterstitial();

                    TapTarget builder = TapTarget.forView(commentsButton,
                            getResources().getString(R.string.discover_quiz_comments_title),
                            getResources().getString(R.string.discover_quiz_comments_text));
                    builder.outerCircleColorInt(
                            ColorUtils.resolveThemeColor(getContext(), R.attr.colorAccent));
                    builder.drawShadow(true);
                    builder.tintTarget(false);
                    builder.targetRadius(72);
                    // The target view is registered as a pending callback with the base class;
                    // tapping the target opens the comments as a real button click would.
                    addPendingCallback(TapTargetView.showFor(getActivity(), builder, new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                            commentsButton.performClick();
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            super.onTargetDismissed(view, userInitiated);
                            if (userInitiated) {
                                getApp().getPreferences().setInt(
                                        "quiz_comments_target_clicked_count", clickedCount);
                            }
                        }
                    }));
                }
            }, 200);
        }
    }

    @Override
    protected int getTopMarginOffset() {
        int appBar = super.getTopMarginOffset();
        return appBar + getResources().getDimensionPixelSize(R.dimen.quiz_details_height);
    }

    /**
     * Does nothing if the timer is already running, so repeated visibility events keep the first
     * start time.
     */
    private void startTimer() {
        if (timerRunning) {
            return;
        }
        startTimeMillis = System.currentTimeMillis();
        timerRunning = true;
    }

    /**
     * Stopping also hides the keyboard, since this runs when the page is left or answered.
     */
    private void stopTimer() {
        if (!timerRunning) {
            return;
        }
        timerRunning = false;
        getApp().hideKeyboard();
    }

    /**
     * The unlock showcase flag is set on any unlock tap, so the showcase no longer points at a
     * button the user already found.
     */
    private void unlockQuiz() {
        getApp().getPreferences().setBoolean("showcase_quiz_unlock", true);
        requestHintOrUnlock(2, new Runnable() {
            @Override
            public void run() {
                quizSelector.revealAll();
            }
        });
    }

    private void refreshLessonState() {
        getCourseSession().syncProgress();
    }

    /**
     * Returns true when the tracker has at least cost XP. Otherwise it shows a no-XP dialog and
     * returns false; closing that dialog leads to the unlock popup only when interaction is not
     * blocked and the "unlock-lessons" feature is enabled in the auth cache.
     */
    private boolean checkXpAvailable(int cost, final int action) {
        if (!getCourseSession().getProgressTracker().hasXp(cost)) {
            MessageDialog dialog = MessageDialog.createWithListener(getContext(),
                    R.string.quiz_hint_no_xp_title, R.string.quiz_hint_no_xp_text, R.string.action_ok,
                    new MessageDialog.ResultListener() {
                        @Override
                        public void onResult(int button) {
                            if (!isInteractionBlocked() && getApp().getAuthCache().isEnabled("unlock-lessons")) {
                                showNoXpDialog(action);
                            }
                        }
                    });
            dialog.showDialog(getFragmentManager());
            return false;
        }
        return true;
    }

    private void syncCourse() {
        // Add the course to the user's profile if it isn't there yet.
        int skillId = getCourseSession().getCourseId();
        Profile profile = getApp().getUserManager().getProfile();
        UserCourse existing = (profile != null) ? profile.getSkill(skillId) : null;
        if (profile != null && existing == null) {
            if (isOnboardingFlow()) {
                ParamMap params = ParamMap.create()
                        .add("courseId", skillId)
                        .add("enable", Boolean.TRUE);
                getApp().getWebService().request(ServiceResult.class, "Profile/ToggleCourse", params, result -> {
                    if (result.isSuccessful()) {
                        getApp().getUserManager().reloadProfile(null);
                    }
                });
            } else {
                existing = UserCourse.from(getCourseSession().getCourse());
                profile.getSkills().add(existing);
                getApp().getUserManager().saveProfile();
            }
        }
    }

    /**
     * Returns true, after showing a locked message, when a normal quiz may not be taken yet.
     * Shortcut runs and blocked sessions are never locked here. A lesson in state 1 is open, and
     * in state 2 the quiz is open only if every quiz before it in the lesson is completed.
     */
    private boolean isLocked() {
        if (!getLessonArgs().isShortcut() && !isInteractionBlocked()) {
            CourseProgressTracker tracker = getCourseSession().getProgressTracker();
            LessonState lessonState = tracker.getLessonState(getLessonArgs().getLessonId());
            if (lessonState.getState() == 1) {
                return false;
            }
            if (lessonState.getState() == 2) {
                LessonProgress progress = tracker.getLessonProgress(getLessonArgs().getLessonId());
                // The quizzes are walked in lesson order: reaching this quiz before any incomplete
                // one means it is open, and the first incomplete earlier quiz, or missing
                // progress, ends the walk as locked.
                for (Quiz quiz : getLessonArgs().getLesson().getQuizzes()) {
                    if (quiz.getId() == getLessonArgs().getQuizId()) {
                        return false; // All earlier quizzes are completed
                    }
                    if (progress == null || !progress.isQuizCompleted(quiz.getId())) {
                        break;
                    }
                }
            }
            MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
            builder.setTitle(R.string.quiz_locked_popup_title);
            builder.setMessage(R.string.quiz_locked_popup_message);
            builder.setPositiveButton(R.string.action_ok);
            builder.show(getFragmentManager());
            return true;
        }
        return false;
    }

    /**
     * The hint showcase flag is set on any hint tap, as unlockQuiz does for the unlock showcase.
     */
    private void requestHint() {
        getApp().getPreferences().setBoolean("showcase_quiz_hint", true);
        requestHintOrUnlock(1, new Runnable() {
            @Override
            public void run() {
                quizSelector.revealHint();
            }
        });
    }

    /**
     * Returns the course session's isProUnlocked flag; isLocked, checkXpAvailable and the shortcut
     * failure dialog all take their decision from it.
     */
    private boolean isInteractionBlocked() {
        return getCourseSession().isProUnlocked();
    }

    /**
     * Resets the attempt: clears the answered flag, resets the selector, makes hint and unlock
     * clickable again, takes the new answer order, hides the result panel and restarts the timer
     * only if the page is visible. The selector is null when onCreateView returned early for a
     * pro-locked lesson.
     */
    @Override
    public void refreshNow() {
        super.refreshNow();

        answered = false;
        if (quizSelector != null) {
            quizSelector.reset();
            if (unlockButton != null) unlockButton.setClickable(true);
            if (hintButton != null) hintButton.setClickable(true);
            shuffledAnswers = quizSelector.getShuffledAnswers();
            resultContainer.setVisibility(View.GONE);
            checkButton.setText(R.string.quiz_check_button);
            if (userVisible2) {
                startTimer();
            }
            showShowcase();
        }
    }

    @Override
    public void navigateBack() {
        if (getParentFragment() instanceof LessonTabFragment) {
            LessonTabFragment parent = (LessonTabFragment) getParentFragment();
            parent.navigateBack();
        } else {
            super.navigateBack();
        }
    }

    @Override
    public void onPositiveAction(String action) {
        if (getApp().getUserManager().isProActive()) {
            if (getApp().getWebService().isNetworkAvailable()) {
                if (pendingHintMode == 2) {
                    quizSelector.revealAll();
                } else {
                    quizSelector.revealHint();
                }
                refreshLessonState();
            } else {
                Snackbar.make(getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            int requestCode = pendingHintMode == 2 ? 1 : 2;
            navigateForResultWithBundle(ChooseSubscriptionFragment.class,
                    ChooseSubscriptionFragment.buildArgs(true, "quiz-course-unlock"), requestCode);
        }
    }

    /**
     * A lesson is pro-locked when it is marked pro and the user has no active pro subscription; a
     * missing lesson is not locked.
     */
    private boolean isProLocked() {
        return getLessonArgs().getLesson() != null &&
                getLessonArgs().getLesson().isPro() && !getApp().getUserManager().isProActive();
    }

    @Override
    protected int getCommentType() {
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Menu items come from quiz_menu, and their state is set in onPrepareOptionsMenu.
        setHasOptionsMenu(true);

        // The user manager is kept for the login check in requestHintOrUnlock.
        profileStore = getApp().getUserManager();

        fontSizeSp = getResources().getIntArray(R.array.lesson_font_size_values_sp)[1];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View rootView = inflater.inflate(R.layout.adaptive_fragment_quiz, container, false);

        getApp().hideKeyboard();

        checkButton = (Button) rootView.findViewById(R.id.quiz_check_button);
        congratulationsAnimation = (LottieAnimationView) rootView.findViewById(R.id.congratulations_animation_view);

        resultContainer = (ViewGroup) rootView.findViewById(R.id.quiz_result);
        resultPopup = (ViewGroup) rootView.findViewById(R.id.quiz_result_popup);
        resultIcon = (ImageView) rootView.findViewById(R.id.quiz_result_icon);
        resultText = (TextView) rootView.findViewById(R.id.quiz_result_text);
        attemptsText = (TextView) rootView.findViewById(R.id.quiz_result_attempts);
        resultButton = (Button) rootView.findViewById(R.id.quiz_result_button);
        // All these clicks go through onClick, which switches on the view id.
        resultButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        resultPopup.setOnClickListener(this);

        commentsButton = (Button) rootView.findViewById(R.id.quiz_comments_button);

        if (isProLocked()) {
            View itemContainer = rootView.findViewById(R.id.container);
            itemContainer.setVisibility(View.GONE);
            View lockedUi = rootView.findViewById(R.id.get_pro_layout);
            lockedUi.setVisibility(View.VISIBLE);
            View button = rootView.findViewById(R.id.get_pro_button);
            button.setOnClickListener(view -> {
                BundleBuilder builder = new BundleBuilder();
                builder.putBoolean("is_ad", true);
                builder.putString("ad_key", "lesson-item");
                navigateToPageWithBundle(ChooseSubscriptionFragment.class, builder.getBundle());
            });
            return rootView;
        }

        quizSelector = (QuizSelector) rootView.findViewById(R.id.quiz_selector);
        quizSelector.setListener(this);
        quizSelector.setNightMode(getMainActivity().isNightMode());
        quizSelector.setInputListener(new QuizInputs.QuizInputListener() {
            @Override
            public void onHideKeyboard() {
                getApp().hideKeyboard();
            }

            @Override
            public void onShowKeyboard(View view) {
                getApp().showKeyboard(view);
            }
        });
        // The saved order is passed back so a recreated view keeps the same answers; the order in
        // effect is then read back.
        quizSelector.setQuiz(getLessonArgs().getQuiz(), shuffledAnswers);
        shuffledAnswers = quizSelector.getShuffledAnswers();
        setupDragListener();
        
        commentsButton.setVisibility(View.GONE);
        // Outside a TabFragment the page counts as visible at once, since no paging hint will
        // come.
        userVisible2 = !(getParentFragment() instanceof TabFragment);
        // A result kept from before the view was recreated is shown again without animation, with
        // input disabled.
        if (answered) {
            showResult(answeredCorrectly, false);
            quizSelector.setInputDisabled(true);
        } else {
            if (userVisible2 || pendingVisible) {
                startTimer();
            }
        }

        bindHeader(rootView);
        showShowcase();

        int fontSizeIndex = getApp().getSettings().getFontSize();
        // A stored font size of 0 selects the default base size; any other stored value is passed
        // as the size itself.
        setCurrentPosition((fontSizeIndex == 0) ? (int)fontSizeSp : fontSizeIndex);
        // Phones in landscape get extra horizontal padding around the quiz content.
        if (!getApp().isTabletDevice() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            quizSelector.setScrollHorizontalPadding(getResources().getDimensionPixelSize(R.dimen.quiz_horizontal_padding));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stopping the timer with the view also hides the keyboard.
        stopTimer();
        super.onDestroyView();
    }

    @Override
    public void onNegativeAction() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.quiz_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean proLocked = isProLocked();
        // Reset is off for a pro-locked lesson and after a shortcut answer, so a recorded shortcut
        // attempt cannot be redone; discussion shows only in the onboarding flow for non-shortcut
        // quizzes.
        menu.findItem(R.id.action_reset)
                .setEnabled(!proLocked && !(getLessonArgs().isShortcut() && answered));
        menu.findItem(R.id.action_share).setVisible(!proLocked);
        menu.findItem(R.id.action_discuss).setVisible(!proLocked && !getLessonArgs().isShortcut() && isOnboardingFlow());
        menu.findItem(R.id.action_text_size).setEnabled(!proLocked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reset:
                refreshNow();
                return true;
            case R.id.action_text_size:
                TextSizeDialog dialog = new TextSizeDialog();
                dialog.setSizeOptions(R.array.lesson_font_size_values_sp, R.array.font_size_names);
                dialog.setSelectedSize(getApp().getSettings().getFontSize());
                // The dialog reports the chosen size back through setCurrentPosition on this
                // fragment.
                dialog.setListener(QuizFragment.this);
                dialog.showDialog(getFragmentManager());
                return true;
            case R.id.action_share:
                shareQuiz();
                return true;
            case R.id.action_discuss:
                // The discussion search uses the lesson's tags as its query.
                navigateToDestination(DiscussionFragment.newSearchInstance(
                        getLessonArgs().getLesson().getTags()));
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setCurrentPosition(int fontSize) {
        int fontScale = (int) (fontSize * (getResources().getInteger(
                R.integer.quiz_font_scale_percent) / 100.0F));
        quizSelector.setFontScale(fontScale / fontSizeSp);
    }

    @Override
    public void onPageReset(int index) {
        super.onPageReset(index);
        // Clears any leftover vertical shift of the result popup when the page is reset.
        resultPopup.setTranslationY(0);
    }

    /**
     * Shows a one-time showcase once the quiz has been tried more than twice: the unlock button
     * first, and on later views the hint button when the quiz has hints (hint mode not 10). Each
     * flag is written as the showcase opens, so each appears at most once.
     */
    protected void showShowcase() {
        if (getView() == null || !canAutoOpenComments() || answered) {
            return;
        }

        LessonQuizSession args = getLessonArgs();
        CourseProgressTracker tracker = getCourseSession().getProgressTracker();
        if (tracker.getAttempts(args.getLessonId(), args.getQuizId()) > 2) {
            if (!getApp().getPreferences().getBoolean2("showcase_quiz_unlock", false)) {
                // Posted so the button has been laid out before the target is measured; the check
                // runs again because state may change before the post runs.
                unlockButton.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!canAutoOpenComments()) {
                            return;
                        }

                        getApp().getPreferences().setBoolean("showcase_quiz_unlock", true);
                        suppressInterstitial();
                        TapTarget builder = TapTarget.forView(unlockButton,
                                getString(R.string.quiz_unlock_showcase_title),
                                getString(R.string.quiz_unlock_showcase_message));
                        builder.outerCircleColorInt(
                                ColorUtils.resolveThemeColor(getContext(), R.attr.colorAccent));
                        builder.tintTarget(false);
                        builder.transparentTarget(getMainActivity().isNightMode());
                        builder.drawShadow(true);
                        addPendingCallback(TapTargetView.showFor(getActivity(), builder, new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);
                                unlockButton.performClick();
                            }
                        }));
                    }
                });
            } else if (quizSelector.getHintMode() != 10 && !getApp().getPreferences().getBoolean2("showcase_quiz_hint", false)) {
                hintButton.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!canAutoOpenComments()) {
                            return;
                        }

                        getApp().getPreferences().setBoolean("showcase_quiz_hint", true);
                        suppressInterstitial();
                        TapTarget builder = TapTarget.forView(hintButton,
                                getString(R.string.quiz_hint_showcase_title),
                                getString(R.string.quiz_hint_showcase_message));
                        builder.outerCircleColorInt(
                                ColorUtils.resolveThemeColor(getContext(), R.attr.colorAccent));
                        builder.tintTarget(false);
                        builder.transparentTarget(getMainActivity().isNightMode());
                        builder.drawShadow(true);
                        addPendingCallback(TapTargetView.showFor(getActivity(), builder, new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);
                                hintButton.performClick();
                            }
                        }));
                    }
                });
            }
        }
    }

    @Override
    public boolean isBlocking() {
        return !getApp().isTabletDevice();
    }

    @Override
    public boolean isBlockingNavigation() {
        super.isBlockingNavigation();
        return getLessonArgs().isShortcut() && !getParentSession().isFinished();
    }

    @Override
    public void setVisibilityCallback(final AppFragment.VisibilityCallback callback) {
        // The positive button confirms leaving the run, and any other button keeps the user here;
        // the answer goes back through the callback.
        MessageDialog dialog = MessageDialog.createWithOptions(getContext(),
                R.string.quiz_shortcut_leave_title,
                R.string.quiz_shortcut_leave_text,
                R.string.challenge_leave_dialog_button_text,
                R.string.action_cancel,
                new MessageDialog.ResultListener() {
                    @Override
                    public void onResult(int button) {
                        callback.run(button == DialogInterface.BUTTON_POSITIVE);
                    }
                });
        dialog.showDialog(getFragmentManager());
    }

    @Override
    public boolean isTransparent() {
        return !isCommentsOpen() &&
                (timerRunning &&
                (getLessonArgs().getQuiz().getType() == 2 ||
                        getLessonArgs().getQuiz().getType() == 3 ||
                        getLessonArgs().isShortcut()));
    }

    /**
     * Wires the hint and unlock buttons and shows the quiz position starting at 1, so index 0 of 5
     * reads as 1 of 5. Shortcut runs hide both buttons, and quizzes with hint mode 10 hide the
     * hint button.
     */
    public void bindHeader(View rootView) {
        TextView numberText = (TextView)rootView.findViewById(R.id.quiz_info_number);

        unlockButton = rootView.findViewById(R.id.quiz_unlock_button);
        hintButton = rootView.findViewById(R.id.quiz_hint_button);
        unlockButton.setOnClickListener(this);
        hintButton.setOnClickListener(this);

        numberText.setText(getString(R.string.quiz_number_format,
                getLessonArgs().getQuizIndex() + 1, getLessonArgs().getQuizCount()));

        if (getLessonArgs().isShortcut()) {
            hintButton.setVisibility(View.GONE);
            unlockButton.setVisibility(View.GONE);
        } else {
            hintButton.setVisibility(quizSelector.getHintMode() == 10 ?
                    View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 (unlock) reveals all and 2 (hint) reveals a hint, only after a successful
        // subscription. The reveal is posted to the selector so it runs after the view is ready,
        // and progress is then synced.
        if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                quizSelector.post(new Runnable() {
                    @Override
                    public void run() {
                        quizSelector.revealAll();
                    }
                });
            } else {
                quizSelector.post(new Runnable() {
                    @Override
                    public void run() {
                        quizSelector.revealHint();
                    }
                });
            }
            refreshLessonState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each request here is matched by a release with the same arguments in onPause.
        getApp().getRoutingManager().request(1, 2);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // A tap on the popup acts like the check button only after a correct answer, by
            // falling through to the next case; otherwise it does nothing.
            case R.id.quiz_result_popup:
                if (!answeredCorrectly) {
                    break;
                }
            case R.id.quiz_check_button:
                onCheckClicked();
                break;

            case R.id.quiz_hint_button:
                // Hint and unlock are deferred by the base class until loading is done, under the
                // given keys.
                runAfterLoad("HintQuiz", new Runnable() {
                    @Override
                    public void run() {
                        requestHint();
                    }
                });
                break;

            case R.id.quiz_unlock_button:
                runAfterLoad("UnlockQuiz", new Runnable() {
                    @Override
                    public void run() {
                        unlockQuiz();
                    }
                });
                break;

            case R.id.quiz_result_button:
                navigateBack();
                break;

            case R.id.quiz_comments_button:
                getApp().getAnalyticsTracker().trackAction("comments_quiz_" + getLessonArgs().getQuizId());
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getRoutingManager().release(1, 2);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        userVisible2 = isVisibleToUser;
        if (quizSelector != null) {
            if (isVisibleToUser) {
                startTimer();
            } else {
                stopTimer();
                if (quizSelector.getQuizView() instanceof TypeInQuiz ||
                        quizSelector.getQuizView() instanceof MultipleTypeInQuiz) {
                    quizSelector.getQuizView().clearFocus();
                }
            }
        } else {
            pendingVisible = isVisibleToUser;
        }

        if (answered && !isVisibleToUser) {
            refreshNow();
        }

        if (!answered && quizSelector != null && isVisibleToUser) {
            showShowcase();
        }
    }

    @Override
    public void onResult(int result) {
        answered = true;
        answeredCorrectly = (result == 1);
        stopTimer();
        getApp().getRoutingManager().play(result == 1 ? 1 : 2);
        LessonQuizSession args = getLessonArgs();
        // In a shortcut run the answer is stored on the parent score. No attempts left ends the
        // run with a failure dialog, and non-pro users are also sent to the subscription page
        // after a delay. A finished run shows a completion dialog and saves a rating.
        if (args.isShortcut()) {
            QuizScore parent = getParentSession();
            parent.recordAnswer(args.getQuizIndex(), answeredCorrectly);
            if (parent.getAttempts() == 0) {
                MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                builder.setTitle(R.string.quiz_shortcut_failed_title);
                builder.setMessage(R.string.quiz_shortcut_failed_text);
                builder.setPositiveButton(R.string.action_ok);
                builder.setListener(new MessageDialog.ResultListener() {
                    @Override
                    public void onResult(int button) {
                        // The parent gets RESULT_OK only when interaction is not blocked; the
                        // screen closes either way.
                        if (!isInteractionBlocked()) {
                            Fragment parent = getParentFragment();
                            if (parent instanceof AppFragment) {
                                ((AppFragment) parent).setResultAndReturn(Activity.RESULT_OK);
                            }
                        }
                        navigateBack();
                    }
                });
                builder.show(getFragmentManager());

                if (!getApp().getUserManager().isProActive()) {
                    navigateToPageDelayed(ChooseSubscriptionFragment.class, ChooseSubscriptionFragment.buildArgs(true,
                            "shortcut_fail"));
                }
            } else if (parent.isFinished()) {
                MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                builder.setTitle(R.string.quiz_shortcut_completed_title);
                builder.setMessage(R.string.quiz_shortcut_completed_text);
                builder.setPositiveButton(R.string.action_continue);
                builder.setListener(new MessageDialog.ResultListener() {
                    @Override
                    public void onResult(int button) {
                        navigateBack();
                    }
                });
                builder.show(getFragmentManager());
                // Percent correct, truncated to int. Up to 85 gives 3 stars, up to 95 gives 4, and
                // above that 5: 9 of 10 correct is 90 and gives 4.
                int percentage = (int)(100f * parent.getCorrectCount() / parent.getQuestionCount());
                float rating = 5;
                if (percentage <= 85) {
                    rating = 3;
                } else if (percentage <= 95) {
                    rating = 4;
                }

                CourseProgressTracker tracker = getCourseSession().getProgressTracker();
                tracker.setRating(parent.getMaxScore(), rating);
            }
        } else {
            // Whole seconds since the timer started, with any fraction dropped: 12,700 ms gives
            // 12.
            int duration = (int)((new Date().getTime() - startTimeMillis) / 1000);
            getCourseSession().getProgressTracker().recordAnswer(getLessonArgs().getLessonId(),
                    getLessonArgs().getQuizId(), (result == 1), duration);
            // Only wrong answers lead to the comments showcase.
            if (!answeredCorrectly) {
                showCommentsShowcase();
            }
        }
        // Hint and unlock are disabled once answered; refreshNow enables them again.
        if (unlockButton != null) unlockButton.setClickable(false);
        if (hintButton != null) hintButton.setClickable(false);

        showResult(answeredCorrectly, true);

        // A correct answer makes sure the course is in the user's profile.
        if (answeredCorrectly) {
            syncCourse();
        }
    }
}
