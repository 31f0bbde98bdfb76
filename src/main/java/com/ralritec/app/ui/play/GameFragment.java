/*
 * Runs one player's side of a five-round quiz contest against an opponent. Each round animates a
 * round label in, then the challenge in a QuizSelector, then starts a countdown. The answer shows
 * a correct, wrong or time-out label and is pushed to the web service. The end of the result-text
 * animation and the server reply each signal a RoundListener, and its onBothArrived override
 * starts the next round. roundIndex, answerPending and stopped are shared between the callbacks
 * and the lifecycle methods. Per-contest preference keys carry the round number and an unsent
 * answer across onStop/onStart and view recreation. After round five the fragment reports the
 * tallies and shows an interstitial or a plain ad page.
 */
package com.ralritec.app.ui.play;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ads.PlainAdItem;
import com.ralritec.app.ads.ProviderAdItem;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.RoundListener;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.app.views.quizzes.QuizSelector;
import com.ralritec.app.views.quizzes.QuizInputs;
import com.ralritec.core.models.challenge.Challenge;
import com.ralritec.core.models.challenge.ChallengeResult;
import com.ralritec.core.web.GetPracticeResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;

import app.bundle.BundleBuilder;

import java.util.ArrayList;

/**
 * roundIndex always equals the number of player results. It starts as the size of the player's
 * result list and grows only when the server accepts a pushed result, at which point that result
 * is appended.
 */
public class GameFragment extends BasePlayFragment {

    private static final String TAG = "play";

    private Button answerButton;

    private TextView roundText;
    private QuizSelector quizSelector;
    private RoundTimer roundTimer;

    private View buttonContainer;

    private ProgressBar timerBar;
    private TextView answerResultText;

    private AvatarDraweeView playerAvatar;
    private AvatarDraweeView opponentAvatar;

    private TextView playerName;
    private TextView opponentName;

    private TextView playerLevel;
    private TextView opponentLevel;

    private TextView scoreText;

    /**
     * Answer code from the selector: 1 is correct, 0 is wrong (rewritten to -1 after a timer
     * expiry), -1 is timed out. pushResult marks the round completed only for 1.
     */
    private int chosenAnswer;
    private int roundIndex;
    /**
     * Correct answers for the player, seeded from the stored results in setupHeader and
     * incremented on each answer of 1.
     */
    private int correctCount;

    /**
     * Indexed like the contest's challenges, holding null where the opponent has no result for
     * that challenge.
     */
    private ChallengeResult[] opponentResults;

    /**
     * Set by RoundTimer.onFinish just before it forces checkAnswer, so an answer of 0 is then
     * shown and sent as a time-out.
     */
    private boolean timedOut = false;
    /**
     * True while a pushed result has not been accepted; onStop then saves chosenAnswer, and
     * onStart skips restarting the round.
     */
    private boolean answerPending = false;
    /**
     * Base font size, taken as the second entry of the font-size array; applyFontScale divides by
     * it.
     */
    private float standardSize;

    private InterstitialAd interstitialAd;
    private PlainAdItem pendingAd;


    /**
     * Set in onStop and cleared in onStart; while set, onBothArrived does not start the next
     * round, and onStart does it instead.
     */
    private boolean stopped;

    private Challenge[] challenges;
    private RoundListener roundListener;
    private LoadingView loadingView;
    private ResultCallback resultCallback;

    private interface ResultCallback {
        void onResult(GetPracticeResult result);
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public View getHeaderView() {
        return opponentAvatar;
    }

    @Override
    public View getFooterView() {
        return playerAvatar;
    }

    @Override
    public void applyTopMargin(int topMargin) {
        super.applyTopMargin(topMargin);
        applyFontScale();
    }

    /**
     * Pairs each challenge with the opponent result carrying the same challenge id by scanning
     * every result for every challenge; when ids repeat, the last match wins. Example: challenge
     * ids [7, 9] and results for [9, 7] give slots [result 7, result 9]. If the opponent has no
     * result list, every slot stays null and the opponent's count is zero.
     */
    private void matchOpponentResults() {
        this.opponentResults = new ChallengeResult[contest.getChallenges().length];
        ArrayList<ChallengeResult> resutls = contest.getOpponent().getResults();
        if (resutls == null) return;

        for (int i = 0; i < contest.getChallenges().length; i++) {
            for (int j = 0; j < resutls.size(); j++) {
                if (contest.getChallenges()[i].getId() == resutls.get(j).getChallengeId()) {
                    this.opponentResults[i] = resutls.get(j);
                }
            }
        }
    }

