/*
 * Gets a contest by id from the data store or from the "Challenge/GetContest" request, then passes
 * control to the subclass's renderContest. When the view is created, a saved challenge id above
 * zero from preferences is first pushed as not completed and cleared, and only then does the
 * contest load. The loading view shows the content, a spinner or an error, and its retry runs the
 * push or the fetch again. The arguments are read in onCreate, while prefs and the views are set
 * in onViewCreated, so submit and fetch depend on that order.
 */
package com.ralritec.app.ui.play;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.DraweeTransition;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.challenge.Contest;
import com.ralritec.core.web.GetPracticeResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;

import app.courses.StorageHelper;

public abstract class ChallengeFragmentBase extends AppFragment {
    private StorageHelper prefs;

    private Contest contest;
    private String language;
    private int contestId, savedContestId, challengeId;

    private LoadingView loadingView;
    private View contentView;

    abstract void renderContest();

    private void loadContest() {
        // A contest id of 0, the getInt default when the argument is missing, skips loading
        // entirely.
        if (contestId > 0) {
            // A contest already in memory is reused, so later refreshes render it again without
            // any new lookup.
            if (contest == null) {
                contest = getApp().getDataStore().get(Contest.class);
            }
            if (contest == null) {
                fetchContest();
            } else {
                onContestLoaded();
            }
        }
    }

    private void fetchContest() {
        setLoadingMode(1);

        getApp().getWebService().request(GetPracticeResult.class,
                "Challenge/GetContest",
                ParamMap.create().add("id", contestId),
                result -> {
                    // The response can arrive after the view is gone, so no views are touched
                    // then.
                    if (!isViewActive()) {
                        return;
                    }

                    if (result.isSuccessful()) {
                        setLoadingMode(0);
                        contest = result.getContest();
                        onContestLoaded();
                    } else {
                        setLoadingMode(2);
                    }
                }
        );
    }

    /**
     * The choice depends on savedContestId rather than challengeId: for example, 5 resubmits,
     * while the default -1 fetches again.
     */
    private void retryLoad() {
        if (savedContestId > 0) {
            submitContestResult();
        } else {
            fetchContest();
        }
    }

    private void submitContestResult() {
        setLoadingMode(1);

        // Report the saved challenge as not completed, then load the contest
        getApp().getWebService().request(GetPracticeResult.class,
                "Challenge/PushContestResult",
                ParamMap
                        .create()
                        .add("contestId", savedContestId)
                        .add("challengeId", challengeId)
                        .add("isCompleted", Boolean.FALSE),
                result -> {
                    if (result.isSuccessful()) {
                        setLoadingMode(0);
                        loadContest();

                        // Clearing the id means the next onViewCreated goes straight to
                        // loadContest.
                        prefs.setInt("saved_challenge_id", 0);
                    } else if (result.getError() == ServiceError.NO_CONNECTION) {
                        setLoadingMode(2);
                    } else {
                        setLoadingMode(0);
                        loadContest();

                        prefs.setInt("saved_challenge_id", 0);
                    }
                }
        );
    }

    private void onContestLoaded() {
        renderContest();
    }

    public Contest getContest() {
        return contest;
    }

    // Mode 0 shows the content, 1 the loading state, 2 the error state
    public void setLoadingMode(int mode) {
        // Before onViewCreated the view is null, so the call is ignored; contentView is assumed to
        // be set alongside it.
        if (loadingView != null) {
            // INVISIBLE hides the content but keeps its layout space, so the loading view overlays
            // it without a relayout.
            contentView.setVisibility(mode == 0 ? View.VISIBLE : View.INVISIBLE);
            loadingView.setMode(mode);
        }
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        loadContest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared element transitions exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getActivity().getWindow().setSharedElementEnterTransition(DraweeTransition.createTransitionSet(
                    ScalingUtils.ScaleType.CENTER_CROP,
                    ScalingUtils.ScaleType.FIT_CENTER));
        }

        Bundle args = getArguments();
        if (args != null) {
            language = args.getString("contest_language");
            // A missing id reads as 0, which turns loadContest into a no-op.
            contestId = args.getInt("contest_id");
        }

        String title = getString(R.string.page_title_challenges);
        if (language != null) {
            // The language is prepended with a space, for example "X" plus the page title.
            title = language + " " + title;
        }

        setTitle(title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs = getApp().getPreferences();
        loadingView = view.findViewById(R.id.loading_view);

        if (Build.VERSION.SDK_INT >= 21) {
            loadingView.setLayout(R.layout.view_default_playground);
        }

        contentView = view.findViewById(R.id.main_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setOnRetryListener(() -> retryLoad());

        // The default of -1 when absent sends retries to fetchContest.
        savedContestId = prefs.getInt("saved_contest_id", -1);
        challengeId = prefs.getInt("saved_challenge_id", 0);

        // A pending saved challenge is reported before the contest is loaded, and loading follows
        // from the push callback.
        if (challengeId > 0) {
            submitContestResult();
        } else {
            loadContest();
        }
    }
}
