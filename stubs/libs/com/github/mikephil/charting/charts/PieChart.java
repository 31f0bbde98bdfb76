// Stand-in for MPAndroidChart's PieChart: draws slices in a circle with an optional hole; it does not rotate by touch. Only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

public class PieChart extends Chart<PieData> {

    private final RectF mCircleBox = new RectF();
    private float[] mDrawAngles = new float[0];
    private final float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private int mHoleColor = Color.WHITE;
    private boolean mDrawEntryLabels = true;
    private int mEntryLabelColor = Color.WHITE;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mRenderer = new PieChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public boolean isRotationEnabled() {
        return mRotationEnabled;
    }

    /** Kept as a setting only: the stand-in never rotates the pie by touch. */
    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public float getRotationAngle() {
        return mRotationAngle;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public int getHoleColor() {
        return mHoleColor;
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public float getHoleRadius() {
        return mHoleRadiusPercent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    public float getTransparentCircleRadius() {
        return mTransparentCircleRadiusPercent;
    }

    public boolean isDrawHoleEnabled() {
        return true;
    }

    public boolean isDrawSlicesUnderHoleEnabled() {
        return false;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public boolean isDrawEntryLabelsEnabled() {
        return mDrawEntryLabels;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    public int getEntryLabelColor() {
        return mEntryLabelColor;
    }

    /** Degrees each slice covers, in entry order. */
    public float[] getDrawAngles() {
        return mDrawAngles;
    }

    public RectF getCircleBox() {
        return mCircleBox;
    }

    /** A pooled point: callers hand it back with MPPointF.recycleInstance. */
    public MPPointF getCenterCircleBox() {
        return MPPointF.getInstance(mCircleBox.centerX(), mCircleBox.centerY());
    }

    public float getRadius() {
        return Math.min(mCircleBox.width(), mCircleBox.height()) / 2f;
    }

    private void calcLayout() {
        float side = Utils.convertDpToPixel(5f);
        mViewPortHandler.restrainViewPort(mExtraLeftOffset + side, mExtraTopOffset + side,
                mExtraRightOffset + side, mExtraBottomOffset + getLegendHeight() + side);
        float diameter = Math.min(mViewPortHandler.contentWidth(), mViewPortHandler.contentHeight());
        IPieDataSet set = mData.getDataSet();
        if (set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE) {
            // Room for the leader lines and the values at their ends.
            diameter *= 0.65f;
        }
        float cx = mViewPortHandler.getContentRect().centerX();
        float cy = mViewPortHandler.getContentRect().centerY();
        mCircleBox.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);

        int count = set.getEntryCount();
        mDrawAngles = new float[count];
        float sum = 0f;
        for (int j = 0; j < count; j++) {
            sum += Math.abs(set.getEntryForIndex(j).getY());
        }
        for (int j = 0; j < count; j++) {
            mDrawAngles[j] = sum == 0f ? 0f : Math.abs(set.getEntryForIndex(j).getY()) / sum * 360f;
        }
    }

    @Override
    protected void drawChart(Canvas canvas) {
        calcLayout();
        mRenderer.drawData(canvas);
        if (mIndicesToHighlight != null) {
            mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
        }
        mRenderer.drawExtras(canvas);
        mRenderer.drawValues(canvas);
    }

    /** The slice under the point, by its angle from the centre; the hole and the outside select nothing. */
    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mDrawAngles.length == 0) {
            return null;
        }
        float dx = x - mCircleBox.centerX();
        float dy = y - mCircleBox.centerY();
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        float radius = getRadius();
        // A touch in the hole selects nothing here; MPAndroidChart rejects only touches beyond the
        // radius, so a touch in the hole still picks the slice at that angle.
        if (distance > radius || distance < radius * mHoleRadiusPercent / 100f) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        angle = ((angle - mRotationAngle) % 360f + 720f) % 360f;
        float start = 0f;
        for (int j = 0; j < mDrawAngles.length; j++) {
            start += mDrawAngles[j];
            if (angle < start) {
                return new Highlight(j, mData.getDataSet().getEntryForIndex(j).getY(), 0);
            }
        }
        return null;
    }
}
