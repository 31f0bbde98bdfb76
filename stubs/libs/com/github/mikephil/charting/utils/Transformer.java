// Stand-in for MPAndroidChart's Transformer: maps chart values to pixels in the content area and back, only the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Unlike the library's matrix-based transformer, this linear map ignores the view port's zoom, pan
 * and inverted axes.
 */
public class Transformer {

    protected final ViewPortHandler mViewPortHandler;

    private float xMin = 0f;
    private float xRange = 1f;
    private float yMin = 0f;
    private float yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Sets the value window that fills the content area. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        xMin = xChartMin;
        // A zero delta counts as 1 here; the library instead scales that axis by zero.
        xRange = deltaX == 0f ? 1f : deltaX;
        yMin = yChartMin;
        yRange = deltaY == 0f ? 1f : deltaY;
    }

    private float toPixelX(float x) {
        return mViewPortHandler.contentLeft() + (x - xMin) / xRange * mViewPortHandler.contentWidth();
    }

    private float toPixelY(float y) {
        return mViewPortHandler.contentBottom() - (y - yMin) / yRange * mViewPortHandler.contentHeight();
    }

    /** Converts x/y value pairs in place into pixels. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = toPixelX(pts[i]);
            pts[i + 1] = toPixelY(pts[i + 1]);
        }
    }

    public void rectValueToPixel(RectF r) {
        float left = toPixelX(r.left);
        float right = toPixelX(r.right);
        float top = toPixelY(r.top);
        float bottom = toPixelY(r.bottom);
        r.set(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }

    public MPPointD getPixelForValues(float x, float y) {
        return new MPPointD(toPixelX(x), toPixelY(y));
    }

    public MPPointD getValuesByTouchPoint(float x, float y) {
        float width = mViewPortHandler.contentWidth();
        float height = mViewPortHandler.contentHeight();
        double valueX = xMin + (width == 0f ? 0f : (x - mViewPortHandler.contentLeft()) / width * xRange);
        double valueY = yMin + (height == 0f ? 0f : (mViewPortHandler.contentBottom() - y) / height * yRange);
        return new MPPointD(valueX, valueY);
    }
}