    /**
     * Sends the current round's challenge id, so it must run before the success callback
     * increments roundIndex. Any roundResult other than 1 is sent as not completed.
     */
    public void pushResult(int roundResult, final ResultCallback callback) {
        getApp().getWebService().request(GetPracticeResult.class,
                "Challenge/PushContestResult",
                ParamMap.create()
                        .add("contestId", this.contest.getId())
                        .add("challengeId", this.contest.getChallenges()[roundIndex].getId())
                        .add("isCompleted", roundResult == 1),
                callback::onResult);
    }

    /**
     * Requests an ad only when the account manager knows the challenge interstitial unit. A
     * provider ad becomes an InterstitialAd that is loaded now and shown by startRound after the
     * last round. A plain ad is kept in pendingAd for the same branch. The callback returns false
     * once the view is gone or the item is of neither type.
     */
    private void loadInterstitial() {

        App app = App.getInstance();

        if (app.getAccountManager().hasAdUnit(app.getString(R.string.challenge_interstitial))) {
            app.getAccountManager().requestAd(app.getString(R.string.challenge_interstitial),
                    adItem -> {
                        if (!isViewActive()) {
                            return false;
                        }
                        if (adItem instanceof ProviderAdItem) {
                            interstitialAd = new InterstitialAd(getContext());
                            interstitialAd.setAdUnitId(((ProviderAdItem) adItem).getProviderId());
                            interstitialAd.loadAd(new AdRequest.Builder().build());

                            app.getAccountManager().registerInterstitial(interstitialAd);
                            return true;
                        } else if (adItem instanceof PlainAdItem) {
                            this.pendingAd = (PlainAdItem) adItem;
                            return true;
                        }

                        return false;
                    });
        }
    }

    /**
     * Fades the result text out and slides it up half a screen, both after a 600 ms delay. Unless
     * the fragment is stopped, it then starts the next round after another 600 ms. From round
     * index 5 on, it first hides the quiz and the round label, because startRound then ends the
     * contest instead of showing a question.
     */
    private RoundListener roundListener() {
        return new RoundListener() {

            @Override
            public void onBothArrived() {

                // fade out answer text
                ViewPropertyAnimatorCompat fadeIn = ViewCompat.animate(answerResultText).alpha(0f);
                fadeIn.setStartDelay(600);
                fadeIn.setDuration(600);
                fadeIn.start();

                ViewPropertyAnimatorCompat moveUp = ViewCompat.animate(answerResultText)
                        .setStartDelay(600)
                        .setInterpolator(new DecelerateInterpolator())
                        .translationY(-screenHeight / 2)
                        .setDuration(600);
                moveUp.start();

                // When stopped, the round is not started here; onStart sees the saved round number
                // below roundIndex and starts it.
                if (!stopped) {
                    Log.d(TAG, "twoeventlistener was not stopped");
                    if (roundIndex >= 5) {
                        quizSelector.setVisibility(View.GONE);
                        roundText.setVisibility(View.GONE);
                    }
                    startRound(600);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.game_fragment,
                container, false);

        answerButton = view.findViewById(R.id.answer_button);
        roundText = view.findViewById(R.id.round_number);
        quizSelector = view.findViewById(R.id.quiz_selector);
        buttonContainer = view.findViewById(R.id.button_container);
        timerBar = view.findViewById(R.id.challenge_timer);
        answerResultText = view.findViewById(R.id.answer_result_text);
        playerAvatar = view.findViewById(R.id.player_header_avatar);
        opponentAvatar = view.findViewById(R.id.opponent_header_avatar);

        playerName = view.findViewById(R.id.player_header_name);
        opponentName = view.findViewById(R.id.opponent_header_name);

        playerLevel = view.findViewById(R.id.player_header_level);
        opponentLevel = view.findViewById(R.id.opponent_header_level);

        scoreText = view.findViewById(R.id.header_score);
        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);

        // Puts the round label, quiz and result text transparent and below their resting places
        // before anything animates them in.
        resetRoundViews();

        // On success it advances the round, appends the accepted result, signals the second
        // arrival, restores the main view and clears answerPending. On a missing connection it
        // switches to loading mode 2, whose retry listener re-pushes chosenAnswer. On any other
        // error it shows the error dialog, but only if the view is still active. In both failure
        // cases answerPending stays true.
        this.resultCallback = result -> {
            Log.d(TAG, "result");
            if (result.isSuccessful()) {
                this.roundIndex++;
                contest.getPlayer().getResults().add(result.getResult());
                this.roundListener.onSecondArrived();
                setLoadingMode(0);
                this.answerPending = false;
                Log.d(TAG, "successfull result");
            } else {
                if (result.getError() == ServiceError.NO_CONNECTION) {
                    setLoadingMode(2);
                    this.answerPending = true;
                } else {
                    if (isViewActive()) {
                        showErrorDialog();
                    }
                    this.answerPending = true;
                }
            }
        };

        quizSelector.setAllowEmptyAnswer(true);

        // The button is disabled at once and re-enabled only when the next question finishes
        // animating in. A tap while the timer is not running checks nothing.
        answerButton.setOnClickListener(v -> {
            answerButton.setClickable(false);

            if (roundTimer != null && roundTimer.running) {
                roundTimer.resetTimer();
                quizSelector.checkAnswer();
            }
        });

        quizSelector.setNightMode(this.getMainActivity().isNightMode());
        // Each answer resets the round views and animates the result text, whose end fires
        // onFirstArrived. It asks the routing manager to play 1 for a correct answer and 2
        // otherwise, then pushes the result.
        quizSelector.setListener(answer -> {

            this.resetRoundViews();
            this.chosenAnswer = answer;
            animateResultText(600);
            getApp().getRoutingManager().play(this.chosenAnswer == 1 ? 1 : 2);

            switch (answer) {
                case 1:
                    this.timedOut = false;

                    answerResultText.setText(R.string.quiz_correct_text);
                    answerResultText.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.app_accent_color));
                    correctCount++;
                    break;
                case 0:
                    // A 0 that follows a timer expiry is stored as -1, so a later save in onStop
                    // records a time-out rather than a wrong answer.
                    if (this.timedOut) {
                        this.timedOut = false;
                        answerResultText.setText(R.string.challenge_time_out_text);
                        answer = -1;
                        this.chosenAnswer = answer;
                    } else {
                        answerResultText.setText(R.string.quiz_wrong_text);
                    }

                    answerResultText.setTextColor(
                            ContextCompat.getColor(getContext(),
                                    R.color.error_color));
                    break;
                case -1:
                    answerResultText.setText(R.string.challenge_time_out_text);
                    answerResultText.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.error_color));
                    break;
            }

