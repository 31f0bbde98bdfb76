/*
 * Binds up and down vote buttons and a vote count view, any of which may be missing, to a Votable.
 * A click works out the new vote (1, -1, or 0 when the active button is pressed again) and only
 * reports it to the listener. The caller applies it with applyVote and redraws with refresh or
 * setVotable. handleError shows a snackbar when a vote request fails.
 */
package com.ralritec.app.ui.common.widgets;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.base.AppFragment;
import app.bundle.StringUtils;
import com.ralritec.core.models.Votable;
import com.ralritec.core.web.ServiceResult;

/**
 * Helper class for binding vote buttons and the vote count view to a Votable.
 */
public class VoteController implements View.OnClickListener {

    /**
     * Must be set through setVotable before refresh or a click, since both read it without a null
     * check.
     */
    private Votable votable;

    private ImageButton upButton;
    private ImageButton downButton;
    private TextView countView;

    private VoteListener listener;
    /**
     * When true, the right padding equals the left padding plus the width of the sign, so the
     * digits stay centered whether or not a sign is shown.
     */
    private boolean reserveSignSpace;

    /**
     * Shifts the total by the change in vote: a total of 10 with a previous vote of -1 and a new
     * vote of 1 becomes 12. It returns the previous vote so the caller can undo the change by
     * applying it again.
     */
    public static int applyVote(Votable votable, int vote) {
        int prevVote = votable.getVote();

        votable.setVotes(votable.getVotes() + (vote - prevVote));
        votable.setVote(vote);

        return prevVote;
    }

    /**
     * Views are found by fixed ids; any that are missing stay null and are skipped from then on.
     */
    public static VoteController bind(View view, VoteListener listener) {
        VoteController controller = new VoteController();

        controller.listener = listener;
        controller.countView = (TextView) view.findViewById(R.id.vote_count);
        controller.upButton = (ImageButton) view.findViewById(R.id.vote_up);
        controller.downButton = (ImageButton) view.findViewById(R.id.vote_down);

        if (controller.upButton != null) {
            controller.upButton.setOnClickListener(controller);
        }

        if (controller.downButton != null) {
            controller.downButton.setOnClickListener(controller);
        }

        return controller;
    }

    /**
     * Returns false only on success; true means the error is handled, including when the view is
     * gone and no snackbar is shown.
     */
    public static boolean handleError(AppFragment fragment, ServiceResult result) {
        if (result.isSuccessful()) {
            return false;
        } else if (!fragment.isViewActive()) {
            return true;
        }

        // Fault 2 gets the long not-activated message; every other failure is shown as no
        // connection.
        if (result.getError().hasFault(2)) {
            Snackbar.make(
                fragment.getRootView(),
                R.string.snack_not_activated,
                Snackbar.LENGTH_LONG
            ).show();
        } else {
            Snackbar.make(
                fragment.getRootView(),
                R.string.snack_no_connection,
                Snackbar.LENGTH_SHORT
            ).show();
        }

        return true;
    }

    private VoteController() {
    }

    public void setReserveSignSpace(boolean reserveSignSpace) {
        this.reserveSignSpace = reserveSignSpace;
    }

    public void setVotable(Votable votable) {
        this.votable = votable;
        this.refresh();
    }

    public void setEnabled(boolean enabled) {
        if (upButton != null) {
            upButton.setEnabled(enabled);
            // Clickability is switched too, so disabled buttons ignore taps.
            upButton.setClickable(enabled);
        }

        if (downButton != null) {
            downButton.setEnabled(enabled);
            downButton.setClickable(enabled);
        }
    }

    public void clearListeners() {
        if (upButton != null) {
            upButton.setOnClickListener(null);
        }

        if (downButton != null) {
            downButton.setOnClickListener(null);
        }
    }

    public void refresh() {
        // Without a count view the method returns early, so the button tints are not updated
        // either.
        if (this.countView == null) {
            return;
        }

        int vote = votable.getVote();
        int votes = votable.getVotes();

        String voteString = StringUtils.formatCount(votes);

        // Only positive totals get an added plus; zero gets no sign.
        if (votes > 0) {
            voteString = "+" + voteString;
        }

        this.countView.setText(voteString);

        if (reserveSignSpace) {
            float numberPadding = 0;

            if (votes != 0) {
                numberPadding = countView.getPaint().measureText(
                    votes > 0 ? "+" : "-"
                );
            }

            // right padding mirrors the left padding plus the width of the sign
            countView.setPadding(
                countView.getPaddingLeft(),
                countView.getPaddingTop(),
                (int)(countView.getPaddingLeft() + numberPadding),
                countView.getPaddingBottom()
            );
        }

        if (upButton != null) {
            // mutate keeps this tint from spreading to other views that share the same drawable
            // state.
            upButton.getDrawable().mutate().setColorFilter(
                ColorUtils.resolveThemeColor(
                    upButton.getContext(),
                    vote > 0 ? R.attr.colorPrimaryLightAlternative : R.attr.iconColor
                ),
                PorterDuff.Mode.SRC_IN
            );
        }

        if (downButton != null) {
            downButton.getDrawable().mutate().setColorFilter(
                ColorUtils.resolveThemeColor(
                    downButton.getContext(),
                    vote < 0 ? R.attr.colorPrimaryLightAlternative : R.attr.iconColor
                ),
                PorterDuff.Mode.SRC_IN
            );
        }
    }

    @Override
    public void onClick(View view) {
        int vote;

        switch (view.getId()) {
            case R.id.vote_up:
            case R.id.vote_down:
                boolean isUpVoted = view.getId() == R.id.vote_up;

                // Pressing the active direction clears the vote: with a vote of 1, up gives 0;
                // with a vote of -1, up gives 1.
                if (isUpVoted && votable.getVote() == 1 || !isUpVoted && votable.getVote() == -1) {
                    vote = 0;
                } else {
                    vote = isUpVoted ? 1 : -1;
                }

                // The new vote is only reported here; the Votable and the display stay unchanged
                // until the caller updates them.
                if (listener != null) {
                    listener.onVoteClick(vote);
                }
                break;
        }
    }

    public interface VoteListener {
        void onVoteClick(int vote);
    }

}
