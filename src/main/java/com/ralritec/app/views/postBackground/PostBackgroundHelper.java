/*
 * Holds the text-size rules and the cached background list for posts shown over backgrounds. The
 * sizing methods read font-step arrays and dimensions from resources. They then lay out the text
 * with StaticLayout in bold at each step until it fits a box of width over 1.8 in height. The
 * background list is fetched from the web service, kept for five minutes, and shared by every
 * caller.
 */
package com.ralritec.app.views.postBackground;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.core.models.PostBackground;

import java.util.ArrayList;
import java.util.List;

public class PostBackgroundHelper {

	/**
	 * Width divided by height of a background box. For example, a width of 900 gives a height of
	 * 500.
	 */
	public static final float ASPECT_RATIO = 1.8f;

	/**
	 * Starts empty, so a caller whose first fetch fails receives an empty list.
	 */
	private static List<PostBackground> backgrounds = new ArrayList<>();

	/**
	 * Zero means never fetched, so the first call always requests.
	 */
	private static long lastUpdate = 0;

	/**
	 * Only short, plain text is enlarged. Text under 128 characters, with no formatting and fewer
	 * than 4 newlines, gets step 0 if it is under 64 characters and step 1 otherwise. For example,
	 * 50 characters gets step 0, 100 gets step 1, and 150 or null gets the last step.
	 */
	public static int getEnlargedTextSize(String text) {

		int[] fontSteps = getTextSizeSteps();
		int fontSize = fontSteps[fontSteps.length - 1];

		if (text != null && text.length() < 128) {
			if (!TextFormatter.hasFormatting(text) && !hasNewLines(text, 4)) {
				if (text.length() < 64) {
					fontSize = fontSteps[0];
				} else {
					fontSize = fontSteps[1];
				}
			}
		}

		return fontSize;
	}

