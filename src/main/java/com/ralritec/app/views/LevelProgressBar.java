/*
 * Draws a circular level meter with a "level" caption, the level number, and text columns for the
 * current XP and the XP still needed. Levels are given as an array of ascending XP thresholds.
 * setLevelProgress places progress between two thresholds and sets min, max and the labels.
 * animateProgress then either runs one loss animation or chains timed animators that fill one
 * level at a time and pulse the number when a threshold is reached. onMeasure reserves room for
 * that pulse, and onSizeChanged builds the side layouts once the width is known.
 */
package com.ralritec.app.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.ralritec.R;
import com.ralritec.app.Styles;

public class LevelProgressBar extends CircleProgressView {
	/**
	 * Set during the first half of a pulse so the level number increments exactly once, when the
	 * pulse passes its midpoint.
	 */
	private boolean levelTransitioned;
	/**
	 * Set by the pulse animator so the next segment's first update moves min and max to the new
	 * level's thresholds.
	 */
	boolean levelChangePending;
	/**
	 * True only during a decrease; it makes onDraw paint the lost range with progressPaint2.
	 */
	boolean isAnimating;
	private float scale = 1F;
	/**
	 * Peak scale of the pulse; onMeasure and the layout widths also use it so the enlarged circle
	 * still fits.
	 */
	private float scaleMax = 1.2f;
	private String levelLabel = getContext().getString(R.string.level_progress_bar_level);
	private String levelNumber = "1";
	private int levelIndex;
	/**
	 * Animated value while progress decreases; progress keeps the start value, so the arc between
	 * the two shows the loss.
	 */
	private float displayedValue;
	private Paint progressPaint2;
	private float titleTextSize;
	private float numberTextSize;
	private TextPaint textPaint;
	private PointF titlePosition = new PointF();
	private PointF numberPosition = new PointF();

	public LevelProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super.initAttributes(context, attrs, defStyleAttr, defStyleRes);

