/*
 * Colors a stretch of text and, when it is clicked, shows a popup holding a glossary text next to
 * it. onClick locates the span on screen, shows the popup at the span's center, then waits for the
 * popup's first layout pass to learn its size and moves it below the span, or above it if it would
 * run past the bottom of the screen, clamping it to the screen width. One of two arrow views
 * points back at the span and is shifted by however far the popup was clamped.
 */
package com.ralritec.app.features.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralritec.R;

public class GlossarySpan
        extends ClickableSpan
{
    private Context context;
    private ViewGroup parent;
    private int color;
    private String text;

    public GlossarySpan(Context context, ViewGroup parent, String text, int color) {
        this.context = context;
        this.parent = parent;
        this.text = text;
        this.color = color;
    }

    /**
     * Returns the screen rectangle of the span's first line: vertical extent from that line's
     * bounds, horizontal extent from the primary horizontal positions of the span's start and end.
     * Each coordinate is moved by the view's on-screen location and compound padding and back by
     * its scroll, so it can be compared with the display size.
     */
    private Rect locateSpan(TextView text, ClickableSpan span) {
        Rect bounds = new Rect();
        SpannableString spanned = (SpannableString) text.getText();
        Layout layout = text.getLayout();

        int start = spanned.getSpanStart(span);
        int end = spanned.getSpanEnd(span);
        double startApprox = layout.getPrimaryHorizontal(start);
        double endApprox = layout.getPrimaryHorizontal(end);

        int line = layout.getLineForOffset(start);
        layout.getLineBounds(line, bounds);

        int[] loc = {0, 0};
        text.getLocationOnScreen(loc);

        double yOffset = loc[1] - text.getScrollY();
        yOffset += text.getCompoundPaddingTop();
        double top = bounds.top;
        top += yOffset;
        bounds.top = (int) top;
        double bottom = bounds.bottom;
        bottom += yOffset;
        bounds.bottom = (int) bottom;


        double left = bounds.left;
        left += loc[0] + startApprox;
        left += text.getCompoundPaddingLeft();
        left -= text.getScrollX();
        bounds.left = (int) left;
        // The right edge is the left edge plus the span's width, not the line's right bound.
        double right = bounds.left + endApprox - startApprox;
        bounds.right = (int) right;

        return bounds;
    }

    @Override
    public void onClick(View v) {
        final Rect clickedRect = locateSpan((TextView) v, this);

        LayoutInflater inflater = LayoutInflater.from(this.context);
        View popupView = inflater.inflate(R.layout.view_glossary_popup, parent, false);

        TextView textView = popupView.findViewById(R.id.glossary_text);
        textView.setText(this.text);

        View topArrow = popupView.findViewById(R.id.glossary_top_arrow);
        View bottomArrow = popupView.findViewById(R.id.glossary_bottom_arrow);

        // -2 is wrap-content for both sizes; true makes the popup focusable.
        final PopupWindow popup = new PopupWindow(popupView, -2, -2, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setAnimationStyle(R.style.PopupAnimation);
        // Any touch reaching the popup dismisses it; returning false lets the touch still be
        // handled normally.
        popup.setTouchInterceptor((view, event) -> {
            popup.dismiss();
            return false;
        });

        final View finalPopupView = popupView;

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the positioning below runs only for the first layout pass.
                finalPopupView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                int popupWidth = finalPopupView.getWidth();
                int popupHeight = finalPopupView.getHeight();

                int horizontalOffset = (clickedRect.centerX() - popupWidth / 2);
                View arrow = topArrow;
                int verticalOffset = clickedRect.bottom;
                // If the popup would run past the bottom of the screen, it is placed above the
                // span and the bottom arrow is shown instead.
                if (verticalOffset + popupHeight > screenHeight) {
                    topArrow.setVisibility(View.GONE);
                    bottomArrow.setVisibility(View.VISIBLE);

                    arrow = bottomArrow;
                    verticalOffset = clickedRect.top - popupHeight;
                }

                // Clamps to the screen and moves the arrow by the overflow, e.g. screen 1080,
                // popup 600 and span center 900 give offset 600, overflow 120, arrow shifted 120
                // and offset 480.
                if (horizontalOffset < 0) {
                    arrow.setTranslationX(horizontalOffset);
                    horizontalOffset = 0;
                } else if (horizontalOffset + popupWidth > screenWidth) {
                    arrow.setTranslationX(horizontalOffset + popupWidth - screenWidth);
                    horizontalOffset = screenWidth - popupWidth;
                }

                // -1 for width and height keeps the popup's current size.
                popup.update(horizontalOffset, verticalOffset, -1, -1);
            }
        });
        // Initial placement at the span's center with no gravity; the layout listener above moves
        // it once its size is known.
        popup.showAtLocation(parent, 0, clickedRect.centerX(), clickedRect.centerY());
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base link styling is applied first, then its color is replaced with the one given in
        // the constructor.
        super.updateDrawState(ds);
        ds.setColor(color);
    }
}
