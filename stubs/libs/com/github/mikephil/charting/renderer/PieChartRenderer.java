// Stand-in for MPAndroidChart's PieChartRenderer: draws slices, the hole, values with leader lines and entry labels, only the members this app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class PieChartRenderer extends DataRenderer {

    private static final float DEG2RAD = (float) (Math.PI / 180.0);

    protected PieChart mChart;
    protected Paint mHolePaint;
    protected Paint mTransparentCirclePaint;
    protected Paint mEntryLabelsPaint;
    protected Paint mValueLinePaint;
    protected Bitmap mDrawBitmap;
    protected Canvas mBitmapCanvas;

    private final Path mPathBuffer = new Path();
    private final RectF mInnerRectBuffer = new RectF();

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHolePaint.setStyle(Paint.Style.FILL);
        mTransparentCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTransparentCirclePaint.setColor(Color.WHITE);
        mTransparentCirclePaint.setStyle(Paint.Style.FILL);
        mTransparentCirclePaint.setAlpha(105);
        mEntryLabelsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEntryLabelsPaint.setTextAlign(Paint.Align.CENTER);
        mEntryLabelsPaint.setTextSize(Utils.convertDpToPixel(13f));
        mValuePaint.setTextSize(Utils.convertDpToPixel(13f));
        mValueLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueLinePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void initBuffers() {
    }

    /** Slices are drawn into an off-screen bitmap, which drawExtras puts on screen after the hole. */
    @Override
    public void drawData(Canvas c) {
        int width = (int) mViewPortHandler.getChartWidth();
        int height = (int) mViewPortHandler.getChartHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mDrawBitmap == null || mDrawBitmap.getWidth() != width || mDrawBitmap.getHeight() != height) {
            mDrawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mDrawBitmap);
        }
        mDrawBitmap.eraseColor(Color.TRANSPARENT);
        PieData pieData = mChart.getData();
        for (IPieDataSet set : pieData.getDataSets()) {
            // Every non-empty data set is drawn here, while the library also skips data sets that
            // are not visible.
            if (set.getEntryCount() > 0) {
                drawDataSet(c, set);
            }
        }
    }

    protected float getSliceSpace(IPieDataSet dataSet) {
        return dataSet.getSliceSpace();
    }

    /** The inner radius at which two spaced slice edges meet, so slices of a chart without hole keep their gap. */
    protected float calculateMinimumRadiusForSpacedSlice(MPPointF center, float radius, float angle,
                                                         float arcStartPointX, float arcStartPointY,
                                                         float startAngle, float sweepAngle) {
        float angleMiddle = startAngle + sweepAngle / 2.f;
        float arcEndPointX = center.x + radius * (float) Math.cos((startAngle + sweepAngle) * DEG2RAD);
        float arcEndPointY = center.y + radius * (float) Math.sin((startAngle + sweepAngle) * DEG2RAD);
        float arcMidPointX = center.x + radius * (float) Math.cos(angleMiddle * DEG2RAD);
        float arcMidPointY = center.y + radius * (float) Math.sin(angleMiddle * DEG2RAD);
        double basePointsDistance = Math.sqrt(Math.pow(arcEndPointX - arcStartPointX, 2) + Math.pow(arcEndPointY - arcStartPointY, 2));
        float containedTriangleHeight = (float) (basePointsDistance / 2.0 * Math.tan((180.0 - angle) / 2.0 * Math.PI / 180.0));
        float spacedRadius = radius - containedTriangleHeight;
        spacedRadius -= Math.sqrt(Math.pow(arcMidPointX - (arcEndPointX + arcStartPointX) / 2.f, 2)
                + Math.pow(arcMidPointY - (arcEndPointY + arcStartPointY) / 2.f, 2));
        return spacedRadius;
    }

    /** Adds one slice, from startAngle over sweepAngle, between innerRadius and outerRadius to the path. */
    private void addSlice(Path path, MPPointF center, float innerRadius, float outerRadius, float startAngle, float sweepAngle) {
        path.reset();
        RectF outer = new RectF(center.x - outerRadius, center.y - outerRadius, center.x + outerRadius, center.y + outerRadius);
        if (sweepAngle >= 360f) {
            path.addCircle(center.x, center.y, outerRadius, Path.Direction.CW);
            if (innerRadius > 0f) {
                path.addCircle(center.x, center.y, innerRadius, Path.Direction.CCW);
            }
            return;
        }
        path.arcTo(outer, startAngle, sweepAngle, true);
        if (innerRadius > 0f) {
            mInnerRectBuffer.set(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);
            path.arcTo(mInnerRectBuffer, startAngle + sweepAngle, -sweepAngle);
        } else {
            path.lineTo(center.x, center.y);
        }
        path.close();
    }

    /**
     * This stub applies the slice space even to a lone visible slice and never calls
     * calculateMinimumRadiusForSpacedSlice, so slices of a chart without hole meet in a point at
     * the center; the library handles both cases.
     */
    protected void drawDataSet(Canvas c, IPieDataSet dataSet) {
        float angle = 0f;
        float rotationAngle = mChart.getRotationAngle();
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        float[] drawAngles = mChart.getDrawAngles();
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        boolean drawInnerArc = mChart.isDrawHoleEnabled() && !mChart.isDrawSlicesUnderHoleEnabled();
        float innerRadius = drawInnerArc ? radius * (mChart.getHoleRadius() / 100f) : 0f;
        float sliceSpace = getSliceSpace(dataSet);

        for (int j = 0; j < dataSet.getEntryCount() && j < drawAngles.length; j++) {
            float sliceAngle = drawAngles[j];
            if (Math.abs(dataSet.getEntryForIndex(j).getY()) > Utils.FLOAT_EPSILON && !mChart.needsHighlight(j)) {
                float spaceAngle = radius > 0f ? sliceSpace / (radius * DEG2RAD) : 0f;
                float start = rotationAngle + (angle + spaceAngle / 2f) * phaseY;
                float sweep = Math.max(0f, (sliceAngle - spaceAngle) * phaseY);
                mRenderPaint.setColor(dataSet.getColor(j));
                addSlice(mPathBuffer, center, innerRadius, radius, start, sweep);
                mBitmapCanvas.drawPath(mPathBuffer, mRenderPaint);
            }
            angle += sliceAngle * phaseX;
        }
        MPPointF.recycleInstance(center);
    }

    /** Values sit in the middle of their slice, or outside it at the end of a two-part leader line. */
    @Override
    public void drawValues(Canvas c) {
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        float rotationAngle = mChart.getRotationAngle();
        float[] drawAngles = mChart.getDrawAngles();
        float holeRadius = mChart.isDrawHoleEnabled() ? radius * (mChart.getHoleRadius() / 100f) : 0f;
        float labelRadius = holeRadius + (radius - holeRadius) / 2f;
        PieData data = mChart.getData();

        for (IPieDataSet dataSet : data.getDataSets()) {
            boolean outside = dataSet.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
            mValuePaint.setColor(dataSet.getValueTextColor());
            mValuePaint.setTextSize(dataSet.getValueTextSize());
            mEntryLabelsPaint.setColor(mChart.getEntryLabelColor());
            mValueLinePaint.setColor(dataSet.getValueLineColor());
            // The line width is fixed at 1 dp here; the library takes it from the data set's value
            // line width.
            mValueLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
            float lineHeight = mValuePaint.getTextSize();
            float angle = 0f;
            for (int j = 0; j < dataSet.getEntryCount() && j < drawAngles.length; j++) {
                PieEntry entry = dataSet.getEntryForIndex(j);
                float middle = (rotationAngle + angle + drawAngles[j] / 2f) * DEG2RAD;
                float cos = (float) Math.cos(middle);
                float sin = (float) Math.sin(middle);
                // The raw y is always formatted, and values are drawn for every set; the library
                // passes a percentage when the chart uses percent values and skips sets whose
                // value drawing is off.
                String value = dataSet.getValueFormatter().getPieLabel(entry.getY(), entry);
                boolean drawLabel = mChart.isDrawEntryLabelsEnabled() && entry.getLabel() != null;
                if (outside) {
                    float part1 = radius * dataSet.getValueLinePart1Length() * 0.5f;
                    float part2 = radius * dataSet.getValueLinePart2Length();
                    float startX = center.x + radius * cos;
                    float startY = center.y + radius * sin;
                    float bendX = center.x + (radius + part1) * cos;
                    float bendY = center.y + (radius + part1) * sin;
                    float endX = bendX + (cos >= 0 ? part2 : -part2);
                    c.drawLine(startX, startY, bendX, bendY, mValueLinePaint);
                    c.drawLine(bendX, bendY, endX, bendY, mValueLinePaint);
                    mValuePaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    float textX = endX + (cos >= 0 ? 1 : -1) * Utils.convertDpToPixel(2f);
                    c.drawText(value, textX, bendY + lineHeight / 3f, mValuePaint);
                    // Entry labels always sit inside at the label radius here; the library can
                    // place them outside from the data set's x value position, and it also draws
                    // entry icons.
                    if (drawLabel) {
                        float x = center.x + labelRadius * cos;
                        float y = center.y + labelRadius * sin;
                        c.drawText(entry.getLabel(), x, y + mEntryLabelsPaint.getTextSize() / 3f, mEntryLabelsPaint);
                    }
                } else {
                    float x = center.x + labelRadius * cos;
                    float y = center.y + labelRadius * sin;
                    mValuePaint.setTextAlign(Paint.Align.CENTER);
                    if (drawLabel) {
                        c.drawText(value, x, y, mValuePaint);
                        c.drawText(entry.getLabel(), x, y + lineHeight, mEntryLabelsPaint);
                    } else {
                        c.drawText(value, x, y + lineHeight / 3f, mValuePaint);
                    }
                }
                angle += drawAngles[j];
            }
        }
        MPPointF.recycleInstance(center);
    }

    @Override
    public void drawExtras(Canvas c) {
        if (mDrawBitmap == null) {
            return;
        }
        drawHole(c);
        // The library's drawExtras also draws the center text after this; the stub draws none.
        c.drawBitmap(mDrawBitmap, 0, 0, null);
    }

    protected void drawHole(Canvas c) {
        if (!mChart.isDrawHoleEnabled() || mBitmapCanvas == null) {
            return;
        }
        float radius = mChart.getRadius();
        float holeRadius = radius * (mChart.getHoleRadius() / 100f);
        MPPointF center = mChart.getCenterCircleBox();
        mHolePaint.setColor(mChart.getHoleColor());
        if (Color.alpha(mHolePaint.getColor()) > 0) {
            mBitmapCanvas.drawCircle(center.x, center.y, holeRadius, mHolePaint);
        }
        // The ring alpha here does not follow the animation phases, which the library multiplies
        // into it.
        if (Color.alpha(mTransparentCirclePaint.getColor()) > 0
                && mChart.getTransparentCircleRadius() > mChart.getHoleRadius()) {
            float secondRadius = radius * (mChart.getTransparentCircleRadius() / 100f);
            Path ring = new Path();
            ring.addCircle(center.x, center.y, secondRadius, Path.Direction.CW);
            ring.addCircle(center.x, center.y, holeRadius, Path.Direction.CCW);
            mBitmapCanvas.drawPath(ring, mTransparentCirclePaint);
        }
        MPPointF.recycleInstance(center);
    }

    /** A selected slice is drawn pushed out past the radius. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        if (mBitmapCanvas == null) {
            return;
        }
        float[] drawAngles = mChart.getDrawAngles();
        float rotationAngle = mChart.getRotationAngle();
        float radius = mChart.getRadius();
        // A fixed 12 dp shift takes the place of the data set's selection shift.
        float shift = Utils.convertDpToPixel(12f);
        MPPointF center = mChart.getCenterCircleBox();
        boolean drawInnerArc = mChart.isDrawHoleEnabled() && !mChart.isDrawSlicesUnderHoleEnabled();
        float innerRadius = drawInnerArc ? radius * (mChart.getHoleRadius() / 100f) : 0f;
        // Always the chart's single data set; the library picks the set by the highlight's data
        // set index and skips sets with highlighting off.
        IPieDataSet set = mChart.getData().getDataSet();
        for (Highlight high : indices) {
            int index = (int) high.getX();
            if (index < 0 || index >= drawAngles.length) {
                continue;
            }
            float angle = 0f;
            for (int j = 0; j < index; j++) {
                angle += drawAngles[j];
            }
            mRenderPaint.setColor(set.getColor(index));
            addSlice(mPathBuffer, center, innerRadius, radius + shift, rotationAngle + angle, drawAngles[index]);
            mBitmapCanvas.drawPath(mPathBuffer, mRenderPaint);
        }
        MPPointF.recycleInstance(center);
    }
}
