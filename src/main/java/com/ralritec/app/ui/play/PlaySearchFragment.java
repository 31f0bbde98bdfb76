/*
 * Player search for challenges: it reuses PlaySelectionFragment's list with its own layout and the
 * "Challenge/FindPlayers" endpoint, adding the current query as the "name" parameter. The
 * random-player button opens PlayFragment with opponent 0, so no opponent id is sent and a contest
 * is created for the course from getCourseId.
 */
package com.ralritec.app.ui.play;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralritec.R;
import com.ralritec.app.ui.follow.PlaySelectionFragment;
import com.ralritec.core.web.ParamMap;

public class PlaySearchFragment extends PlaySelectionFragment {
    @Override
    protected String getEndpoint() {
        return "Challenge/FindPlayers";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_play_search;
    }

    @Override
    protected ParamMap createParams(boolean isRefresh) {
        return super.createParams(isRefresh).add("name", getQuery());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button randomBtn = (Button) view.findViewById(R.id.random_player);
        randomBtn.setClickable(true);

        randomBtn.setOnClickListener((v) -> {
            getApp().getEventsLogger().logEvent("challenge_random_opponent");
            navigateToDestination(PlayFragment.challengeRoute(0, getCourseId()));
        });
    }
}
