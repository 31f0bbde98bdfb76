/*
 * Image view whose only content is a ProgressDrawable. The public image setters are blocked, and
 * the drawable is sized, coloured and restarted on every layout. Stroke width starts at 5 dp.
 * Radius and arrow sizes start at -1, meaning they are derived from the stroke and the measured
 * diameter. Window attach, detach and visibility changes stop the drawable and keep its visibility
 * in step with the view's. Progress and max are only stored and returned.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;

public class MaterialProgressBar extends AppCompatImageView {
	private boolean showArrow;
	private int max;
	private int progress;
	private int[] colorScheme = {Color.BLACK};
	private int strokeWidth;
	private int radius;
	private int arrowWidth;
	private int arrowHeight;
	private ProgressDrawable progressDrawable;
	private Animation.AnimationListener animationListener;

	public MaterialProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Pixels per dp, used for the stroke width.
		float density = getContext().getResources().getDisplayMetrics().density;

		radius =  -1;
		strokeWidth = (int) (density * 5F);
		arrowWidth = -1;
		arrowHeight = -1;
		showArrow = false;
		progress = 0;
		max = 100;

		// Replaces the black default with the theme's primary and primary-dark colours.
		colorScheme = new int[] { ColorUtils.resolveThemeColor(getContext(), R.attr.colorPrimary), ColorUtils.resolveThemeColor(getContext(), R.attr.colorPrimaryDark)};

		progressDrawable = new ProgressDrawable(getContext(), this);
		// Goes through super because this class's own setImageDrawable does nothing.
		super.setImageDrawable(progressDrawable);
	}

	public boolean isShowArrow() {
		return showArrow;
	}

	public int getMax() {
		return max;
	}

	public int getProgress() {
		return progress;
	}

	@Override
	public int getVisibility() {
		return super.getVisibility();
	}

	@Override
	public void onAnimationEnd() {
		super.onAnimationEnd();

		if (animationListener != null) {
			animationListener.onAnimationEnd(getAnimation());
		}
	}

	@Override
	public void onAnimationStart() {
		super.onAnimationStart();

		if (animationListener != null) {
			animationListener.onAnimationStart(getAnimation());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (progressDrawable != null) {
			progressDrawable.stop();
			// Stopped here, and restarted by the next onLayout.
			progressDrawable.setVisible(getVisibility() == View.VISIBLE, false);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (progressDrawable != null) {
			progressDrawable.stop();
			progressDrawable.setVisible(false, false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		float density = getContext().getResources().getDisplayMetrics().density;
		int diameter = (int) density * 56;

		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		// The smaller measured side wins; 112 by 100 with a 10 px stroke gives a diameter of 100,
		// a radius of (100 - 20) / 2 = 40 and an arrow of 40 by 20.
		diameter = (size > 0) ? size : diameter;

		progressDrawable.setColorSchemes(colorScheme);
		progressDrawable.setSizeParameters(diameter, diameter,
				(radius > 0) ? radius : (diameter - strokeWidth * 2) / 2,
				strokeWidth,
				(arrowWidth < 0) ? strokeWidth * 4 : arrowWidth,
				(arrowHeight < 0) ? strokeWidth * 2 : arrowHeight
		);
		if (isShowArrow()) {
			progressDrawable.setArrowScale(1f);
			progressDrawable.setShowArrow(true);
		}

		// ImageView ignores setting the drawable it already holds, so clearing it first makes the
		// view reread the drawable's new size.
		super.setImageDrawable(null);
		super.setImageDrawable(progressDrawable);
		progressDrawable.setAlpha(255);
		progressDrawable.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setAnimationListener(Animation.AnimationListener listener) {
		animationListener = listener;
	}

	public void setColorSchemeColors(int... colors) {
		colorScheme = colors;

		if (progressDrawable != null) {
			progressDrawable.setColorSchemes(colors);
		}
	}

	public void setColorSchemeResources(int... colorResId) {
		final Resources res = getResources();
		int[] colorRes = new int[colorResId.length];

		for (int i = 0; i < colorResId.length; i++) {
			// Each resource id is resolved to a colour value in the same position.
			colorRes[i] = res.getColor(colorResId[i]);
		}

		setColorSchemeColors(colorRes);
	}

	@Override
	public final void setImageDrawable(Drawable drawable) {
	}

	@Override
	public final void setImageResource(int resId) {
	}

	@Override
	public final void setImageURI(Uri uri) {
		super.setImageURI(uri);
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setProgress(int progress) {
		// Progress is ignored while max is not positive.
		if (getMax() > 0) {
			this.progress = progress;
		}
	}

	public void setShowArrow(boolean showArrow) {
		this.showArrow = showArrow;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		if (progressDrawable != null) {
			// Stops the animation when hidden; it is not restarted here.
			if (visibility != View.VISIBLE) {
				progressDrawable.stop();
			}

			progressDrawable.setVisible(visibility == View.VISIBLE, false);
		}
	}
}
