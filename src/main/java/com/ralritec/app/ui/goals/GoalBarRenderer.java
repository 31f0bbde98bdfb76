/*
 * Draws a bar chart of daily tracked time in which each bar is coloured by whether its day met the
 * goal, with a dashed line on top that steps between the daily goal values. drawDataSet fills the
 * inherited bar buffer with pixel rectangles, four floats per bar. It draws each visible bar with
 * rounded ends and builds one Path through the bar centres at their goal heights, then strokes
 * that path once. drawHighlighted feeds the same buffer again and repaints only the highlighted
 * bar in the set's highlight colour. Every entry's data must be a TrackedData, because both
 * methods cast it without a check.
 */
package com.ralritec.app.ui.goals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.ralritec.core.models.TrackedData;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class GoalBarRenderer extends BarChartRenderer {

    /**
     * Bar colour used when a day's minutes reach its goal; bars below the goal keep the data set's
     * own colour.
     */
    private int reachedColor;

    public GoalBarRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler, int reachedColor) {
        super(chart, animator, viewPortHandler);
        this.reachedColor = reachedColor;
    }

    /**
     * Searches backward from index (inclusive) for the nearest entry with a goal, then forward
     * from index + 1, and falls back to 10. Because 0 marks "not found", a stored goal of 0 ends
     * the backward search but still leads on to the forward search and the default.
     */
    private int findNearestGoal(IBarDataSet data, int index) {
        int goal = 0;
        // Try to find a valid goal in the previous days
        for (int i = index; i >= 0; i--) {
            TrackedData trackedData = (TrackedData) data.getEntryForIndex(i).getData();
            if (trackedData.getGoal() != null) {
                goal = trackedData.getGoal();
                break;
            }
        }
        // If there is still no goal assigned, try to find one in the following days
        if (goal == 0) {
            for (int i = index + 1; i < data.getEntryCount(); i++) {
                TrackedData trackedData = (TrackedData) data.getEntryForIndex(i).getData();
                if (trackedData.getGoal() != null) {
                    goal = trackedData.getGoal();
                    break;
                }
            }
        }
        // If there is still no goal, just set it to 10
        if (goal == 0) {
            goal = 10;
        }

        return goal;
    }

    /**
     * Replaces the library's rectangular highlight so the selected bar is drawn again as a rounded
     * shape in the highlight colour.
     */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData barData = this.mChart.getBarData();

        for (Highlight high : indices) {
            IBarDataSet set = barData.getDataSetByIndex(high.getDataSetIndex());

            if (set != null && set.isHighlightEnabled()) {
                BarEntry e = set.getEntryForXValue(high.getX(), high.getY());

                if (!isInBoundsX(e, set))
                    continue;

                Transformer trans = this.mChart.getTransformer(set.getAxisDependency());

                float x;
                float y = 0.0f;

                // For stacked entries the highlight spans either the full bar or one stack range;
                // plain bars run from 0 to the entry's y value.
                if (high.getStackIndex() >= 0 && e.isStacked()) {

                    if (this.mChart.isHighlightFullBarEnabled()) {
                        x = e.getPositiveSum();
                        y = -e.getNegativeSum();
                    } else {

                        Range range = e.getRanges()[high.getStackIndex()];

                        x = range.from;
                        y = range.to;
                    }
                } else {

                    x = e.getY();
                }

                // Fills mBarRect with the highlight rectangle, and setHighlightDrawPos takes the
                // marker position from it; the bar itself is drawn from the buffer below.
                prepareBarHighlight(e.getX(), x, y, barData.getBarWidth() / 2f, trans);

                setHighlightDrawPos(high, mBarRect);

                // The buffer is fed again with the current animation phases so the pixel
                // coordinates match the bars drawn by drawDataSet.
                BarBuffer buffer = mBarBuffers[high.getDataSetIndex()];
                buffer.setPhases(this.mAnimator.getPhaseX(), this.mAnimator.getPhaseY());
                buffer.setDataSet(high.getDataSetIndex());
                buffer.setBarWidth(this.mChart.getBarData().getBarWidth());
                buffer.setInverted(this.mChart.isInverted(set.getAxisDependency()));
                buffer.feed(set);

                trans.pointValuesToPixel(buffer.buffer);

                this.mRenderPaint.setColor(set.getHighLightColor());

                // Each bar takes four floats (left, top, right, bottom), so only the slot at entry
                // index × 4 is the highlighted bar.
                for (int j = 0; j < buffer.size(); j += 4) {
                    if (j == (((BarDataSet) set).getEntryIndex(barData.getEntryForHighlight(high)) * 4)) {
                        // Half the bar width as the corner radius gives fully round ends; for a
                        // bar from x 100 to 120 the radius is 10.
                        float radius = (buffer.buffer[j + 2] - buffer.buffer[j + 0]) / 2f;
                        c.drawRoundRect(new RectF(buffer.buffer[j + 0], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3]), radius, radius, this.mRenderPaint);
                    }
                }
            }
        }
    }

    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = this.mChart.getTransformer(dataSet.getAxisDependency());

        // The shadow paint is used only when bar shadows are enabled on the chart.
        mShadowPaint.setColor(dataSet.getBarShadowColor());

        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(this.mAnimator.getPhaseX(), this.mAnimator.getPhaseY());
        buffer.setDataSet(index);

        buffer.setBarWidth(this.mChart.getBarData().getBarWidth());

        buffer.setInverted(this.mChart.isInverted(dataSet.getAxisDependency()));
        buffer.feed(dataSet);

        trans.pointValuesToPixel(buffer.buffer);

        // Dashed grey stroke, 2 px wide with 10 px dashes and 6 px gaps, used only for the goal
        // line.
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#bfbfbf"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setPathEffect(new DashPathEffect(new float[] { 10, 6}, 0));
        paint.setAntiAlias(true);
        Path goalPath = new Path();
        // Goal heights are always mapped through the left axis, whatever axis the data set uses.
        Transformer leftTrans = this.mChart.getTransformer(YAxis.AxisDependency.LEFT);

        for (int j = 0; j < buffer.size(); j += 4) {
            // Converts the buffer offset back to the entry index, e.g. j = 12 is entry 3.
            int dataIndex = j / 4;

            TrackedData data = (TrackedData) dataSet.getEntryForIndex(dataIndex).getData();
            int goal = data.getGoalInt();
            if (goal == 0) {
                // If there is still no goal, try to find the nearest one in
                // the past and future
                goal = this.findNearestGoal(dataSet, dataIndex);
            }

            // Seconds are turned into minutes and compared with the goal; 600 seconds is 10
            // minutes, which meets a goal of 10 and takes the reached colour.
            if (data.getTotalVisualSeconds() / 60 < data.getGoalOrDefault()) {
                this.mRenderPaint.setColor(dataSet.getColor());
            } else {
                this.mRenderPaint.setColor(this.reachedColor);
            }

            // Bars whose right edge lies left of the viewport are skipped, and the first bar
            // starting past the right edge ends the loop, since bars are in x order.
            if (!this.mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2]))
                continue;

            if (!this.mViewPortHandler.isInBoundsRight(buffer.buffer[j]))
                break;

            float radius = (buffer.buffer[index + 2] - buffer.buffer[index]) / 2f;

            if (this.mChart.isDrawBarShadowEnabled()) {
                if (radius > 0) {
                    c.drawRoundRect(new RectF(buffer.buffer[j + 0], this.mViewPortHandler.contentTop(), buffer.buffer[j + 2], this.mViewPortHandler.contentBottom()), radius, radius, this.mShadowPaint);
                } else {
                    c.drawRect(buffer.buffer[j + 0], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], this.mRenderPaint);
                }
            }

            if (radius > 0) {
                c.drawRoundRect(new RectF(buffer.buffer[j + 0], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3]), radius, radius, this.mRenderPaint);
            } else {
                c.drawRect(buffer.buffer[j + 0], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], this.mRenderPaint);
            }



            // Only the y of the goal's pixel position is used; the x passed in is irrelevant.
            float mY = (float) leftTrans.getPixelForValues(0, goal).y;
            int x = (int) (((buffer.buffer[j] + buffer.buffer[j + 2]) / 2f));
            // The first visible bar starts the path at the left edge (0 for any non-negative x) so
            // the line enters from the side of the chart.
            if (goalPath.isEmpty()) {
                goalPath.moveTo(Math.min(0, x), mY);
                goalPath.lineTo(x, mY);
            }
            // Each bar adds a segment to the next bar's centre at the next day's goal height,
            // which is read from the chart's first data set and falls back to the current goal
            // when it is null.
            int next = j + 4;
            if (next < buffer.size()) {
                Integer nextGoal = ((TrackedData) ((IBarDataSet) this.mChart.getBarData().getDataSets().get(0)).getEntryForIndex(dataIndex + 1).getData()).getGoal();
                if (nextGoal == null) {
                    nextGoal = goal;
                }

                float newMy = (float) leftTrans.getPixelForValues(0, nextGoal).y;
                int newX = (int) ((buffer.buffer[next] + buffer.buffer[next + 2]) / 2f);
                goalPath.lineTo(newX, newMy);
            } else if (x < this.mChart.getWidth()) {
                goalPath.lineTo(this.mChart.getWidth(), mY);
            }


        }

        // The path is stroked once after all bars, so the goal line lies over them.
        c.drawPath(goalPath, paint);
    }
}
