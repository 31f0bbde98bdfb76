/*
 * Reapplies the theme's toolbarStyle values to an existing Toolbar, either alone or inside a
 * CollapsingToolbarLayout. Each public method resolves the style from the toolbar's own context
 * theme, reads the minimum height and text appearances from it, and sets them on the toolbar. The
 * height is then passed to setMaxButtonHeight, which writes a private Toolbar field through a
 * reflective lookup cached in static fields. When the theme has no toolbarStyle, neither method
 * changes anything.
 */
package com.ralritec.app.ui.common.widgets;

import android.content.res.TypedArray;
import android.util.TypedValue;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.ralritec.R;

import java.lang.reflect.Field;

public class ToolbarStyler {

    private static Field maxButtonHeightField;
    private static boolean fieldResolved;

    /** Reflectively set the private mMaxButtonHeight on a Toolbar. */
    private static void setMaxButtonHeight(Toolbar toolbar, int height) {
        // The field is looked up once on the Toolbar class, which declares it. The flag is set
        // even if the lookup fails, after which the height is silently never set.
        if (!fieldResolved) {
            try {
                maxButtonHeightField = Toolbar.class.getDeclaredField("mMaxButtonHeight");
                maxButtonHeightField.setAccessible(true);
            } catch (NoSuchFieldException ignored) {
            }
            fieldResolved = true;
        }
        if (maxButtonHeightField != null) {
            try {
                // An inaccessible field leaves the button height as it was, without any error
                // reaching the caller.
                maxButtonHeightField.setInt(toolbar, height);
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    public static void applyToolbarStyle(final Toolbar mToolbar) {
        TypedValue tv = new TypedValue();
        // The resolved value in tv.data serves as the style resource. TypedArray indexes follow
        // the order of the attribute array, and an attribute the style lacks reads as 0.
        if(mToolbar.getContext().getTheme().resolveAttribute(R.attr.toolbarStyle, tv, true)){

            int minHeightVal;
            int titleAppearanceVal;
            int subtitleAppearanceVal;

            TypedArray ta = mToolbar.getContext().obtainStyledAttributes(tv.data, new int[]{
                    android.R.attr.minHeight,
                    R.attr.titleTextAppearance,
                    R.attr.subtitleTextAppearance
            });
            minHeightVal = ta.getDimensionPixelSize(0, 0);
            titleAppearanceVal = ta.getResourceId(1, 0);
            subtitleAppearanceVal = ta.getResourceId(2, 0);
            ta.recycle();

            //updating fields
            mToolbar.setMinimumHeight(minHeightVal);
            mToolbar.setTitleTextAppearance(mToolbar.getContext(), titleAppearanceVal);
            mToolbar.setSubtitleTextAppearance(mToolbar.getContext(), subtitleAppearanceVal);
            // The minimum height is also written to the toolbar's private maximum button height.
            setMaxButtonHeight(mToolbar, minHeightVal);
        }
    }
    /**
     * Same lookup as applyToolbarStyle, without the subtitle. The collapsing layout's collapsed
     * title also gets the toolbar's title appearance.
     */
    public static void applyCollapsingToolbarStyle(CollapsingToolbarLayout collapsingToolbarLayout, Toolbar toolbar) {
        TypedValue tv = new TypedValue();
        if(toolbar.getContext().getTheme().resolveAttribute(R.attr.toolbarStyle, tv, true)){

            int minHeightVal;
            int titleAppearanceVal;

            TypedArray ta = toolbar.getContext().obtainStyledAttributes(tv.data, new int[]{
                    android.R.attr.minHeight,
                    R.attr.titleTextAppearance});
            minHeightVal = ta.getDimensionPixelSize(0, 0);
            titleAppearanceVal = ta.getResourceId(1, 0);
            ta.recycle();

            //updating fields
            toolbar.setMinimumHeight(minHeightVal);
            toolbar.setTitleTextAppearance(toolbar.getContext(), titleAppearanceVal);
            // Fixes the layout height to the minimum height, so the toolbar must already have
            // layout params when this runs.
            toolbar.getLayoutParams().height = minHeightVal;
            setMaxButtonHeight(toolbar, minHeightVal);
            collapsingToolbarLayout.setCollapsedTitleTextAppearance(titleAppearanceVal);
        }
    }
}