	public static int getPreferredTextSize(String text) {
		Resources resourcesManager = App.getInstance().getResources();
		int width = resourcesManager.getDimensionPixelSize(R.dimen.post_background_measure_width);
		TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		int fontSize = 0;
		// With a width of 900 the limit is 0.8 × 900 / 1.8 = 400, using the full width with no
		// padding.
		float heightLimit = (0.8f * width) / ASPECT_RATIO;
		float[] fontSizes = getBackgroundTextSizeSteps(App.getInstance());
		for (int i = 0; i < fontSizes.length; i++) {
			float fontSizeDp = fontSizes[i];
			textPaint.setTextSize(fontSizeDp);
			StaticLayout sl = new StaticLayout(text, textPaint, (int)width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
			// A strict comparison here, unlike getSizing. If no step fits, the result stays 0.
			if (sl.getHeight() < heightLimit) {
				fontSize = (int) fontSizeDp;
				break;
			}
		}
		return fontSize;
	}

	/**
	 * Stops scanning as soon as the count is reached. With a count of 4, "a\nb\nc\nd\n" returns
	 * true at its last character.
	 */
	private static boolean hasNewLines(String text, int count) {
		int newLines = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				newLines++;
				if (newLines == count) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The text must not be null. Background is refused for more than 200 characters or for 5 or
	 * more newlines.
	 */
	public static boolean shouldAllowBackground(String text) {

		if (text.length() > 200) {
			return false;
		}

		return !hasNewLines(text, 5);
	}

	private static long getLastUpdate() {
		return lastUpdate;
	}

	private static void setLastUpdate(long lastUpdate) {
		PostBackgroundHelper.lastUpdate = lastUpdate;
	}

	public static List<PostBackground> getBackgrounds() {
		return backgrounds;
	}

	private static void setBackgrounds(List<PostBackground> backgrounds) {
		PostBackgroundHelper.backgrounds = backgrounds;
	}

	public static float getDefaultTextSize() {
		return App.getInstance().getResources().getDimensionPixelSize(R.dimen.post_text_size);
	}

	/**
	 * Rounded pixel sizes from post_font_steps. An entry that is not a dimension becomes 0. The
	 * TypedArray is recycled before returning.
	 */
	public static int[] getTextSizeSteps() {
		Resources r = App.getInstance().getResources();
		TypedArray typedArray = r.obtainTypedArray(R.array.post_font_steps);
		int[] backgroundFontSteps = new int[typedArray.length()];
		for(int i = 0; i < backgroundFontSteps.length; i++) {
			backgroundFontSteps[i] = typedArray.getDimensionPixelSize(i, 0);
		}
		typedArray.recycle();
		return backgroundFontSteps;
	}

	/**
	 * Same as getTextSizeSteps, but for post_background_font_steps and keeping the unrounded float
	 * sizes.
	 */
	public static float[] getBackgroundTextSizeSteps(Context context) {
		Resources r = context.getResources();
		TypedArray typedArray = r.obtainTypedArray(R.array.post_background_font_steps);
		float[] backgroundFontSteps = new float[typedArray.length()];
		for (int i = 0; i < backgroundFontSteps.length; i++) {
			backgroundFontSteps[i] = typedArray.getDimension(i, 0);
		}
		typedArray.recycle();
		return backgroundFontSteps;
	}

	/**
	 * Measured sizes for one piece of text on a background. Width, padding and text size are
	 * stored at full size, and the scaled getters multiply them by scale and round.
	 */
	public static class BackgroundTextSizing {

		private float width;

		private float horizontalPadding;

		private float verticalPadding;

		private float textSize;

		/**
		 * setScale clamps this to at most 1, so it can shrink the layout but never enlarge it.
		 */
		private float scale = 1f;

		private BackgroundTextSizing(float width, float horizontalPadding, float verticalPadding, float textSize) {
			this.width = width;
			this.horizontalPadding = horizontalPadding;
			this.verticalPadding = verticalPadding;
			this.textSize = textSize;
		}

		public int getWidth() {
			return Math.round(width * scale);
		}

		/**
		 * The unscaled width that the text was measured against.
		 */
		public int getMeasureWidth() {
			return (int)width;
		}

		public int getHorizontalPadding() {
			return Math.round(horizontalPadding * scale);
		}

		public int getVerticalPadding() {
			return Math.round(verticalPadding * scale);
		}

		/**
		 * Width over height of the text area. For width 900 and padding 50 on each side: (900 −
		 * 100) / ((int)500 − 100) = 800 / 400 = 2.0.
		 */
		public float getTextRatio() {
			float textWidth = (width - horizontalPadding * 2);
			float textHeight = ((int) (width / ASPECT_RATIO) - verticalPadding * 2);
			return (textWidth * 1.0f) / textHeight;
		}

		public int getTextSize() {
			return Math.round(textSize * scale);
		}

		public void setScale(float scale) {
			this.scale = scale > 1f ? 1f : scale;
		}
	}

	/**
	 * Tries the background font steps in array order and returns sizing for the first one whose
	 * centred bold layout fits the padded box. It returns null if none fits.
	 */
	public static BackgroundTextSizing getSizing(Context context, String text) {

		float width = context.getResources().getDimensionPixelSize(R.dimen.post_background_measure_width);
		float horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.post_background_horizontal_padding);
		float verticalPadding = context.getResources().getDimensionPixelSize(R.dimen.post_background_vertical_padding);

		int textWidth = (int)(width - horizontalPadding * 2);
		// For example, width 900 and vertical padding 50 give (int)(500 − 100) = 400 pixels.
		int maxTextHeight = (int)((width / ASPECT_RATIO) - verticalPadding * 2);

		float[] fontSizes = getBackgroundTextSizeSteps(context);

		TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		for (int i = 0; i < fontSizes.length; i++) {
			float fontSizeDp = fontSizes[i];
			textPaint.setTextSize(fontSizeDp);
			StaticLayout sl = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
			if (sl.getHeight() <= maxTextHeight) {
				return new BackgroundTextSizing(width, horizontalPadding, verticalPadding, fontSizes[i]);
			}
		}

		return null;
	}

	private static List<UpdateListener> pendingListeners = new ArrayList<>();

	public static void getUpdatedBackgrounds(UpdateListener listener) {
		// cached backgrounds are reused for five minutes
		if (PostBackgroundHelper.getLastUpdate() + 300000L > System.currentTimeMillis()) {
			listener.onUpdated(getBackgrounds());
			return;
		}

		// Callers that arrive while a request is in flight only queue here. Only the first caller
		// starts the request, so one response serves them all.
		pendingListeners.add(listener);

		if (pendingListeners.size() == 1) {
			App.getInstance().getWebService().request(
					PostBackgroundResult.class, "Profile/GetPostBackgrounds", null, (result) -> {

						// On failure the stored list and the timestamp stay unchanged, so every
						// queued caller gets the old list and the next call requests again.
						if(result.isSuccessful()) {
							List<PostBackground> backgrounds = result.getBackgrounds();
							setBackgrounds(backgrounds);
							// The default white background is prepended to the same list object
							// just stored, so later reads include it at position 0. The server
							// list must therefore be mutable.
							backgrounds.add(0, ColorBackground.DEFAULT);
							PostBackgroundHelper.setLastUpdate(System.currentTimeMillis());
						}

						for (UpdateListener subscriber : pendingListeners) {
							subscriber.onUpdated(getBackgrounds());
						}

						// A fresh list, rather than clearing the old one, so the next call that
						// finds it empty starts a new request.
						pendingListeners = new ArrayList<>();
					});
		}
	}

	public interface UpdateListener {

		void onUpdated(List<PostBackground> backgrounds);
	}
}
