/*
 * Pages through every round of a contest in a ViewPager, with a row of dots that marks the current
 * page. onCreate creates the pager adapter once, on the child fragment manager. onCreateView
 * attaches that same adapter to each new view and moves the dot highlight whenever a page is
 * selected. renderContest, called from the base class, loads the contest into the adapter and
 * rebuilds one dot per page. The toolbar is hidden, navigation is blocked, and time on screen is
 * tracked under "play".
 */
package com.ralritec.app.ui.play;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;

public class ChallengeRoundReviewFragment extends ChallengeFragmentBase {

    private ViewGroup dotContainer;

    private ChallengeRoundsPagerAdapter roundAdapter;

    /**
     * The dot at position gets the tertiary text color and every other dot gets the divider color;
     * SRC_IN tints only the drawn shape of each dot's background.
     */
    private void updateDots(int position) {
        for (int i = 0; i < dotContainer.getChildCount(); ++i) {
            View dot = dotContainer.getChildAt(i);
            int dotColor = position == i ? R.attr.textColorTertiary : R.attr.dividerColor;
            dot.getBackground().setColorFilter(ColorUtils.resolveThemeColor(getContext(), dotColor), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    void renderContest() {
        roundAdapter.setContest(getContest());
        // Old dots are removed first, so a re-render does not add a second set next to the first.
        dotContainer.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < roundAdapter.getCount(); ++i) {
            dotContainer.addView(inflater.inflate(R.layout.view_onboarding_dot, dotContainer, false));
            // This runs on every pass, so when the loop ends the first dot is the highlighted one.
            updateDots(0);
        }
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public boolean isBlockingNavigation() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the adapter is built here and not in onCreateView, it outlives view recreation;
        // its round pages are child fragments owned by this fragment.
        roundAdapter = new ChallengeRoundsPagerAdapter(getChildFragmentManager());
        getLifecycle().addObserver(new TimeTrackerObserver("play"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_challenge_result_rounds, container, false);
        ViewPager pager = v.findViewById(R.id.main_view);
        pager.setAdapter(roundAdapter);
        dotContainer = v.findViewById(R.id.dot_container);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int px) { }
            @Override
            public void onPageSelected(int p) {
                updateDots(p);
            }
            @Override
            public void onPageScrollStateChanged(int i) { }
        });
        return v;
    }

}
