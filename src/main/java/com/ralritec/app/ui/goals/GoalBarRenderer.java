package com.ralritec.app.ui.goals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.ralritec.core.models.TrackedData;

import d.c.a.a.f.c_2;
import d.c.a.a.f.i_2;
import d.c.a.a.g.a.a;
import d.c.a.a.j.b_2;
import d.c.a.a.k.g_2;
import d.c.a.a.k.j_2;

/**
 * Colours each bar by whether its day reached the goal and draws a dashed goal line through the
 * bar centres.
 */
public class GoalBarRenderer extends b_2 {

    private int reachedColor;

    public GoalBarRenderer(a chart, d.c.a.a.a.a animator, j_2 viewPortHandler, int reachedColor) {
        super(chart, animator, viewPortHandler);
        this.reachedColor = reachedColor;
    }

    /**
     * Searches backward from the index (inclusive), then forward, and takes the first non-null
     * goal. A stored goal of 0 counts as none, and 10 is the last fallback. For example, goals
     * [null, 15, null] at index 0 give 15.
     */
    private int findNearestGoal(d.c.a.a.g.b.a data, int index) {
        int goal = 0;
        // Try to find a valid goal in the previous days
        for (int i = index; i >= 0; i--) {
            TrackedData trackedData = (TrackedData) data.D(i).a();
            if (trackedData.getGoal() != null) {
                goal = trackedData.getGoal();
                break;
            }
        }
        // If there is still no goal assigned, try to find one in the following days
        if (goal == 0) {
            for (int i = index + 1; i < data.l0(); i++) {
                TrackedData trackedData = (TrackedData) data.D(i).a();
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

    @Override
    public void d(Canvas c, c_2[] indices) {
        d.c.a.a.d.a barData = this.f.getBarData();

        for (d.c.a.a.f.c_2 high : indices) {
            d.c.a.a.g.b.a set = barData.e(high.c());

            if (set != null && set.o0()) {
                d.c.a.a.d.c_2 e = set.o(high.g(), high.i());

                if (!h(e, set))
                    continue;

                g_2 trans = this.f.a(set.k0());

                float x;
                float y = 0.0f;

                if (high.f() >= 0 && e.n()) {

                    if (this.f.d()) {
                        x = e.k();
                        y = -e.j();
                    } else {

                        i_2 range = e.l()[high.f()];

                        x = range.a;
                        y = range.b;
                    }
                } else {

                    x = e.c();
                }

                l(e.f(), x, y, barData.t() / 2f, trans);

                m(high, g);

                d.c.a.a.b.b_2 buffer = h[high.c()];
                buffer.b(this.b.a(), this.b.b());
                buffer.g(high.c());
                buffer.f(this.f.getBarData().t());
                buffer.h(this.f.e(set.k0()));
                buffer.e(set);

                trans.e(buffer.b);

                this.c.setColor(set.j0());

                for (int j = 0; j < buffer.c(); j += 4) {
                    // Only the rectangle at the highlighted entry's index times 4 is redrawn,
                    // rounded with a radius of half its width.
                    if (j == (((d.c.a.a.d.b_2) set).j(barData.i(high)) * 4)) {
                        float radius = (buffer.b[j + 2] - buffer.b[j + 0]) / 2f;
                        c.drawRoundRect(new RectF(buffer.b[j + 0], buffer.b[j + 1], buffer.b[j + 2], buffer.b[j + 3]), radius, radius, this.c);
                    }
                }
            }
        }
    }

    @Override
    protected void j(Canvas c, d.c.a.a.g.b.a dataSet, int index) {
        g_2 trans = this.f.a(dataSet.k0());

        i.setColor(dataSet.M());

        d.c.a.a.b.b_2 buffer = h[index];
        buffer.b(this.b.a(), this.b.b());
        buffer.g(index);

        buffer.f(this.f.getBarData().t());

        buffer.h(this.f.e(dataSet.k0()));
        buffer.e(dataSet);

        trans.e(buffer.b);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#bfbfbf"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        // The dash pattern is 10 px on and 6 px off, with a 2 px stroke.
        paint.setPathEffect(new DashPathEffect(new float[] { 10, 6}, 0));
        paint.setAntiAlias(true);
        Path goalPath = new Path();
        g_2 leftTrans = this.f.a(d.c.a.a.c.i_2.a.LEFT);

        // The buffer holds four floats per bar (left, top, right, bottom), so j / 4 is the entry
        // index.
        for (int j = 0; j < buffer.c(); j += 4) {
            int dataIndex = j / 4;

            TrackedData data = (TrackedData) dataSet.D(dataIndex).a();
            int goal = data.getGoalInt();
            if (goal == 0) {
                // If there is still no goal, try to find the nearest one in
                // the past and future
                goal = this.findNearestGoal(dataSet, dataIndex);
            }

            // Integer division means 119 s counts as 1 minute toward the goal.
            if (data.getTotalVisualSeconds() / 60 < data.getGoalOrDefault()) {
                this.c.setColor(dataSet.n0());
            } else {
                this.c.setColor(this.reachedColor);
            }

            if (!this.a_4.z(buffer.b[j + 2]))
                continue;

            if (!this.a_4.A(buffer.b[j]))
                break;

            float radius = (buffer.b[index + 2] - buffer.b[index]) / 2f;

            if (this.f.b()) {
                if (radius > 0) {
                    c.drawRoundRect(new RectF(buffer.b[j + 0], this.a_4.j(), buffer.b[j + 2], this.a_4.f()), radius, radius, this.i);
                } else {
                    c.drawRect(buffer.b[j + 0], buffer.b[j + 1], buffer.b[j + 2], buffer.b[j + 3], this.c);
                }
            }

            if (radius > 0) {
                c.drawRoundRect(new RectF(buffer.b[j + 0], buffer.b[j + 1], buffer.b[j + 2], buffer.b[j + 3]), radius, radius, this.c);
            } else {
                c.drawRect(buffer.b[j + 0], buffer.b[j + 1], buffer.b[j + 2], buffer.b[j + 3], this.c);
            }



            // The goal height is mapped with the left axis transformer. The path runs from x = 0
            // to the first bar centre, steps to each next centre at that day's goal, and extends
            // to the chart width after the last bar.
            float mY = (float) leftTrans.a(0, goal).d_4;
            int x = (int) (((buffer.b[j] + buffer.b[j + 2]) / 2f));
            if (j == 0 && x > 0) {
                goalPath.moveTo(0, mY);
                goalPath.lineTo(x, mY);
            }
            int next = j + 4;
            if (next < buffer.c()) {
                // The next goal is read from the first data set of the chart. A null goal keeps
                // the current height.
                Integer nextGoal = ((TrackedData) ((d.c.a.a.g.b.a) this.f.getBarData().g().get(0)).D(dataIndex + 1).a()).getGoal();
                if (nextGoal == null) {
                    nextGoal = goal;
                }

                float newMy = (float) leftTrans.a(0, nextGoal).d_4;
                int newX = (int) ((buffer.b[next] + buffer.b[next + 2]) / 2f);
                goalPath.lineTo(newX, newMy);
            } else if (x < this.f.getWidth()) {
                goalPath.lineTo(this.f.getWidth(), mY);
            }


        }

        c.drawPath(goalPath, paint);
    }
}
