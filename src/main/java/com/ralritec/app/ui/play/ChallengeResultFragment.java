/*
 * Builds the screen that shows a finished or pending challenge between the player and an opponent,
 * all read from the inherited contest object. onCreateView looks up the views, moves them to their
 * hidden start positions, then calls refreshAll, which fills in the XP rewards, the per-question
 * result list and the player cards and starts the entry animations. The player's persistant status
 * code drives almost every choice: text and colour of the status banner, which rows and buttons
 * appear, and whether the share menu item is shown. Clicks go to profile, friend search, rematch
 * or round review, and the share menu item renders an off-screen layout to a bitmap.
 */
package com.ralritec.app.ui.play;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.follow.SearchFollowFragment;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.LevelProgressBar;
import com.ralritec.core.models.challenge.Challenge;
import com.ralritec.core.models.challenge.ChallengeResult;

import java.util.ArrayList;

public class ChallengeResultFragment extends BasePlayFragment implements View.OnClickListener {

    private TextView playerLevelView;
    private TextView playerNameView;
    private TextView opponentLevelView;
    private TextView opponentNameView;
    private TextView answersBonusView;
    private TextView challengeStatusView;
    private TextView matchResultView;
    private TextView totalXpView;
    private TextView scoreView;
    private LevelProgressBar levelProgressBar;
    private View rootView;
    private LinearLayout buttonContainer;
    private Button rematchButton;
    private View quizFactoryBox;
    private ViewGroup challengeResultView;
    private ViewGroup xpLayout;
    private AvatarDraweeView playerAvatar;
    private AvatarDraweeView opponentAvatar;

    /**
     * Lines up results with questions: slot i holds the result whose challenge id equals
     * challenges[i].getId(), or null if none matches, and a later duplicate overwrites an earlier
     * one. Example: challenge ids [10, 11, 12] with results for 12 and 10 give [result10, null,
     * result12]. The array length always equals the number of challenges, not the number of
     * results.
     */
    private ChallengeResult[] matchResults(Challenge[] challenges, ArrayList<ChallengeResult> playerResults) {
        ChallengeResult[] resultsWithEmptySpaces = new ChallengeResult[challenges.length];

        for (int i = 0; i < challenges.length; i++) {
            for (int q = 0; q < playerResults.size(); q++) {
                if (challenges[i].getId() == playerResults.get(q).getChallengeId()) {
                    resultsWithEmptySpaces[i] = playerResults.get(q);
                }
            }
        }

        return resultsWithEmptySpaces;
    }

