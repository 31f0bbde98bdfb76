/*
 * Shows a read-only result screen for one challenge round: both players, what each scored that
 * round, the round counter, and the quiz itself with its answer revealed. onCreate rebuilds the
 * players, results, round numbers and the Challenge (parsed from JSON with Gson) from the fragment
 * arguments. onCreateView then binds them into the layout. Font scaling reads baseFontSize, set in
 * onCreate, and quizSelector, set in onCreateView, so it is only meaningful once both have run.
 * The options menu offers a report action for the shown challenge.
 */
package com.ralritec.app.ui.play;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.ReportDialog;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.quizzes.QuizSelector;
import com.ralritec.core.models.User;
import com.ralritec.core.models.challenge.Challenge;

public class ChallengeResultPreviewFragment extends AppFragment {

    /**
     * One-based position of this round and the total number of rounds, shown together in the round
     * label.
     */
    private int round;
    private int rounds;

    private User player;
    private int playerResult;

    private User opponent;
    private int opponentResult;

    private Challenge challenge;

    private float baseFontSize;
    private QuizSelector quizSelector;

    /**
     * Maps a round result to its label: 1 is correct, 2 is wrong, and any other value, including
     * the 0 of a missing argument, gives an empty string.
     */
    private String resultText(int result) {
        if (result == 1) {
            return getString(R.string.quiz_correct_text);
        } else if (result == 2) {
            return getString(R.string.quiz_wrong_text);
        }
        return "";
    }

    /**
     * Same mapping as resultText, but for icons; any other value returns 0, which is passed as-is
     * to setImageResource.
     */
    private int resultIcon(int result) {
        if (result == 1) {
            return R.drawable.quiz_correct_icon;
        } else if (result == 2) {
            return R.drawable.quiz_wrong_icon;
        }
        return 0;
    }

    /**
     * Derives the quiz scale from the user's font setting relative to the default size. Example
     * with a base of 16, a setting of 20 and a scale percent of 90: 20 × 0.9 = 18, so the quiz
     * scale is 18 / 16 = 1.125.
     */
    private void updateFontScale() {
        int themeFontSize;
        int fontSizeSetting = getApp().getSettings().getFontSize();
        // A setting of 0 means the default lesson font size
        if (fontSizeSetting == 0) {
            themeFontSize = (int) baseFontSize;
        } else {
            themeFontSize = fontSizeSetting;
        }

        float fontScaling = getResources().getInteger(R.integer.quiz_font_scale_percent) / 100f;
        // The compound assignment truncates back to int, so 14.4 becomes 14.
        themeFontSize *= fontScaling;
        quizSelector.setFontScale(themeFontSize / baseFontSize);
    }

    @Override
    public void applyTopMargin(int margin) {
        // The scale is reapplied here whenever the host adjusts the top margin, not only in
        // onCreateView.
        super.applyTopMargin(margin);
        updateFontScale();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required; a missing int key reads as 0, and a missing string key reads as
        // null.
        Bundle args = getArguments();
        player = new User();
        player.setId(args.getInt("player_id"));
        player.setName(args.getString("player_name"));
        player.setAvatarUrl(args.getString("player_avatar_url"));
        player.setBadge(args.getString("player_badge"));
        opponent = new User();
        opponent.setId(args.getInt("opponent_id"));
        opponent.setName(args.getString("opponent_name"));
        opponent.setAvatarUrl(args.getString("opponent_avatar_url"));
        opponent.setBadge(args.getString("opponent_badge"));
        playerResult = args.getInt("player_result");
        opponentResult = args.getInt("opponent_result");
        round = args.getInt("challenge_round");
        rounds = args.getInt("challenge_rounds");
        challenge = new Gson().fromJson(args.getString("challenge_json"), Challenge.class);

        int[] fontSizes = getResources().getIntArray(R.array.lesson_font_size_values_sp);
        // The second entry of the lesson font sizes is the default size, which is why a setting of
        // 0 falls back to it; the array needs at least two values.
        baseFontSize = fontSizes[1];

        // This is needed so that onCreateOptionsMenu is called and the report item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.challenge_review_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_report) {
            // Reports the challenge by its id; the constant 6 is passed unchanged to the dialog.
            ReportDialog.showReportDialog(getMainActivity(), challenge.getId(), 6);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_challenge_result_preview, container, false);
        quizSelector = v.findViewById(R.id.quiz_selector);
        AvatarDraweeView playerAvatar = v.findViewById(R.id.player_avatar);
        TextView playerName = v.findViewById(R.id.player_name);
        AvatarDraweeView opponentAvatar = v.findViewById(R.id.opponent_avatar);
        TextView opponentName = v.findViewById(R.id.opponent_name);
        TextView roundNumber = v.findViewById(R.id.round_number);
        ImageView playerResultIcon = v.findViewById(R.id.player_result_icon);
        TextView playerResultText = v.findViewById(R.id.player_result_text);
        ImageView opponentResultIcon = v.findViewById(R.id.opponent_result_icon);
        TextView opponentResultText = v.findViewById(R.id.opponent_result_text);

        quizSelector.setNightMode(getMainActivity().isNightMode());
        quizSelector.setAnimationEnabled(false);
        // The quiz is loaded with the challenge's stored answers before showAnswer reveals them;
        // animation is turned off first, so the revealed state shows at once.
        quizSelector.setQuiz(challenge, challenge.getAnswers());
        quizSelector.showAnswer();
        playerAvatar.setUser(player);
        playerAvatar.setImageURI(player.getAvatarUrl());
        opponentAvatar.setUser(opponent);
        opponentAvatar.setImageURI(opponent.getAvatarUrl());
        playerName.setText(BadgeUtils.getBadgedName(getContext(), player));
        opponentName.setText(BadgeUtils.getBadgedName(getContext(), opponent));
        roundNumber.setText(getString(R.string.challenge_review_round_format, round, rounds));
        playerResultIcon.setImageResource(resultIcon(playerResult));
        playerResultText.setText(resultText(playerResult));
        opponentResultIcon.setImageResource(resultIcon(opponentResult));
        opponentResultText.setText(resultText(opponentResult));

        // This runs last, once quizSelector has been assigned above.
        updateFontScale();
        return v;
    }

}
