// Stand-in for MPAndroidChart's BarChart: draws bars against a left value axis and an x-axis label row; it does not zoom or scroll. Only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

public class BarChart extends Chart<BarData> implements BarDataProvider {

    private XAxis mXAxis;
    private YAxis mAxisLeft;
    private YAxis mAxisRight;
    private Transformer mLeftAxisTransformer;
    private Transformer mRightAxisTransformer;
    private XAxisRenderer mXAxisRenderer;
    private boolean mDrawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mXAxis = new XAxis();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    public XAxisRenderer getRendererXAxis() {
        return mXAxisRenderer;
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    /** The axes here are never inverted. */
    @Override
    public boolean isInverted(YAxis.AxisDependency axis) {
        return false;
    }

    @Override
    public BarData getBarData() {
        return mData;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    @Override
    public boolean isDrawValueAboveBarEnabled() {
        return mDrawValueAboveBar;
    }

    /** Bars are drawn without shadow. */
    @Override
    public boolean isDrawBarShadowEnabled() {
        return false;
    }

    /** A selected stack part is highlighted alone. */
    @Override
    public boolean isHighlightFullBarEnabled() {
        return false;
    }

    /** The stand-in neither zooms nor scales, so these touch settings have nothing to switch. */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** No grid background is drawn. */
    public void setDrawGridBackground(boolean enabled) {
    }

    @Override
    protected void drawChart(Canvas canvas) {
        BarData data = mData;
        float barHalf = data.getBarWidth() / 2f;
        float xMin = data.getXMin() - barHalf;
        float xMax = data.getXMax() + barHalf;

        float bottom = mExtraBottomOffset + getLegendHeight();
        float top = mExtraTopOffset;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            float labelHeight = mXAxis.getTextSize() + Utils.convertDpToPixel(8f);
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += labelHeight;
            } else if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                top += labelHeight;
            }
        }
        float side = Utils.convertDpToPixel(5f);
        mViewPortHandler.restrainViewPort(mExtraLeftOffset + side, top + side, mExtraRightOffset + side, bottom + side);

        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            // Every value axis here spans zero and the data exactly, with no headroom, and both
            // axes get the same range; MPAndroidChart fits each axis to its own data, with 10
            // percent space above and below by default.
            axis.calculate(Math.min(0f, data.getYMin()), Math.max(0f, data.getYMax()));
            float yMin = axis.mAxisMinimum;
            float yRange = axis.mAxisMaximum - yMin;
            getTransformer(axis.getAxisDependency()).prepareMatrixValuePx(xMin, xMax - xMin, yRange == 0f ? 1f : yRange, yMin);
        }
        mXAxis.calculate(data.getXMin(), data.getXMax());

        mRenderer.initBuffers();
        mRenderer.drawData(canvas);
        if (mIndicesToHighlight != null) {
            mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
        }
        // Only the x-axis labels are drawn; MPAndroidChart's bar chart also draws y-axis labels,
        // grid lines and axis lines, which this stub leaves out whatever the axis flags say.
        mXAxisRenderer.renderAxisLabels(canvas);
        mRenderer.drawValues(canvas);
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || !mViewPortHandler.getContentRect().contains(x, y)) {
            return null;
        }
        MPPointD value = mLeftAxisTransformer.getValuesByTouchPoint(x, y);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IBarDataSet set = mData.getDataSetByIndex(i);
            BarEntry e = set.getEntryForXValue((float) value.x, Float.NaN);
            if (e == null || Math.abs(e.getX() - value.x) > mData.getBarWidth() / 2f) {
                continue;
            }
            if (e.isStacked()) {
                Range[] ranges = e.getRanges();
                for (int k = 0; k < ranges.length; k++) {
                    if (value.y >= ranges[k].from && value.y <= ranges[k].to) {
                        return new Highlight(e.getX(), e.getYVals()[k], i, k);
                    }
                }
            }
            return new Highlight(e.getX(), e.getY(), i);
        }
        return null;
    }
}
