/*
 * A ViewPager that leaves horizontal drags to WebViews instead of turning them into page swipes.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

public class WebViewScrollViewPager extends ViewPager {
    public WebViewScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // WebViews consume horizontal scrolling themselves instead of the pager
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // True for any WebView under the touch, whatever dx is, so a swipe over one never pages.
        if (v instanceof WebView) {
            return true;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
