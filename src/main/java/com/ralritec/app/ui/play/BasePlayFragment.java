/*
 * Base for play screens that records the display's pixel size in onCreate and the "main_view"
 * container in onViewCreated, and holds a contest and a PlayCallbacks listener set from outside.
 * Subclasses read these protected fields and may override the header and footer getters, which
 * return null here.
 */
package com.ralritec.app.ui.play;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.core.models.challenge.Contest;

public abstract class BasePlayFragment extends AppFragment {
    protected int screenWidth;
    protected int screenHeight;
    protected ViewGroup mainView;
    protected Contest contest;

    protected PlayCallbacks listener;

    /**
     * Needs an attached activity, since it reads the window manager through getActivity();
     * onCreate is the only caller.
     */
    private void measureScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    /**
     * Null means no header; subclasses return a view to supply one.
     */
    public View getHeaderView() {
        return null;
    }

    public View getFooterView() {
        return null;
    }

    public void setContest(Contest contest) {
        this.contest = contest;
    }

    public void setListener(PlayCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        measureScreen();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays null before this runs, or if the layout has no view with this id.
        mainView = view.findViewById(R.id.main_view);
    }

    public interface PlayCallbacks {
        void onCompleted();

        void onContestUpdated(Contest contest, int categoryNum, int itemNum);

        void onContestSelected(Contest contest);

        void onLayoutChanged(int headerHeight, int footerHeight);
    }
}
