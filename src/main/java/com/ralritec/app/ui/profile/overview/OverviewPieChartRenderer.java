/*
 * Draws a pie chart in which each slice's angle comes from the chart's draw angles, while its
 * length from the center is the entry's y value taken as a fraction of the radius. For a slice to
 * stay inside the circle, y must lie between 0 and 1. drawDataSet builds each slice path on the
 * base renderer's bitmap canvas. drawValues then draws, for each slice, a dot at its outer point,
 * a leader line out to the left or right margin with the upper-cased label above it, and a white
 * percentage inside the slice. drawHole only paints the translucent ring around the hole.
 */
package com.ralritec.app.ui.profile.overview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;

import java.util.List;

public class OverviewPieChartRenderer extends PieChartRenderer {

    /**
     * This path and the two rectangles below are reset or set before each slice, so one instance
     * of each is reused across slices and frames.
     */
    private Path slicePath = new Path();

    private RectF arcBounds = new RectF();
    private RectF insetBox = new RectF();

    /**
     * Used for both the side labels and the percentages in drawValues.
     */
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverviewPieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    public void drawValues(Canvas c) {
        // drawAngles holds each slice's sweep in degrees, as computed by the chart from the entry
        // values.
        float[] drawAngles = mChart.getDrawAngles();

        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        float rotationAngle = mChart.getRotationAngle();

        float angle = 0.f;

        List<IPieDataSet> dataSets = ((PieData) mChart.getData()).getDataSets();

        // Theme colors: the secondary one is used for labels, the tertiary one for leader lines
        // and dots.
        int c1 = ColorUtils.resolveThemeColor(mChart.getContext(), R.attr.textColorSecondary);
        int c2 = ColorUtils.resolveThemeColor(mChart.getContext(), R.attr.textColorTertiary);

        for (int i = 0; i < dataSets.size(); i++) {
            IDataSet dataSet = dataSets.get(i);

            int entryCount = dataSet.getEntryCount();

            // Each data set starts again at the chart's rotation angle.
            angle = rotationAngle;
            for (int j = 0; j < entryCount; j++) {
                PieEntry entry = (PieEntry) dataSet.getEntryForIndex(j);
                mRenderPaint.setColor(dataSet.getColor(j));
                // This is the slice's mid-angle in radians. Example: rotation 270 and a first
                // sweep of 90 give 315 degrees. With radius 200 and y 0.5 the point lies 100 px
                // out, scaled by 0.9 to 90 px, which puts it at about (63.6, -63.6) from the
                // center.
                double tmpAngle = (angle + drawAngles[j] / 2) * 0.017453292f;
                double xDist = Math.cos(tmpAngle) * radius * entry.getY();
                double yDist = Math.sin(tmpAngle) * radius * entry.getY();

                float floatXDist = (float) (xDist * 0.9);
                float floatYDist = (float) (yDist * 0.9);

                labelPaint.setColor(c1);
                labelPaint.setStrokeWidth(16f);
                mRenderPaint.setColor(c2);
                mRenderPaint.setStrokeWidth(Utils.convertDpToPixel(1f));

                // The leader line runs horizontally from the slice point to 16 dp from the right
                // edge when the point is right of center, and otherwise to 16 dp from the left
                // edge. The label is aligned to that same end.
                c.drawLine(center.x + floatXDist, center.y + floatYDist,
                        floatXDist > 0 ? c.getWidth() - Utils.convertDpToPixel(16f) : Utils.convertDpToPixel(16f), center.y + floatYDist,
                        mRenderPaint);
                c.drawCircle(center.x + floatXDist, center.y + floatYDist, Utils.convertDpToPixel(2f), mRenderPaint);

                labelPaint.setTextSize(Utils.convertDpToPixel(12f));
                labelPaint.setColor(dataSet.getColor(j));

                labelPaint.setColor(c1);
                labelPaint.setTextAlign(floatXDist > 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
                // The label sits 4 dp above the leader line.
                c.drawText(entry.getLabel().toUpperCase(), floatXDist > 0 ? c.getWidth() - Utils.convertDpToPixel(16f) : Utils.convertDpToPixel(16f),
                        center.y + floatYDist - Utils.convertDpToPixel(4f), labelPaint);

                labelPaint.setColor(0xffffffff);
                labelPaint.setTextAlign(Paint.Align.CENTER);
                // entry.getData() must hold an Integer, since the cast unboxes it. The text is
                // centred at 0.8 of the slice point, for example (50.9, -50.9) for the point
                // above.
                c.drawText(Integer.toString((int) entry.getData()) + '%', center.x + 0.8f * floatXDist, center.y + 0.8f * floatYDist, labelPaint);

                angle += drawAngles[j];
            }
        }

        // The center point comes from the library's pool and is returned here, so it must not be
        // used afterwards.
        MPPointF.recycleInstance(center);
    }

    @Override
    protected void drawDataSet(Canvas c, IPieDataSet dataSet) {
        // drawSlices is called with isOuterStroke false, so each slice is inset by its value.
        drawSlices(c, dataSet, false);
    }

    private void drawSlices(Canvas c, IPieDataSet dataSet, boolean isOuterStroke) {
        float rotationAngle = mChart.getRotationAngle();

        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();

        RectF circleBox = mChart.getCircleBox();

        int entryCount = dataSet.getEntryCount();
        float[] drawAngles = mChart.getDrawAngles();
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        boolean drawInnerArc = mChart.isDrawHoleEnabled() && !mChart.isDrawSlicesUnderHoleEnabled();
        // Despite its name this is a length in pixels: radius 200 and hole radius 50 give 100. It
        // is 0 unless the hole is drawn and slices stay out from under it.
        float holeRadiusPercent = drawInnerArc ? (mChart.getHoleRadius() / 100.f) * radius : 0.f;

        int visibleAngleCount = 0;
        for (int j = 0; j < entryCount; j++) {
            // count only slices with a non-zero value
            float value = dataSet.getEntryForIndex(j).getY();
            if (Math.abs(value) > Utils.FLOAT_EPSILON) {
                visibleAngleCount++;
            }
        }

        // With one or no non-zero slice, no gap is drawn between slices.
        float sliceSpace = visibleAngleCount <= 1 ? 0.f : getSliceSpace(dataSet);

        float angle = 0.f;

        for (int j = 0; j < entryCount; j++) {

            float sliceAngle = drawAngles[j];

            // inset by the entry's value, or expand slightly for the outer stroke
            float innerInset = (circleBox.height() / 2.f) * (isOuterStroke ? -0.98f : 1.f - dataSet.getEntryForIndex(j).getY());

            // Example: a circle box 400 px high and y 0.75 give an inset of 200 × 0.25 = 50 px on
            // each side, so the slice's outer arc has radius 150 instead of 200.
            if (isOuterStroke) {
                insetBox.set(circleBox);
            } else {
                insetBox.set(circleBox.left + innerInset,
                        circleBox.top + innerInset,
                        circleBox.right - innerInset,
                        circleBox.bottom - innerInset);
            }

            // draw only if the value is not zero
            if ((Math.abs(dataSet.getEntryForIndex(j).getY()) > Utils.FLOAT_EPSILON)) {
                // Slices the chart needs to highlight are skipped here; the base renderer's
                // highlight pass draws them.
                if (!mChart.needsHighlight(j)) {

                    // A gap only pushes the slice's inner tip away from the center when the slice
                    // spans at most half a circle.
                    boolean sliceSpaceAngleOutOfCircle = sliceSpace > 0 && sliceAngle <= 180.f;
                    mRenderPaint.setColor(dataSet.getColor(j) - (isOuterStroke ? 0xBB000000 : 0));

                    // The gap length is turned into degrees at the outer radius: 5 px at radius
                    // 200 is 5 / 3.49 ≈ 1.43 degrees, half of it taken from each side of the
                    // slice.
                    float sliceSpaceAngleInner = visibleAngleCount == 1 ? 0.f : sliceSpace / (radius * 0.017453292f);
                    // phaseY scales both the start and the sweep during the reveal animation. A
                    // gap wider than the slice clamps the sweep to 0.
                    float startAngleOuter = (angle + sliceSpaceAngleInner / 2.f) * phaseY + rotationAngle;
                    float sweepAngleOuter = (sliceAngle - sliceSpaceAngleInner) * phaseY;
                    if (sweepAngleOuter < 0.f) {
                        sweepAngleOuter = 0.f;
                    }

                    slicePath.reset();

                    // This is the arc's start at the full radius. arcTo then joins it to the arc
                    // on insetBox with a straight segment.
                    float arcStartPointX = center.x + radius * (float) Math.cos(startAngleOuter * 0.017453292f);
                    float arcStartPointY = center.y + radius * (float) Math.sin(startAngleOuter * 0.017453292f);

                    if (sweepAngleOuter >= 360.f &&
                            sweepAngleOuter % 360f <= Utils.FLOAT_EPSILON) {
                        // Android is doing "mod 360"
                        slicePath.addCircle(center.x, center.y, radius, Path.Direction.CW);
                    } else {
                        slicePath.moveTo(arcStartPointX, arcStartPointY);
                        slicePath.arcTo(insetBox, startAngleOuter, sweepAngleOuter);
                    }

                    arcBounds.set(center.x - holeRadiusPercent,
                            center.y - holeRadiusPercent,
                            center.x + holeRadiusPercent,
                            center.y + holeRadiusPercent);

                    if (isOuterStroke) {
                        arcBounds.set(center.x + innerInset,
                                center.y + innerInset,
                                center.x - innerInset,
                                center.y - innerInset);
                    } else {
                        arcBounds.set(center.x - holeRadiusPercent, center.y - holeRadiusPercent, center.x + holeRadiusPercent, center.y + holeRadiusPercent);
                    }

                    // add the second path if the chart is drawn in donut-style
                    if (drawInnerArc && (holeRadiusPercent > 0.f || sliceSpaceAngleOutOfCircle)) {

                        float innerRadius = holeRadiusPercent;

                        if (sliceSpaceAngleOutOfCircle) {

                            float angleMiddle = sliceAngle * phaseY;
                            float sliceSpaceOffset =
                                    calculateMinimumRadiusForSpacedSlice(center,
                                            radius,
                                            angleMiddle,
                                            arcStartPointX,
                                            arcStartPointY,
                                            startAngleOuter,
                                            sweepAngleOuter);

                            if (sliceSpaceOffset < 0) {
                                // The offset is used as a radius, so its sign is dropped.
                                sliceSpaceOffset = -sliceSpaceOffset;
                            }
                            innerRadius = Math.max(innerRadius, sliceSpaceOffset);
                        }

                        // The inner gap angle is wider because the radius is smaller: 5 px at an
                        // inner radius of 50 is about 5.7 degrees.
                        float sliceSpaceAngleOuter = visibleAngleCount == 1 || innerRadius == 0.f ? 0.f : sliceSpace / (innerRadius * 0.017453292f);
                        float startAngleInner = (angle + sliceSpaceAngleOuter / 2.f) * phaseY + rotationAngle;
                        float sweepAngleInner = (sliceAngle - sliceSpaceAngleOuter) * phaseY;
                        if (sweepAngleInner < 0.f) {
                            sweepAngleInner = 0.f;
                        }
                        float endAngleInner = startAngleInner + sweepAngleInner;

                        if (sweepAngleOuter >= 360.f &&
                                sweepAngleOuter % 360f <= Utils.FLOAT_EPSILON) {
                            // Android is doing "mod 360"
                            slicePath.addCircle(center.x, center.y, innerRadius, Path.Direction.CCW);
                        } else {
                            // For anything short of a full circle, the path goes in to the inner
                            // arc's end and runs back along it with a negative sweep, which closes
                            // the ring segment.
                            slicePath.lineTo(center.x + innerRadius * (float) Math.cos(endAngleInner * 0.017453292f),
                                    center.y + innerRadius * (float) Math.sin(endAngleInner * 0.017453292f));
                            slicePath.arcTo(arcBounds, endAngleInner, -sweepAngleInner);
                        }

                    } else {

                        // Without a hole, a slice that isn't a full turn closes at the center.
                        // When a gap applies to a slice of at most half a circle, it closes
                        // instead at a point pushed out along its mid-angle, far enough to keep
                        // the gap.
                        if (sweepAngleOuter % 360f > Utils.FLOAT_EPSILON) {
                            if (sliceSpaceAngleOutOfCircle) {

                                float angleMiddle = sliceAngle * phaseY;
                                float sliceSpaceOffset =
                                        calculateMinimumRadiusForSpacedSlice(center,
                                                radius,
                                                angleMiddle,
                                                arcStartPointX,
                                                arcStartPointY,
                                                startAngleOuter,
                                                sweepAngleOuter);

                                float arcEndPointX = center.x + sliceSpaceOffset * (float) Math.cos((startAngleOuter + sweepAngleOuter / 2.f) * 0.017453292f);
                                float arcEndPointY = center.y + sliceSpaceOffset * (float) Math.sin((startAngleOuter + sweepAngleOuter / 2.f) * 0.017453292f);

                                slicePath.lineTo(arcEndPointX, arcEndPointY);

                            } else {
                                slicePath.lineTo(center.x, center.y);
                            }
                        }
                    }

                    slicePath.close();

                    // Drawn on the base renderer's bitmap canvas instead of c, like the hole ring.
                    mBitmapCanvas.drawPath(slicePath, mRenderPaint);
                }
            }

            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setTextSize(Utils.convertDpToPixel(15f));
            labelPaint.setColor(0xBBFFFFFF);
            labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            // The next slice starts after this one. The step is scaled by phaseX, so slices move
            // into place during the X animation.
            angle += sliceAngle * phaseX;
        }

        MPPointF.recycleInstance(center);
    }

    @Override
    protected void drawHole(Canvas c) {
        // Nothing is drawn without a hole or before the bitmap canvas exists.
        if (!mChart.isDrawHoleEnabled() || mBitmapCanvas == null) {
            return;
        }

        float radius = mChart.getRadius();
        // Hole and ring radii are percentages of the chart radius: radius 200 and hole 50 give 100
        // px.
        float holeRadius = (mChart.getHoleRadius() / 100) * radius;
        MPPointF center = mChart.getCenterCircleBox();

        // Only the translucent ring between the hole and the transparent circle is painted; the
        // hole area itself gets no fill here.
        if (Color.alpha(mTransparentCirclePaint.getColor()) > 0) {
            if (mChart.getTransparentCircleRadius() > mChart.getHoleRadius()) {

                int color = mTransparentCirclePaint.getAlpha();
                float secondHoleRadius = radius * (mChart.getTransparentCircleRadius() / 100);

                // The ring's alpha follows both animation phases, so alpha 100 at phases 0.5 and 1
                // becomes 50. The alpha is restored after drawing.
                mTransparentCirclePaint.setAlpha((int) (color * mAnimator.getPhaseX() * mAnimator.getPhaseY()));

                holePath.reset();
                // Two circles in opposite directions leave the inner one as a cut-out under the
                // path's default winding fill, so only the ring is filled.
                holePath.addCircle(center.x, center.y, secondHoleRadius, Path.Direction.CW);
                holePath.addCircle(center.x, center.y, holeRadius, Path.Direction.CCW);

                mBitmapCanvas.drawPath(holePath, mTransparentCirclePaint);

                // reset alpha
                mTransparentCirclePaint.setAlpha(color);
            }
        }

        MPPointF.recycleInstance(center);
    }

    /**
     * Reused for the ring on each drawHole call and reset before use.
     */
    private Path holePath = new Path();
}
