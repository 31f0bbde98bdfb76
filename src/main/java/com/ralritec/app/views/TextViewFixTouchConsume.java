/*
 * Pairs a TextView subclass with a movement method that together decide which view consumes a
 * touch. The view's onTouchEvent clears linkHit, lets the base TextView handle the event, and
 * returns only linkHit, so the event goes on to the parent unless a link was hit. Only
 * LinkTouchMovementMethod sets that flag, when a down or up lands on a ClickableSpan; it selects
 * the span on down and clicks it on up.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView with clickable links that lets every touch outside a link through to its parent, so a
 * list row holding linked text still gets its own clicks.
 */
public class TextViewFixTouchConsume extends AppCompatTextView {

    private boolean linkHit;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reset before each event, so a link hit from an earlier event does not carry over into
        // this one.
        linkHit = false;
        super.onTouchEvent(event);
        // The base result is dropped: without a link hit the event is reported as unconsumed, even
        // if the base view handled it.
        return linkHit;
    }

    /**
     * Consumes a touch only when it lands on a ClickableSpan, which it clicks on release. Any
     * other touch is left unconsumed, on plain TextViews as well.
     */
    public static class LinkTouchMovementMethod extends LinkMovementMethod {

        /**
         * A single instance is shared by every view that uses it, and it holds no per-view state,
         * because the hit flag lives on the view.
         */
        private static LinkTouchMovementMethod instance;

        public static LinkTouchMovementMethod getInstance() {
            if (instance == null) {
                instance = new LinkTouchMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                ClickableSpan link = findLink(widget, buffer, event);

                if (link != null) {
                    if (action == MotionEvent.ACTION_UP) {
                        link.onClick(widget);
                    } else {
                        // On down the link's range is selected, so it shows highlighted while it
                        // is pressed.
                        Selection.setSelection(buffer, buffer.getSpanStart(link), buffer.getSpanEnd(link));
                    }

                    if (widget instanceof TextViewFixTouchConsume) {
                        ((TextViewFixTouchConsume) widget).linkHit = true;
                    }
                    return true;
                }

                // A touch off every link clears any leftover selection and still goes to Touch so
                // scrolling works, but it reports false.
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }

            return Touch.onTouchEvent(widget, buffer, event);
        }

        private static ClickableSpan findLink(TextView widget, Spanned buffer, MotionEvent event) {
            // Converts the touch to layout coordinates by taking away the padding and adding the
            // scroll.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

            Layout layout = widget.getLayout();
            if (layout == null) {
                return null;
            }
            int line = layout.getLineForVertical(y);
            // A touch right of the line's end is not on the last character.
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
                return null;
            }
            int offset = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns the spans that cover this offset, and only the first one
            // returned is used.
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            return links.length > 0 ? links[0] : null;
        }
    }
}
