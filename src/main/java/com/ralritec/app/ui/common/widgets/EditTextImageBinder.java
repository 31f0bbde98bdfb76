/*
 * Collects view helpers used around text input. One hides the keyboard on taps anywhere outside an
 * EditText; others load bitmaps through Fresco, measure a text view's height across the screen
 * width, and set only chosen margins. setTextWithIcon shows a local placeholder icon before the
 * text at once, then swaps in the downloaded icon once loadBitmap delivers it.
 */
package com.ralritec.app.ui.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ralritec.app.App;
import com.ralritec.app.theme.ColorUtils;

public class EditTextImageBinder {

    /**
     * Walks the whole view tree, giving every view that is not an EditText a touch listener that
     * hides the keyboard when the finger lifts. With ignoreMovement false every lift hides it;
     * with true only quick, short taps do, so drags and scrolls leave it open.
     */
    public static void attachTapListener(View view, boolean ignoreMovement) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public float downX, downY;
                public long downTime;

                // Measured in raw pixels from the event coordinates and not scaled for screen
                // density.
                public int touchSlop = 15;

                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        downTime = System.currentTimeMillis();
                        downX = ev.getX();
                        downY = ev.getY();
                    } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                        // && binds tighter than ||, so this reads !ignoreMovement || (quick &&
                        // near); with a 100 ms tap timeout, a lift after 80 ms and 10 px away
                        // hides the keyboard, but one 20 px away does not.
                        if (!ignoreMovement ||
                            (System.currentTimeMillis() - downTime < ViewConfiguration.getTapTimeout()) &&
                            EditTextImageBinder.distance(downX, downY, ev.getX(), ev.getY()) < touchSlop
                        ) {
                            App.getInstance().hideKeyboard();
                        }
                    }

                    // Returns false so the view still gets the event for its own clicks and
                    // scrolling.
                    return false;
                }
            });
        }

        // Children are visited whether or not their parent received a listener.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                attachTapListener(((ViewGroup) view).getChildAt(i), ignoreMovement);
            }
        }
    }

    /**
     * Straight-line distance; (0,0) to (3,4) gives 5.
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * The callback receives the decoded bitmap, or null on failure. CallerThreadExecutor runs it
     * on whatever thread delivers the result, so UI work must be posted. The bitmap is only
     * guaranteed to stay valid during the callback.
     */
    public static void loadBitmap(String url, Context context, BitmapCallback callback) {
        ImageRequest request = ImageRequest.fromUri(url);
        DataSource<CloseableReference<CloseableImage>> dataSource =
            Fresco.getImagePipeline().fetchDecodedImage(request, context);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                callback.onBitmapLoaded(bitmap);
            }

            @Override
            protected void onFailureImpl(DataSource dataSource) {
                callback.onBitmapLoaded(null);
            }

        }, CallerThreadExecutor.getInstance());
    }

    /**
     * Measures at an exact width of the display width minus margin and an unbounded height, which
     * gives the height of the wrapped text; a 1080 px display with a 64 px margin measures at 1016
     * px.
     */
    public static int measureHeightWithMargin(TextView view, int margin) {
        Display display = ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        view.measure(
            View.MeasureSpec.makeMeasureSpec(display.getWidth() - margin, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );

        return view.getMeasuredHeight();
    }

    public static void setTextWithIcon(EditText target, String iconUri, String text, float scale, Integer defaultIconRes, Integer tintTheme) {
        // The icon side is scale times the line height; 0.8 × 50 px gives 40 px.
        final int offset = (int) (scale * target.getLineHeight());

        // The placeholder is shown only when a resource is given; the image span covers the
        // leading space.
        if (defaultIconRes != null) {
            Drawable drawable = target.getResources().getDrawable(defaultIconRes);

            if (tintTheme != null) {
                ColorUtils.tintDrawables(target.getContext(), tintTheme, drawable);
            }

            SpannableString sb = new SpannableString(" " + text);

            drawable.setBounds(0, 0, offset, offset);
            sb.setSpan(new ImageSpan(drawable), 0, 1, 0);

            target.setText(sb);
        }

        // Always tries the remote icon; on failure the placeholder, or the text already there,
        // stays.
        loadBitmap(iconUri, target.getContext(), bitmap -> {
            if (bitmap == null) {
                return;
            }

            // Copied because Fresco's bitmap is only valid inside the callback.
            Drawable drawable = new BitmapDrawable(bitmap.copy(bitmap.getConfig(), false));
            // The span covers only the first of the four spaces, so the other three leave a gap
            // before the text.
            SpannableString sb = new SpannableString("    " + text);

            drawable.setBounds(0, 0, offset, offset);
            sb.setSpan(new ImageSpan(drawable), 0, 1, 0);

            // Posted because the callback may run off the main thread.
            target.post(() -> target.setText(sb));
        });
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            // -1 keeps the current margin, so setMargins(v, -1, 8, -1, -1) changes only the top.
            // Views whose layout params carry no margins are left unchanged.
            if (left == -1) {
                left = p.leftMargin;
            }

            if (right == -1) {
                right = p.rightMargin;
            }

            if (top == -1) {
                top = p.topMargin;
            }

            if (bottom == -1) {
                bottom = p.bottomMargin;
            }

            p.setMargins(left, top, right, bottom);

            view.requestLayout();
        }
    }

}
