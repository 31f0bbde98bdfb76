/*
 * Shows the start screen of one challenge: both players' avatars, names and levels, the XP reward,
 * the score or a versus text, and the buttons the player's status allows. onCreateView looks up
 * the views, makes this fragment their click listener, and calls bindChallenge. bindChallenge
 * fills the views from the inherited contest and ends by running playEntranceAnimation, so the
 * animation always starts from the state just bound. Button taps go to the inherited listener, and
 * avatar taps open the tapped player's profile.
 */
package com.ralritec.app.ui.play;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.ralritec.R;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.loading.LoadingView;

public class PlayStartFragment extends BasePlayFragment implements View.OnClickListener {
    private TextView scoreText;
    private TextView statusText;
    private TextView playerLevel;
    private TextView opponentLevel;
    private TextView rewardXpText;
    private TextView playerName;
    private TextView opponentName;
    private LinearLayout buttonContainer;

    private LinearLayout rewardLayout;
    private AvatarDraweeView playerAvatar;
    private AvatarDraweeView opponentAvatar;
    private Button continueButton;
    private Button acceptButton;
    private Button declineButton;
    private View separatorLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_challenge_start, container, false);

        playerName = view.findViewById(R.id.player_name);
        playerLevel = view.findViewById(R.id.player_level);
        playerAvatar = view.findViewById(R.id.player_avatar);
        opponentName = view.findViewById(R.id.opponent_name);
        opponentLevel = view.findViewById(R.id.opponent_level);
        opponentAvatar = view.findViewById(R.id.opponent_avatar);
        scoreText = view.findViewById(R.id.score);
        statusText = view.findViewById(R.id.challenge_status);
        continueButton = view.findViewById(R.id.continue_button);
        rewardXpText = view.findViewById(R.id.reward_xp);
        rewardLayout = view.findViewById(R.id.reward_layout);
        buttonContainer = view.findViewById(R.id.button_container);
        acceptButton = view.findViewById(R.id.accept_button);
        declineButton = view.findViewById(R.id.decline_button);
        LoadingView loadingView = view.findViewById(R.id.loading_view);
        separatorLine = view.findViewById(R.id.separator_line);

        loadingView.setErrorRes(R.string.error_unknown_text);
        acceptButton.setClickable(true);
        continueButton.setClickable(true);
        continueButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
        playerAvatar.setOnClickListener(this);
        opponentAvatar.setOnClickListener(this);

        // SRC_IN keeps the shape of the reward background but paints it in the theme's accent
        // color.
        rewardXpText.getBackground().setColorFilter(ColorUtils.resolveThemeColor(getContext(), R.attr.colorAccent), PorterDuff.Mode.SRC_IN);

        // Needs every view looked up above and the inherited contest already set; it also starts
        // the entrance animation.
        bindChallenge();
        return view;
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
    public boolean isBlockingNavigation() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);

    }

    public void playEntranceAnimation() {
        // The avatars start half a screen width off to either side, the status label half a width
        // above and the buttons half a width below; on a 1080-pixel-wide screen that is 540
        // pixels. Names, levels, score and reward start fully transparent.
        playerAvatar.setTranslationX(-screenWidth /2);
        opponentAvatar.setTranslationX(screenWidth /2);
        statusText.setTranslationY(-screenWidth /2);
        rewardLayout.setAlpha(0);
        scoreText.setAlpha(0);
        buttonContainer.setTranslationY(screenWidth /2);
        playerLevel.setAlpha(0);
        opponentLevel.setAlpha(0);
        playerName.setAlpha(0);
        opponentName.setAlpha(0);

        // invited (3) and own-turn (4) challenges keep the status hidden
        if(contest.getPlayer().getPersistantStatus() != 3 &&
                contest.getPlayer().getPersistantStatus() != 4){
            // This only ever turns the label on. For statuses 3 and 4 the label keeps the
            // INVISIBLE state bindChallenge gave it.
            statusText.setVisibility(View.VISIBLE);
        }
        rewardLayout.setVisibility(View.VISIBLE);

        // Both avatars slide back to their laid-out positions over 600 ms on a decelerating curve.
        ViewPropertyAnimatorCompat playerAvatarAnim = ViewCompat.animate(playerAvatar);
        playerAvatarAnim.translationX(0);
        playerAvatarAnim.setDuration(600);
        playerAvatarAnim.setInterpolator(new DecelerateInterpolator());
        playerAvatarAnim.start();

        ViewPropertyAnimatorCompat opponentAvatarAnim = ViewCompat.animate(opponentAvatar);
        opponentAvatarAnim.translationX(0);
        opponentAvatarAnim.setDuration(600);
        opponentAvatarAnim.setInterpolator(new DecelerateInterpolator());
        opponentAvatarAnim.start();

        // While the player is waiting for the opponent (5), the buttons stay gone, matching
        // bindChallenge. For any other status they slide up over 750 ms.
        if(contest.getPlayer().getStatus() != 5) {
            buttonContainer.setVisibility(View.VISIBLE);

            ViewPropertyAnimatorCompat buttonContainerAnim = ViewCompat.animate(buttonContainer);
            buttonContainerAnim.translationY(0);
            buttonContainerAnim.setDuration(750);
            buttonContainerAnim.setInterpolator(new DecelerateInterpolator());
            buttonContainerAnim.start();
        }else{
            buttonContainer.setVisibility(View.GONE);
        }

        // The label, reward, score, names and levels start after a 350 ms delay, so they move and
        // fade from 350 to 950 ms.
        ViewPropertyAnimatorCompat statusTextAnim = ViewCompat.animate(statusText);
        statusTextAnim.translationY(0);
        statusTextAnim.setDuration(600);
        statusTextAnim.setInterpolator(new DecelerateInterpolator());
        statusTextAnim.setStartDelay(350);
        statusTextAnim.start();

        ViewPropertyAnimatorCompat rewardLayoutAnim = ViewCompat.animate(rewardLayout);
        rewardLayoutAnim.alpha(1);
        rewardLayoutAnim.setDuration(600);
        rewardLayoutAnim.setStartDelay(350);
        rewardLayoutAnim.start();

        ViewPropertyAnimatorCompat scoreAnim = ViewCompat.animate(scoreText);
        scoreAnim.alpha(1);
        scoreAnim.setDuration(600);
        scoreAnim.setStartDelay(350);
        scoreAnim.start();

        ViewPropertyAnimatorCompat playerNameAnim = ViewCompat.animate(playerName);
        playerNameAnim.alpha(1);
        playerNameAnim.setDuration(600);
        playerNameAnim.setStartDelay(350);
        playerNameAnim.start();

        ViewPropertyAnimatorCompat playerLevelAnim = ViewCompat.animate(playerLevel);
        playerLevelAnim.alpha(1);
        playerLevelAnim.setDuration(600);
        playerLevelAnim.setStartDelay(350);
        playerLevelAnim.start();

        ViewPropertyAnimatorCompat opponentLevelAnim = ViewCompat.animate(opponentLevel);
        opponentLevelAnim.alpha(1);
        opponentLevelAnim.setDuration(600);
        opponentLevelAnim.setStartDelay(350);
        opponentLevelAnim.start();

        ViewPropertyAnimatorCompat opponentNameAnim = ViewCompat.animate(opponentName);
        opponentNameAnim.alpha(1);
        opponentNameAnim.setDuration(600);
        opponentNameAnim.setStartDelay(350);
        opponentNameAnim.start();
    }

    /**
     * Binds the challenge data to ui views
     */
    public void bindChallenge(){
        // getStatusText returns null for statuses other than 0 and 5, which leaves the label
        // empty.
        statusText.setText(getStatusText(contest.getPlayer().getStatus()));

        playerName.setText(BadgeUtils.getBadgedName(getContext(), contest.getPlayer()));
        playerAvatar.setImageURI(contest.getPlayer().getAvatarUrl());
        playerAvatar.setUser(contest.getPlayer());
        playerLevel.setText(String.format(getString(R.string.challenge_players_level), contest.getPlayer().getLevel()));

        opponentAvatar.setImageURI(contest.getOpponent().getAvatarUrl());
        opponentAvatar.setUser(contest.getOpponent());
        opponentName.setText(BadgeUtils.getBadgedName(getContext(), contest.getOpponent()));
        opponentLevel.setText(String.format(getString(R.string.challenge_players_level), contest.getOpponent().getLevel()));

        rewardXpText.setText(String.format(getString(R.string.challenge_reward_xp), contest.getPlayer().getRewardXp()));

        // The label starts INVISIBLE and the buttons VISIBLE; the switch below and
        // playEntranceAnimation then adjust them for the status.
        statusText.setVisibility(View.INVISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);

        scoreText.setText(R.string.challenge_versus_text);
        // A player who already has results gets continue, otherwise start; this expects
        // getResults() to be non-null.
        continueButton.setText(contest.getPlayer().getResults().size() > 0 ? R.string.action_continue : R.string.challenge_start_button_text);

        // Statuses without a case keep the defaults set above.
        switch(contest.getPlayer().getStatus()){
            case 3: // invited
                declineButton.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                break;
            case 4: // player's turn
                declineButton.setVisibility(View.GONE);
                acceptButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
                break;
            case 5: // waiting for the opponent
                // Waiting shows the score in place of the versus text, hides the buttons and
                // separator, and shows the status label.
                scoreText.setText(String.format(getString(R.string.challenge_score), String.valueOf(contest.getPlayer().getScore()), contest.getOpponent().getScore()));
                buttonContainer.setVisibility(View.GONE);
                separatorLine.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                break;
        }
        // Runs last, so it animates the texts and visibilities that were just set.
        playEntranceAnimation();
    }

    /**
     * Only 0 and 5 have a text here; every other code returns null.
     */
    public String getStatusText(int status) {
        switch(status) {
            case 0:
                return getString(R.string.challenge_status_none);
            case 5:
                return getString(R.string.challenge_status_waiting_for_opponent);
        }

        return null;
    }

    @Override
    public void onClick(View view){
        switch(view.getId()){
            case R.id.continue_button:
            case R.id.accept_button:
                // Continue and accept do the same thing: the contest is registered with the data
                // store before the listener is told it was selected.
                getApp().getDataStore().register(contest);
                listener.onContestSelected(contest);

                break;
            case R.id.decline_button:
                // Decline only reports completion to the listener and does not register the
                // contest.
                listener.onCompleted();
                break;
            case R.id.player_avatar:
                // An avatar tap opens that user's profile and passes the avatar as the shared
                // view.
                ProfileDestination playerDestination = ProfileDestination.create();
                playerDestination.withUser(contest.getPlayer());
                playerDestination.withSharedView(playerAvatar);
                navigateToDestination(playerDestination);
                break;
            case R.id.opponent_avatar:
                ProfileDestination opponentDestination = ProfileDestination.create();
                opponentDestination.withUser(contest.getOpponent());
                opponentDestination.withSharedView(opponentAvatar);
                navigateToDestination(opponentDestination);
                break;
        }
    }


}