		// Pixel defaults used when no attributes are supplied.
		float levelTextSize = 50;
		titleTextSize = 40;
		numberTextSize = 110f;

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, Styles.LevelProgressBar, defStyleAttr, defStyleRes);

			// Styleable indexes: 1 is the caption size, 0 the number size, 2 the size of the side
			// texts.
			titleTextSize = a.getDimension(1, titleTextSize);
			numberTextSize = a.getDimension(0, numberTextSize);
			levelTextSize = a.getDimension(2, levelTextSize);

			a.recycle();
		}

		progressPaint2 = new Paint(progressPaint);
		progressPaint2.setColor(ContextCompat.getColor(context, R.color.error_color));

		textPaint = new TextPaint();
		textPaint.setColor(backgroundPaint.getColor());

		layoutPaint = new TextPaint();
		layoutPaint.setColor(progressPaint.getColor());
		layoutPaint.setTextSize(levelTextSize);

		levelText = new SpannableStringBuilder();
		xpText = new SpannableStringBuilder();
	}

	/**
	 * Finds the first threshold above progress, starting at index 1. For example, levels
	 * {0,100,250,500} and progress 130 give index 2, min 100, max 250 and level "2". Progress at
	 * or past the last threshold falls back to the last index.
	 */
	public void setLevelProgress(int[] levels, int minLevelIndex, int progress) {
		int index = 1;
		for (; index < levels.length; index++) {
			if (levels[index] > progress) {
				break;
			}
		}

		// No threshold above the progress was found.
		if (index >= levels.length) {
			index = levels.length - 1;
		}

		// minLevelIndex can only raise the level; it moves max up while min still comes from index
		// - 1.
		levelIndex = Math.max(index, minLevelIndex);
		// Taking the minimum keeps min from exceeding progress.
		min = Math.min(progress, levels[index - 1]);
		max = levels[levelIndex];
		startProgress = min;
		displayedValue = this.progress = progress;
		levelNumber = Integer.toString(levelIndex);

		updateNumberPosition();
		updateLabels(progress, levels);

		invalidate();
	}

	/**
	 * Starts from a fresh setLevelProgress and clamps the target at 0. A negative increment runs
	 * one animator after a 1000 ms delay. A positive one schedules a fill animator per level
	 * segment, plus a pulse at each threshold crossed, all with absolute start delays.
	 */
	public void animateProgress(int[] levels, int minLevelIndex, int fromProgress, int incrementProgress) {
		setLevelProgress(levels, minLevelIndex, fromProgress);

		int toProgress = fromProgress + incrementProgress;

		if (toProgress < 0) {
			toProgress = 0;
		}

		// Local copy that counts the scheduled segments, because the field only changes later,
		// when the pulse listeners run.
		int levelIndex = this.levelIndex;
		min = startProgress = Math.min(min, toProgress);
		int nextLevelThreshold = (int) max;
		int previousLevelThreshold = (int) min;

		if (isAnimating = incrementProgress < 0) {
			// The time scales with the share of the level covered, with a 300 ms floor; losing 30
			// of a 150-wide level takes 30 * 3000 / 150 = 600 ms.
			int duration = (int) Math.max((fromProgress - toProgress) * 3000F / (max - min), 300F);

			// Values are animated in hundredths and multiplied back by 100 in the listener.
			ValueAnimator animator = ValueAnimator.ofFloat(fromProgress / 100F, toProgress / 100F);
			animator.setDuration(duration);
			animator.setStartDelay(1000);

			animator.addUpdateListener(animation -> {
				displayedValue = (Float) animation.getAnimatedValue() * 100;

				updateLabels(Math.round(displayedValue), levels);

				invalidate();
			});

			animator.start();
		} else {
			int delay = 1000;
			int segmentEnd;

			// Animate one level at a time, pulsing the level number at each reached threshold.
			for (; fromProgress < toProgress; fromProgress = segmentEnd, levelIndex++) {
				// Each segment ends at the target or at the next threshold, whichever comes first.
				segmentEnd = Math.min(toProgress, nextLevelThreshold);

				int duration = (int) Math.max((segmentEnd - fromProgress) * 3000F / (nextLevelThreshold - previousLevelThreshold), 300F);

				ValueAnimator animator = ValueAnimator.ofFloat(fromProgress / 100F, segmentEnd / 100F);
				animator.setDuration(duration);
				animator.setStartDelay(delay);

				animator.addUpdateListener(animation -> {
					progress = (Float) animation.getAnimatedValue() * 100;

					if (levelChangePending) {
						levelChangePending = false;
						// Runs on the first frame after a pulse, once this.levelIndex has already
						// been incremented.
						min = startProgress = levels[this.levelIndex - 1];
						max = levels[this.levelIndex];
					}

					updateLabels((int) progress, levels);

					invalidate();
				});

				animator.start();

				// Delays accumulate, so the segments and pulses play one after another.
				delay += duration;

				if (segmentEnd == nextLevelThreshold) {
					animator = ValueAnimator.ofFloat(0F, 1F);
					animator.setStartDelay(delay);
					animator.setDuration(600);
					animator.setInterpolator(new AccelerateDecelerateInterpolator());

					animator.addUpdateListener(animation -> {
						float f = (float) animation.getAnimatedValue();

						levelChangePending = true;

						if (f < 0.5) {
							levelTransitioned = true;
						} else if (levelTransitioned) {
							levelTransitioned = false;

							levelNumber = Integer.toString(++this.levelIndex);

							updateNumberPosition();
						}

						// Sweeps the start of the arc from min to max during the pulse, emptying
						// the finished level.
						startProgress = min + f * (max - min);
						// Triangle from 1 up to scaleMax at f = 0.5 and back down; f = 0.25 gives
						// 1 + 0.4 * 0.25 = 1.1.
						scale = 1F + 2 * ((scaleMax - 1F)) * ((f > 0.5) ? 1F - f : f);

						invalidate();
					});

					animator.start();

					// A 600 ms pulse plus a 400 ms pause before the next segment.
					delay += 1000;
				}

				previousLevelThreshold = nextLevelThreshold;

				// With no next threshold the loop stops, so no further segments are scheduled.
				if (levelIndex + 1 >= levels.length) {
					break;
				}
				nextLevelThreshold = levels[levelIndex + 1];
			}
		}
	}

	/**
	 * Shows the XP remaining to max and the index of the next level. At a threshold exactly, such
	 * as progress 250 with max 250 and levels[3] = 500, it shows 250 XP toward the level after
	 * next.
	 */
	private void updateLabels(int progress, int[] levels) {
		int nextLevelIndex = levelIndex + 1;

		int xp = (int) (max - progress);

		if ((xp == 0) && (levels != null) && nextLevelIndex < levels.length) {
			xp = levels[nextLevelIndex] - progress;
			nextLevelIndex += 1;
		}

		levelText.clear();
		levelText.append(getContext().getString(R.string.challenge_current_level_xp_text, progress));
		xpText.clear();
		xpText.append(getContext().getString(R.string.challenge_xp_text, xp, nextLevelIndex));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (scale != 1F) {
			canvas.save();

			// Scales about the centre: with width 200 and scale 1.2 the shift is -20, so x = 100
			// maps to 100 * 1.2 - 20 = 100.
			canvas.translate(canvas.getWidth() * (1 - scale) / 2, canvas.getHeight() * (1 - scale) / 2);
			canvas.scale(scale, scale);
		}

		super.onDraw(canvas);

		textPaint.setTextSize(titleTextSize);
		canvas.drawText(levelLabel, titlePosition.x, titlePosition.y, textPaint);

		textPaint.setTextSize(numberTextSize);
		canvas.drawText(levelNumber, numberPosition.x, numberPosition.y, textPaint);

		if (isAnimating) {
			drawProgressArc(canvas, progress, displayedValue, progressPaint2);
		}

		if (scale != 1F) {
			canvas.restore();
		}

		// The side texts are drawn outside the scaled block, so they stay still during a pulse.
		canvas.save();
		canvas.translate(0, (canvas.getHeight() - xpLayout.getHeight()) / 2);
		if (xpLayout != null)  xpLayout.draw(canvas);
		canvas.restore();

		canvas.save();
		// The right column starts where the circle ends at its maximum scale.
		canvas.translate((canvas.getWidth() + bounds.width() * scaleMax) / 2, (canvas.getHeight() - levelLayout.getHeight()) / 2);
		if (levelLayout != null) levelLayout.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Insets the bounds so the circle at scaleMax still fits: a width of 200 loses 20 on each
		// side, and 160 * 1.2 = 192.
		float offset = bounds.width() * (scaleMax - 1) / 2;

		bounds.left += offset;
		bounds.top += offset;
		bounds.bottom -= offset;
		bounds.right -= offset;

		radius *= 2 - scaleMax;

		textPaint.setTextSize(titleTextSize);

		float width = textPaint.measureText(levelLabel);

		// The caption baseline sits one number text size above the number baseline, so the pair is
		// centred vertically.
		titlePosition.set((getMeasuredWidth() - width) / 2,
				(getMeasuredHeight() + numberTextSize + titleTextSize / 2) / 2 - numberTextSize);

		updateNumberPosition();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		createLayouts();
	}

	private void createLayouts() {
		// Each side column gets half of the width left beside the circle at its maximum scale.
		int maxSize = (int) ((getMeasuredWidth() - bounds.width() * scaleMax) / 2);

		// DynamicLayout reflows when its builder is edited, so updateLabels only has to rewrite
		// the text.
		levelLayout = new DynamicLayout(levelText, layoutPaint, maxSize, Layout.Alignment.ALIGN_CENTER, 1, 1, true);
		xpLayout = new DynamicLayout(xpText, layoutPaint, maxSize, Layout.Alignment.ALIGN_CENTER, 1, 1, true);
	}

	private void updateNumberPosition() {
		// Recomputed whenever levelNumber changes, because the centred x depends on how wide the
		// digits are.
		textPaint.setTextSize(numberTextSize);

		float width = textPaint.measureText(levelNumber);

		numberPosition.set((getMeasuredWidth() - width) / 2,
				(getMeasuredHeight() + numberTextSize + titleTextSize / 2) / 2);
	}

	DynamicLayout levelLayout;
	DynamicLayout xpLayout;
	SpannableStringBuilder xpText;
	SpannableStringBuilder levelText;

	TextPaint layoutPaint;
}