    /**
     * Entry point after views are bound; bindXpRewards runs first because it starts the progress
     * bar animation. invalidateOptionsMenu makes onCreateOptionsMenu run again so the share item
     * reflects the current status.
     */
    public void refreshAll() {
        bindXpRewards();
        showResultsList();
        bindPlayerInfo();
        animateViewsIn();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Statuses 8, 1 and 2 get fixed colours, and every other code, including unknown ones, falls
     * back to the theme's divider colour.
     */
    public int getStatusColor(int persistantStatus) {
        int color;

        switch (persistantStatus) {
            case 8:
                color = ContextCompat.getColor(getContext(), R.color.challenge_draw_color);
                break;
            case 1:
                color = ContextCompat.getColor(getContext(), R.color.app_accent_color);
                break;
            case 2:
                color = ContextCompat.getColor(getContext(), R.color.error_color);
                break;
            default:
                color = ColorUtils.resolveThemeColor(getContext(), R.attr.dividerColor);
                break;
        }

        return color;
    }

    /**
     * Returns null for any status not listed, such as 3 or 4, so the banner then shows no text.
     */
    public String getStatusText(int persistantStatus) {
        String statusText = null;

        switch (persistantStatus) {
            case 1:
                statusText = getContext().getResources().getString(R.string.challenge_status_you_won);
                break;
            case 2:
                statusText = getContext().getResources().getString(R.string.challenge_status_you_lost);
                break;
            case 8:
                statusText = getContext().getResources().getString(R.string.challenge_status_draw);
                break;
            case 7:
                statusText = getContext().getResources().getString(R.string.challenge_status_expired);
                break;
            case 0:
                statusText = getContext().getResources().getString(R.string.challenge_status_none);
                break;
            case 5:
                statusText = getString(R.string.challenge_status_waiting_for_opponent);
                break;
            case 6:
                statusText = getContext().getResources().getString(R.string.challenge_declined);
                break;
        }
        return statusText;
    }

    public void showResultsList() {
        // The list is shown only when the status is neither 7 nor 6 and at least one side has
        // results; the opponent's list may be null and is checked before its size.
        if (contest.getPlayer().getPersistantStatus() != 7
                && contest.getPlayer().getPersistantStatus() != 6
                && (contest.getPlayer().getResults().size() > 0
                || (contest.getOpponent().getResults() != null && contest.getOpponent().getResults().size() > 0))) {

            // A null opponent list is replaced by an empty one so matchResults and the size
            // comparison below need no null checks.
            ArrayList<ChallengeResult> opponentResults = contest.getOpponent().getResults() != null
                    ? contest.getOpponent().getResults() : new ArrayList<>();
            // The adapter row count is the larger of the two result counts, while both arrays
            // passed in are sized by the challenge count and may contain null slots.
            int numberOfChallenges = Math.max(opponentResults.size(), contest
                    .getPlayer().getResults().size());

            ChallengeResultAdapter challengeResultAdapter = new ChallengeResultAdapter(
                    numberOfChallenges,
                    matchResults(contest.getChallenges(), contest.getPlayer().getResults()),
                    matchResults(contest.getChallenges(), opponentResults));

            RecyclerView recyclerView = rootView.findViewById(R.id.challenge_result_recyclerView);
            recyclerView.setAdapter(challengeResultAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL, false));

            challengeResultView.setVisibility(View.VISIBLE);
            // Alpha is reset to zero before the fade so the list fades in from invisible on every
            // refresh.
            challengeResultView.setAlpha(0);
            ViewPropertyAnimatorCompat prevtAnimator = ViewCompat.animate(challengeResultView);
            prevtAnimator.alpha(1f);
            prevtAnimator.setDuration(600);
            prevtAnimator.setStartDelay(350);
            prevtAnimator.start();
        } else {
            challengeResultView.setVisibility(View.GONE);
        }
    }

    public void hideViewsForAnimation() {
        // Sets the start state for animateViewsIn: avatars sit half a screen width off to each
        // side, the status banner above and the buttons below, and the rest are fully transparent.
        // It must run before refreshAll or the slide and fade animations have nothing to move
        // from.
        playerAvatar.setTranslationX(-screenWidth / 2);
        opponentAvatar.setTranslationX(screenWidth / 2);
        challengeStatusView.setTranslationY(-screenWidth / 2);
        scoreView.setAlpha(0);
        buttonContainer.setTranslationY(screenWidth / 2);
        playerLevelView.setAlpha(0);
        opponentLevelView.setAlpha(0);
        playerNameView.setAlpha(0);
        opponentNameView.setAlpha(0);
        levelProgressBar.setAlpha(0);
        xpLayout.setAlpha(0);
        quizFactoryBox.setAlpha(0);
    }

    public void bindPlayerInfo() {
        // The banner text and background colour both come from the player's status, so the
        // opponent's status never affects this card.
        challengeStatusView.setText(getStatusText(contest.getPlayer().getPersistantStatus()));
        playerNameView.setText(BadgeUtils
                .getBadgedName(getContext(), contest.getPlayer()));

        playerAvatar.setUser(contest.getPlayer());
        playerAvatar.setImageURI(contest.getPlayer().getAvatarUrl());

        playerLevelView.setText(String.format(getString(R.string.profile_level_lowercase_format),
                contest.getPlayer().getLevel()));

        opponentAvatar.setUser(contest.getOpponent());
        opponentAvatar.setImageURI(contest.getOpponent().getAvatarUrl());
        opponentNameView.setText(BadgeUtils
                .getBadgedName(getContext(), contest.getOpponent()));

        opponentLevelView.setText(String.format(getString(R.string.profile_level_lowercase_format),
                contest.getOpponent().getLevel()));

        challengeStatusView.setBackgroundColor(getStatusColor(contest.getPlayer().getPersistantStatus()));

        // For status 7 the score line shows the versus text instead of a score.
        if (contest.getPlayer().getPersistantStatus() == 7) {
            scoreView.setText(R.string.challenge_versus_text);
        } else {
            scoreView.setText(String.format(getString(R.string.challenge_score),
                    String.valueOf(contest.getPlayer().getScore()),
                    contest.getOpponent().getScore()));
        }
    }