            getApp().hideKeyboard();

            pushResult(chosenAnswer, resultCallback);
        });

        quizSelector.setInputListener(new QuizInputs.QuizInputListener() {
            @Override
            public void onHideKeyboard() {
                getApp().hideKeyboard();
            }

            @Override
            public void onShowKeyboard(View v) {
                getApp().showKeyboard(v);
            }
        });

        // ads
        loadInterstitial();

        ThemeUtils.tintProgressBar(timerBar);

        // Must exist before onViewCreated, because a restore there replays a result whose
        // animation end calls roundListener.
        this.roundListener = roundListener();
        applyFontScale();

        return view;
    }

    /**
     * Asks before leaving. Confirming stops the timer and leaves at once if every challenge
     * already has a result. Otherwise it pushes the current round as not completed and leaves when
     * any reply arrives, provided the view is still active. Cancelling keeps the player in the
     * contest.
     */
    @Override
    public void setVisibilityCallback(AppFragment.VisibilityCallback callback) {
        MessageDialog.Builder dialogBuilder
                = MessageDialog.newBuilder(getContext());

        dialogBuilder.setTitle(R.string.challenge_leave_dialog_title);
        dialogBuilder.setMessage(R.string.challenge_leave_dialog_text);
        dialogBuilder.setNegativeButton(R.string.action_cancel);
        dialogBuilder.setPositiveButton(
                R.string.challenge_dialog_positive_button_text);

        dialogBuilder.setListener(which -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (roundTimer != null) {
                    roundTimer.resetTimer();
                }
                if (roundIndex >= contest.getChallenges().length) {
                    callback.run(true);
                    return;
                }
                setLoadingMode(1);
                pushResult(0, result -> {
                    if (isViewActive()) {
                        callback.run(true);
                    }
                });
            } else {
                callback.run(false);
            }
        });

        dialogBuilder.create().show(getChildFragmentManager(), null);
    }

    /**
     * Not cancelable, so the only way out is the button, which navigates back to this contest's
     * route.
     */
    public void showErrorDialog() {
        MessageDialog.Builder dialogBuilder
                = MessageDialog.newBuilder(getContext());

        dialogBuilder.setTitle(R.string.error_unknown_dialog_title);
        dialogBuilder.setMessage(R.string.challenge_something_went_wrong_text);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(
                R.string.challenge_dialog_positive_button_text);

        dialogBuilder.setListener(which -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                navigateToDestinationDelayed(PlayFragment.contestRoute(contest.getId()));
            }
        });

        dialogBuilder.create().show(getChildFragmentManager(), null);
    }

    /**
     * Adds the challenge level to the selector's time limit, capping the bonus at 6 s. Example: a
     * 20 s limit at level 3 gives 23 s, so 23000 ms ticking every 50 ms; level 9 gives 26 s.
     */
    public void startTimer() {

        int seconds = quizSelector.getTimeLimit();
        int level = contest.getChallenges()[roundIndex].getLevel();

        if (level < 6) {
            seconds = seconds + level;
        } else {
            seconds = seconds + 6;
        }

        roundTimer = new RoundTimer(seconds * 1000, 50);
        roundTimer.start();
    }

    /**
     * Drops the round label and result text a third of the screen, the quiz half a screen, and
     * slides the buttons a sixth down over 600 ms. Everything is left visible but transparent so
     * the entry animations can bring it up from below.
     */
    private void resetRoundViews() {
        roundText.setTranslationY(screenHeight / 3);
        answerResultText.setTranslationY(screenHeight / 3);

        ViewPropertyAnimatorCompat translateButtons = ViewCompat.animate(buttonContainer)
                .setStartDelay(0)
                .translationY(screenHeight / 6)
                .setDuration(600);
        translateButtons.start();

        quizSelector.setTranslationY(screenHeight / 2);
        quizSelector.setAlpha(0);
        answerResultText.setAlpha(0);
        roundText.setAlpha(0);

        roundText.setVisibility(View.VISIBLE);
        quizSelector.setVisibility(View.VISIBLE);
        answerResultText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The array value is an int read into a float so that applyFontScale's division is not
        // truncated.
        this.standardSize = getResources()
                .getIntArray(R.array.lesson_font_size_values_sp)[1];
        getLifecycle().addObserver(new TimeTrackerObserver(TAG));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the request in onResume, so the same two ids are held only while resumed.
        getApp().getRoutingManager().release(1, 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getRoutingManager().request(1, 2);
    }

    /**
     * Acts only after an onStop. If an answer was still unsent, it overwrites the saved result
     * with -1. Otherwise, when no timer is running and the saved round is below roundIndex, the
     * round advanced while stopped, so it starts now. Example: stopped with round 2 saved, the
     * reply raised roundIndex to 3 and onBothArrived skipped startRound; 2 < 3 starts round 3's
     * question and clears the key.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (stopped) {
            stopped = false;

            if (answerPending) {
                Log.d(TAG, "onstart answer was  not pushed");
                getApp().getPreferences().setInt(roundResultKey(), -1);
            } else {
                if (roundTimer == null || !roundTimer.running) {
                    Log.d(TAG, "onstart timer was stoped");

                    int lastRound = getApp().getPreferences().getInt(roundNoKey(), -1);

                    if (lastRound < roundIndex) {
                        startRound(0);
                        getApp().getPreferences().setInt(roundNoKey(), -1);
                    }
                }
            }
        }

        // Keeps the screen on while started; onStop clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();

        stopped = true;

        // The saved round number is compared with roundIndex in onStart and with the result count
        // in onViewCreated.
        getApp().getPreferences().setInt(roundNoKey(), roundIndex);

        if (answerPending) {
            getApp().getPreferences().setInt(roundResultKey(), chosenAnswer);
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Retries the last answer after a connection failure, with the loading view in mode 1
        // while the request runs.
        loadingView.setOnRetryListener(() -> {
            setLoadingMode(1);
            pushResult(chosenAnswer, resultCallback);
        });

        // The default -1 never equals a list size, so a restore happens only when a round number
        // was saved and still matches the stored results.
        int lastRound = getApp().getPreferences().getInt(roundNoKey(), -1);
        setupHeader(lastRound == contest.getPlayer().getResults().size());
    }

    /**
     * A restore replays the saved result through the selector's own listener, which shows the
     * result text and pushes it again. The default -1 replays as a time-out. The key is cleared
     * first so the same result is not replayed twice.
     */
    private void setupHeader(boolean shouldRestore) {
        this.roundIndex = contest.getPlayer().getResults().size();
        matchOpponentResults();

        // setup header
        playerAvatar.setUser(contest.getPlayer());
        playerAvatar.setImageURI(contest.getPlayer().getAvatarUrl());

        opponentAvatar.setUser(contest.getOpponent());
        opponentAvatar.setImageURI(contest.getOpponent().getAvatarUrl());

        playerName.setText(BadgeUtils.getBadgedName(getContext(), contest.getPlayer()));
        opponentName.setText(BadgeUtils.getBadgedName(getContext(), contest.getOpponent()));

        playerLevel.setText(String.format(getString(R.string.challenge_players_level),
                contest.getPlayer().getLevel()));
        opponentLevel.setText(String.format(getString(R.string.challenge_players_level),
                contest.getOpponent().getLevel()));

        this.challenges = contest.getChallenges();
        // Counts the player's completed results below roundIndex, which equals the result list's
        // size.
        correctCount = countPlayerCompleted(roundIndex);

        setLoadingMode(0);
        // start round
        if (shouldRestore && roundIndex < challenges.length) {
            int lastResult = getApp().getPreferences().getInt(roundResultKey(), -1);
            getApp().getPreferences().setInt(roundResultKey(), -1);
            quizSelector.getListener().onResult(lastResult);
        } else {
            startRound(0);
        }
    }

    /**
     * running turns true only on the first tick, so between start() and that tick the answer
     * button and onStart treat the timer as stopped. resetTimer refills the bar and cancels
     * without calling onFinish.
     */
    private class RoundTimer extends CountDownTimer {
        int totalMillis;
        final int maxProgress;
        boolean running = false;

        RoundTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            this.totalMillis = (int) millisInFuture;
            maxProgress = getResources().getInteger(R.integer.play_progress_max_value);
        }

        public void resetTimer() {
            this.running = false;
            timerBar.setProgress(maxProgress);
            this.cancel();
        }

        @Override
        public void onFinish() {
            this.running = false;

            // A finish after the view is gone leaves timedOut unset and checks nothing.
            if (isViewActive()) {
                timedOut = true;
                quizSelector.checkAnswer();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            this.running = true;
            // The product is computed in long before dividing, so it cannot overflow int. Example:
            // a maximum of 1000 and a 23000 ms total with 11500 ms left give 500.
            int progress = (int) (millisUntilFinished * maxProgress / totalMillis);
            timerBar.setProgress(progress);
        }
    }

    /**
     * Counts completed opponent results among the first `to` slots; `to` must not exceed the
     * number of challenges.
     */
    private int countOpponentCompleted(int to) {
        int sum = 0;
        for (int i = 0; i < to; i++) {
            if (opponentResults[i] != null && opponentResults[i].isCompleted) {
                sum++;
            }
        }

        return sum;
    }

    /**
     * Reads the player's results by position, so the list must hold at least `to` entries.
     */
    private int countPlayerCompleted(int to) {
        int sum = 0;
        ArrayList<ChallengeResult> resutls = contest.getPlayer().getResults();

        for (int i = 0; i < to; i++) {
            if (resutls.get(i).isCompleted) {
                sum++;
            }
        }

        return sum;
    }

    /**
     * From round index 5 on, it ends the contest. It reports the player's tally and the opponent's
     * completions over five rounds. It then shows a loaded interstitial, or failing that opens the
     * subscription page flagged as an ad with the plain ad's placement; with neither, only the
     * report happens. Otherwise it labels the round one-based, loads its challenge and shows the
     * running score against the opponent's completions so far.
     */
    private void startRound(long delay) {
        Log.d(TAG, "start round " + roundIndex);
        if (roundIndex >= 5) {

            // update contest screen
            listener.onContestUpdated(contest, this.correctCount, countOpponentCompleted(5));

            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else if (pendingAd != null) {
                BundleBuilder bundleBuilder = new BundleBuilder();
                bundleBuilder.putBoolean("is_ad", true);
                bundleBuilder.putString("ad_key", this.pendingAd.getPlacement());

                navigateToPageWithBundle(ChooseSubscriptionFragment.class,
                        bundleBuilder.getBundle());
            }
        } else {
            roundText.setText(String.format(getString(R.string.challenge_round_text),
                    roundIndex + 1));

            animateRoundTransition(delay, 600, 600);
            quizSelector.setQuiz(challenges[roundIndex]);

            scoreText.setText(String.format(getString(R.string.challenge_score),
                    String.valueOf(correctCount),
                    countOpponentCompleted(roundIndex)));
        }
    }

    /**
     * Chains three stages. The round label fades and slides in. When it arrives, it leaves upward
     * after 600 ms while the quiz fades and slides in. When the quiz arrives, the buttons rise in
     * 300 ms, the answer button is re-enabled and the timer starts. The countdown therefore begins
     * only once the question is fully shown.
     */
    private void animateRoundTransition(long delay, long firstDuration, long secondDuration) {

        ViewPropertyAnimatorCompat roleOfpageIn = ViewCompat.animate(roundText)
                .alpha(1)
                .setStartDelay(delay)
                .setDuration(firstDuration);
        roleOfpageIn.start();

        ViewPropertyAnimatorCompat roleOfpageSlide = ViewCompat.animate(roundText)
                .translationY(0)
                .setStartDelay(delay)
                .setDuration(firstDuration)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    ViewPropertyAnimatorCompat roleOfpageOut = ViewCompat.animate(roundText)
                            .alpha(0)
                            .setStartDelay(600)
                            .setDuration(firstDuration);
                    roleOfpageOut.start();

                    ViewPropertyAnimatorCompat roleOfpageSlideOut = ViewCompat.animate(roundText)
                            .translationY(-screenHeight / 2)
                            .setStartDelay(600)
                            .setDuration(firstDuration)
                            .setInterpolator(new DecelerateInterpolator());
                    roleOfpageSlideOut.start();

                    ViewPropertyAnimatorCompat quesionViewIn = ViewCompat.animate(quizSelector)
                            .alpha(1)
                            .setStartDelay(600)
                            .setDuration(secondDuration);
                    quesionViewIn.start();

                    ViewPropertyAnimatorCompat quesionViewSlideIn = ViewCompat.animate(quizSelector)
                            .translationY(0)
                            .setStartDelay(600)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(secondDuration)
                            .withEndAction(() -> {
                                ViewPropertyAnimatorCompat buttonsViewIn = ViewCompat.animate(buttonContainer)
                                        .translationY(0)
                                        .setStartDelay(0)
                                        .setInterpolator(new DecelerateInterpolator())
                                        .setDuration(300);
                                buttonsViewIn.start();

                                answerButton.setClickable(true);

                                if (isViewActive()) {
                                    startTimer();
                                }
                            });
                    quesionViewSlideIn.start();
                });
        roleOfpageSlide.start();
    }

    /**
     * The slide's end action is the first of the two signals the round listener waits on; the
     * second comes from a successful push.
     */
    private void animateResultText(long duration) {

        ViewPropertyAnimatorCompat fadeOutAnswerText = ViewCompat.animate(answerResultText)
                .alpha(1)
                .setDuration(duration)
                .setStartDelay(0);
        fadeOutAnswerText.start();

        ViewPropertyAnimatorCompat moveUpAnswerText = ViewCompat.animate(answerResultText)
                .translationY(0)
                .setDuration(duration)
                .setStartDelay(0)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> roundListener.onFirstArrived());
        moveUpAnswerText.start();
    }

    /**
     * Both keys include the contest id, so saved progress of one contest never applies to another.
     */
    private String roundNoKey() {
        return "round_no_key" + contest.getId();
    }

    private String roundResultKey() {
        return "round_result_key" + contest.getId();
    }

    /**
     * Mode 0 shows the main view. Any other mode hides it, keeping its layout space, and hands the
     * mode to the loading view; modes 1 and 2 are the ones used here.
     */
    public void setLoadingMode(int loadingMode) {
        if (this.loadingView != null) {
            mainView.setVisibility(loadingMode == 0 ? View.VISIBLE : View.INVISIBLE);
            loadingView.setMode(loadingMode);
        }
    }

    /**
     * A font size setting of 0 falls back to standardSize. The result is scaled by the configured
     * percent and passed as a ratio to standardSize. Example: with standardSize 16, setting 20 and
     * 110 percent, the size becomes 22 and the scale 1.375.
     */
    private void applyFontScale() {

        int size = getApp().getSettings().getFontSize();
        int savedSize = size == 0 ? (int) this.standardSize : size;

        int newSize = (int) (savedSize * (getResources().getInteger(R.integer.quiz_font_scale_percent) / 100F));

        quizSelector.setFontScale(newSize / this.standardSize);
    }
}
