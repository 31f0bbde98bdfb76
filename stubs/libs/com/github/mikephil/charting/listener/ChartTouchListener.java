// Stand-in for MPAndroidChart's ChartTouchListener: a tap selects the value under the finger, a second tap on it clears the selection.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.highlight.Highlight;

public class ChartTouchListener implements View.OnTouchListener {

    protected final Chart<?> mChart;
    protected Highlight mLastHighlighted;
    private float downX;
    private float downY;

    public ChartTouchListener(Chart<?> chart) {
        mChart = chart;
    }

    public void setLastHighlighted(Highlight high) {
        mLastHighlighted = high;
    }

    /**
     * Handles only taps within the touch slop; the library's chart touch listeners also drag, zoom
     * and fling through gesture detectors.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    Highlight h = mChart.getHighlightByTouchPoint(event.getX(), event.getY());
                    if (h == null || h.equalTo(mLastHighlighted)) {
                        mChart.highlightValue(null, true);
                        mLastHighlighted = null;
                    } else {
                        mChart.highlightValue(h, true);
                        mLastHighlighted = h;
                    }
                    v.performClick();
                }
                return true;
            default:
                return false;
        }
    }
}