    /**
     * Computes three XP figures and paints any negative one red: the sum of earnedXp over the
     * player's results, the match reward, and their total. Example: earned 10, 15 and -5 sum to
     * 20; with status 2 and an opponent reward of 30 the match reward is -30, so the total is -10
     * and only the match and total boxes turn red.
     */
    public void bindXpRewards() {
        int challengesRewardXp = 0;
        for (int i = 0; i < contest.getPlayer().getResults().size(); i++) {
            challengesRewardXp = challengesRewardXp + contest
                    .getPlayer()
                    .getResults()
                    .get(i)
                    .getEarnedXp();
        }

        if (challengesRewardXp < 0) {
            answersBonusView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_color));
            TextView textView = rootView.findViewById(R.id.answer_bonus_text);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_color));
            // Replacing the background here drops the colour filter applied in onCreateView,
            // because the filter was set on the earlier drawable.
            answersBonusView.setBackgroundResource(R.drawable.challenge_page_borders_red);
        }

        answersBonusView.setText(String.format(getString(R.string.challenge_reward_xp),
                challengesRewardXp));

        int matchXpReward;
        // A draw (8) earns nothing, a win (1) earns the player's reward, and every other status
        // subtracts the opponent's reward, including statuses such as 5 or 7.
        if (contest.getPlayer().getPersistantStatus() == 8) {
            matchXpReward = 0;
        } else if (contest.getPlayer().getPersistantStatus() == 1) {
            matchXpReward = contest.getPlayer().getRewardXp();
        } else {
            matchXpReward = -contest.getOpponent().getRewardXp();
        }

        if (matchXpReward < 0) {
            matchResultView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_color));
            TextView textView = rootView.findViewById(R.id.match_result_text);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_color));
            matchResultView.setBackgroundResource(R.drawable.challenge_page_borders_red);
        }

        matchResultView.setText(String.format(getString(R.string.challenge_reward_xp), matchXpReward));

        int totalXp = challengesRewardXp + matchXpReward;

        if (totalXp < 0) {
            totalXpView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_color));
            TextView textView = rootView.findViewById(R.id.total_xp_text);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_color));
            totalXpView.setBackgroundResource(R.drawable.challenge_page_borders_red);
        }

        totalXpView.setText(String.format(getString(R.string.challenge_reward_xp), totalXp));

        // The combined total, positive or negative, drives the level progress animation.
        animateXpProgress(totalXp);
    }

    /**
     * Fills a separate share layout with both players, the winner and the score, then draws it
     * into a bitmap and hands it to ShareUtils. The layout is inflated with mainView only for
     * layout parameters and is never attached, so it has to be measured and laid out by hand
     * before drawing.
     */
    public void shareResult() {
        getApp().getEventsLogger().logEvent("challenge_result_share");
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View popupLayout = layoutInflater.inflate(R.layout.include_challenge_share_popup, mainView, false);
        LinearLayout challengeLayout = popupLayout.findViewById(R.id.share_layout);
        TextView winnerName = popupLayout.findViewById(R.id.share_winner_name);
        TextView status = popupLayout.findViewById(R.id.share_status);
        TextView playerName = popupLayout.findViewById(R.id.share_player_name);
        TextView playerLevel = popupLayout.findViewById(R.id.share_player_level);

        TextView opponentName = popupLayout.findViewById(R.id.share_opponent_name);
        TextView opponentLevel = popupLayout.findViewById(R.id.share_opponent_level);

        TextView score = popupLayout.findViewById(R.id.share_score);
        AvatarDraweeView playerAvatar = popupLayout.findViewById(R.id.share_player_avatar);
        AvatarDraweeView opponentAvatar = popupLayout.findViewById(R.id.share_opponent_avatar);

        playerAvatar.setImageURI(contest.getPlayer().getAvatarUrl());
        opponentAvatar.setImageURI(contest.getOpponent().getAvatarUrl());

        playerAvatar.setUser(contest.getPlayer());
        opponentAvatar.setUser(contest.getOpponent());

        playerName.setText(contest.getPlayer().getName());
        opponentName.setText(contest.getOpponent().getName());

        // On a draw the winner name is blanked; otherwise status 1 names the player and any other
        // status names the opponent.
        if (contest.getPlayer().getPersistantStatus() == 8) {
            winnerName.setText("");
            status.setText(R.string.challenge_share_game_status_draw);
        } else {
            winnerName.setText((contest.getPlayer().getPersistantStatus() == 1
                    ? contest.getPlayer() : contest.getOpponent()).getName());
            status.setText(R.string.challenge_share_game_status_text);
        }

        playerLevel.setText(String.format(getString(R.string.challenge_players_level),
                contest.getPlayer().getLevel()));

        opponentLevel.setText(String.format(getString(R.string.challenge_players_level),
                contest.getOpponent().getLevel()));

        score.setText(String.format(getString(R.string.challenge_score),
                String.valueOf(contest.getPlayer().getScore()),
                contest.getOpponent().getScore()));

        // UNSPECIFIED lets the layout take its natural size in both directions, and that measured
        // size becomes the bitmap size.
        int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        challengeLayout.measure(specWidth, specWidth);
        challengeLayout.layout(0, 0, challengeLayout.getMeasuredWidth(),
                challengeLayout.getMeasuredHeight());

        // RGB_565 stores no alpha, so any transparent areas of the layout are drawn onto black.
        Bitmap bitmap = Bitmap.createBitmap(challengeLayout.getMeasuredWidth(),
                challengeLayout.getMeasuredHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        challengeLayout.draw(canvas);

        ShareUtils.shareBitmap(bitmap);
    }

    /**
     * Sets up the level bar at the player's current XP, fades it in, and after 1400 ms animates by
     * challengeExperience. The start level is the larger of the level derived from XP and the
     * stored level; toLevel is always that same level. min and max are the max XP of the previous
     * and current level and frame the bar.
     */
    public void animateXpProgress(int challengeExperience) {
        float playerXp = contest.getPlayer().getXp();
        int fromLevel = Math.max(getApp().getAdManager()
                .levelForXp((int) playerXp).getNumber(), contest.getPlayer().getLevel());
        int toLevel = fromLevel;
        // A loss larger than the player's XP is clamped to zero here before the range checks
        // below.
        float newXp = playerXp + challengeExperience;
        if (newXp < 0) {
            newXp = 0;
        }
        int min = getApp().getAdManager().levelAt(fromLevel - 1).getMaxXp();
        int max = getApp().getAdManager().levelAt(fromLevel).getMaxXp();

        // Example with playerXp 150 and min 100: a gain of 40 makes newXp 100, because the current
        // 150 is not lower than min. A loss of 40 gives 110, not below min, so newXp also becomes
        // 100, while a loss of 80 gives 70 and stays 70. A gain of zero leaves newXp equal to
        // playerXp and takes the loss branch.
        if (newXp > playerXp) {
            // If player earned xp, start from the lower of the level minimum and the current xp
            newXp = min;
            if (playerXp < newXp) {
                newXp = playerXp;
            }
        } else {
            // If player lost xp
            if (!(newXp < min)) {
                newXp = min;
            }
        }

        // Copied into a final local so the delayed lambda can read it after this method returns.
        final float xpEnd = newXp;

        // The bar starts at the current XP and becomes visible before the delayed animation runs.
        levelProgressBar.setLevelProgress(getApp().getAdManager().getLevelXpThresholds(), fromLevel,
                (int) playerXp);
        ViewPropertyAnimatorCompat prevtAnimator = ViewCompat.animate(levelProgressBar);
        prevtAnimator.alpha(1f);
        prevtAnimator.setDuration(600);
        prevtAnimator.setStartDelay(800);
        prevtAnimator.start();

        // 1400 ms follows the 800 ms delay plus 600 ms fade above, so the progress starts moving
        // once the bar is fully shown.
        levelProgressBar.postDelayed(() -> {
            int[] levels = getApp().getAdManager().getLevelXpThresholds();
            levelProgressBar.setMin(xpEnd);
            levelProgressBar.setMax(max);
            levelProgressBar.setProgress(playerXp);
            levelProgressBar.animateProgress(levels, toLevel, (int) playerXp, challengeExperience);
        }, 1400);
    }

    /**
     * Reverses hideViewsForAnimation: avatars and banner slide back to zero offset and the texts
     * fade to full alpha. The status decides whether the button row and the XP section take part;
     * otherwise they are set to GONE.
     */
    public void animateViewsIn() {
        // Slide the avatars in
        ViewPropertyAnimatorCompat viewAnimatorNew = ViewCompat.animate(playerAvatar);
        viewAnimatorNew.translationX(0.0f);
        viewAnimatorNew.setDuration(600);
        viewAnimatorNew.setInterpolator(new DecelerateInterpolator());
        viewAnimatorNew.start();

        viewAnimatorNew = ViewCompat.animate(opponentAvatar);
        viewAnimatorNew.translationX(0.0f);
        viewAnimatorNew.setDuration(600);
        viewAnimatorNew.setInterpolator(new DecelerateInterpolator());
        viewAnimatorNew.start();

        // The button row appears only for statuses 1, 2 and 8; its visibility is set before the
        // slide so the animation is seen.
        if (contest.getPlayer().getPersistantStatus() == 1
                || contest.getPlayer().getPersistantStatus() == 2
                || contest.getPlayer().getPersistantStatus() == 8) {
            // Slide in the button container
            buttonContainer.setVisibility(View.VISIBLE);
            ViewPropertyAnimatorCompat dragViewAnimator = ViewCompat.animate(buttonContainer);
            dragViewAnimator.translationY(0.0f);
            dragViewAnimator.setDuration(750);
            dragViewAnimator.setInterpolator(new DecelerateInterpolator());
            dragViewAnimator.start();

        } else {
            buttonContainer.setVisibility(View.GONE);
        }

        ViewPropertyAnimatorCompat prevAnimator = ViewCompat.animate(challengeStatusView);
        prevAnimator.translationY(0);
        prevAnimator.setDuration(600);
        prevAnimator.setInterpolator(new DecelerateInterpolator());
        prevAnimator.setStartDelay(350);
        prevAnimator.start();

        prevAnimator = ViewCompat.animate(scoreView);
        prevAnimator.alpha(1f);
        prevAnimator.setDuration(600);
        prevAnimator.setStartDelay(350);
        prevAnimator.start();

        prevAnimator = ViewCompat.animate(playerNameView);
        prevAnimator.alpha(1f);
        prevAnimator.setDuration(600);
        prevAnimator.setStartDelay(350);
        prevAnimator.start();

        prevAnimator = ViewCompat.animate(playerLevelView);
        prevAnimator.alpha(1f);
        prevAnimator.setDuration(600);
        prevAnimator.setStartDelay(350);
        prevAnimator.start();

        prevAnimator = ViewCompat.animate(opponentLevelView);
        prevAnimator.alpha(1f);
        prevAnimator.setDuration(600);
        prevAnimator.setStartDelay(350);
        prevAnimator.start();

        prevAnimator = ViewCompat.animate(opponentNameView);
        prevAnimator.alpha(1f);
        prevAnimator.setDuration(600);
        prevAnimator.setStartDelay(350);
        prevAnimator.start();

        // Statuses 7 and 6 hide the XP boxes and the level bar, matching the states where
        // showResultsList hides the list.
        if (contest.getPlayer().getPersistantStatus() != 7
                && contest.getPlayer().getPersistantStatus() != 6) {
            xpLayout.setVisibility(View.VISIBLE);
            prevAnimator = ViewCompat.animate(xpLayout);
            prevAnimator.alpha(1f);
            prevAnimator.setDuration(600);
            prevAnimator.setStartDelay(350);
            prevAnimator.start();

            // The bar also gets a delayed fade from animateXpProgress; both target alpha 1, and
            // the later call replaces this animation.
            prevAnimator = ViewCompat.animate(levelProgressBar);
            prevAnimator.alpha(1f);
            prevAnimator.setDuration(600);
            prevAnimator.setStartDelay(350);
            prevAnimator.start();
        } else {
            xpLayout.setVisibility(View.GONE);
            levelProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Handles clicks from the views registered in onCreateView by id; ids without a case do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_avatar:
                ProfileDestination destination = ProfileDestination.create();
                destination.withUser(contest.getPlayer());
                destination.withSharedView(playerAvatar);
                navigateToDestination(destination);
                break;
            case R.id.opponent_avatar:
                ProfileDestination dest = ProfileDestination.create();
                dest.withUser(contest.getOpponent());
                dest.withSharedView(opponentAvatar);
                navigateToDestination(dest);
                break;
            case R.id.find_friends_button:
                getApp().getEventsLogger().logEvent("challenge_result_find_friends");
                navigateToPage(SearchFollowFragment.class);
                break;
            case R.id.rematch_button:
                // The button is made unclickable before notifying the listener, so repeated taps
                // send only one request; it becomes clickable again only when onCreateView runs.
                rematchButton.setClickable(false);
                listener.onLayoutChanged(contest.getOpponent().getId(), contest.getCourseId());
                break;
            case R.id.review_rounds_button:

                getApp().getEventsLogger().logEvent("challenge_result_review_rounds");
                // The contest is registered with the data store before navigation, and the review
                // page receives only its id and course language name through the bundle.
                getApp().getDataStore().register(contest);

                Bundle bundle = new Bundle();
                bundle.putInt("contest_id", contest.getId());
                bundle.putString("contest_language",
                        getApp().getAdManager().findCourseInfo(contest.getCourseId()).getLanguageName());

                navigateToPageWithBundle(ChallengeRoundReviewFragment.class, bundle);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the fragment's onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.challenge_menu, menu);

        // The menu can be built before contest is set, so the null check avoids reading its
        // status; sharing is offered only for statuses 1, 2 and 8.
        if (contest != null) {
            int persistantStatus = contest.getPlayer().getPersistantStatus();
            boolean won = persistantStatus == 1;
            boolean lost = persistantStatus == 2;
            boolean draw = persistantStatus == 8;
            menu.findItem(R.id.action_share).setVisible(won || lost || draw);
        }
    }

    @Override
    public boolean isBlockingNavigation() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_challenge_result, container, false);
        scoreView = rootView.findViewById(R.id.score);
        playerNameView = rootView.findViewById(R.id.player_name);
        playerLevelView = rootView.findViewById(R.id.player_level);
        playerAvatar = rootView.findViewById(R.id.player_avatar);
        opponentNameView = rootView.findViewById(R.id.opponent_name);
        opponentLevelView = rootView.findViewById(R.id.opponent_level);
        opponentAvatar = rootView.findViewById(R.id.opponent_avatar);
        challengeStatusView = rootView.findViewById(R.id.challenge_status);
        answersBonusView = rootView.findViewById(R.id.answers_bonus);
        matchResultView = rootView.findViewById(R.id.match_result);
        totalXpView = rootView.findViewById(R.id.total_xp);
        // The level bar is found under the circleView id.
        levelProgressBar = rootView.findViewById(R.id.circleView);
        challengeResultView = rootView.findViewById(R.id.challenge_result_view);
        buttonContainer = rootView.findViewById(R.id.button_container);
        xpLayout = rootView.findViewById(R.id.xp_layout);

        Button findFriendsButton = rootView.findViewById(R.id.find_friends_button);
        rematchButton = rootView.findViewById(R.id.rematch_button);
        quizFactoryBox = rootView.findViewById(R.id.quiz_factory_box);

        quizFactoryBox.setOnClickListener(this);

        // Resets clickability each time the view is created, since the rematch click disables it.
        rematchButton.setClickable(true);

        findFriendsButton.setOnClickListener(this);
        rematchButton.setOnClickListener(this);

        playerAvatar.setOnClickListener(this);
        opponentAvatar.setOnClickListener(this);

        // Must come before refreshAll so the entry animations start from hidden positions.
        hideViewsForAnimation();

        View reviewRoundsButton = rootView.findViewById(R.id.review_rounds_button);
        reviewRoundsButton.setOnClickListener(this);


        // SRC_IN replaces the drawable's colours with the theme colour while keeping its shape, so
        // the three XP boxes share one tint until bindXpRewards swaps in a red border.
        answersBonusView.getBackground().setColorFilter(ColorUtils.resolveThemeColor(getContext(),
                R.attr.colorPrimaryAlternative),
                PorterDuff.Mode.SRC_IN);

        matchResultView.getBackground().setColorFilter(ColorUtils.resolveThemeColor(getContext(),
                R.attr.colorPrimaryAlternative),
                PorterDuff.Mode.SRC_IN);

        totalXpView.getBackground().setColorFilter(ColorUtils.resolveThemeColor(getContext(),
                R.attr.colorPrimaryAlternative),
                PorterDuff.Mode.SRC_IN);

        // The view fields above are all assigned before this call, since every bind method writes
        // to them.
        refreshAll();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share is handled here; every other item goes to the base class.
        if (item.getItemId() == R.id.action_share) {
            shareResult();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
