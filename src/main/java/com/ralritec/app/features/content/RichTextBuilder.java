/*
 * Builds a vertical layout of text blocks and inline views from text appended piece by piece,
 * keeping a running offset into the whole logical text. Plain text gathers in a buffer and becomes
 * a TextView when flushed; while a flow layout is open, text and inline views go into it, and a
 * newline in appended text closes it. Each TextView flushed after initHighlighter is recorded with
 * its start offset, so applyTokens can later color those views from tokens whose offsets refer to
 * the whole text. Call getRootLayout or finish before applyTokens so the last buffered text is
 * recorded.
 */
package com.ralritec.app.features.content;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class RichTextBuilder
{
    /**
     * Flow layout receiving text and inline views; null when flushed text goes straight into
     * container.
     */
    private LinearLayout container;
    private FlowLayout flowLayout;
    private HighlightTask highlighter;

    private Context context;
    private StringBuilder buffer;
    /**
     * Logical offset where the buffer begins: it grows by each flushed TextView's length, each
     * dropped newline and each inline view's declared length.
     */
    private int consumedLength = 0;
    private float textSize;
    private boolean animateLayout = false;

    public RichTextBuilder(Context context) {
        this.context = context;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setClipChildren(false);
        buffer = new StringBuilder();
    }

    /**
     * Does nothing on an empty buffer, so no empty TextViews are created or recorded; the start
     * offset is recorded before consumedLength advances.
     */
    private void flushBuffer() {
        if (buffer.length() > 0) {
            TextView view = new TextView(context);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setText(buffer.toString());

            if (flowLayout != null) {
                flowLayout.addView(view);
            } else {
                container.addView(view);
            }
            if (highlighter != null) {
                highlighter.addSpan(view, consumedLength);
            }
            consumedLength = consumedLength + buffer.length();
            buffer = new StringBuilder();
        }
    }

    /**
     * Flushes only buffer[0, start) and keeps the rest, e.g. buffer "abcdef" with start 4 emits
     * "abcd" and leaves "ef".
     */
    private void flushFrom(int start) {
        String tail = buffer.substring(start);
        buffer.delete(start, buffer.length());
        flushBuffer();
        buffer.append(tail);
    }

    public LinearLayout getRootLayout() {
        flushBuffer();
        return container;
    }

    public void append(String text) {
        int index = -1;
        boolean isMultiline = false;

        // Only the first newline is handled, and only while a flow layout is open; outside one,
        // newlines stay in the text.
        if (flowLayout != null && (index = text.indexOf("\n")) != -1) {
            text = text.substring(0, index) + text.substring(index + 1);
            isMultiline = true;
        }
        int bufferStart = buffer.length();
        buffer.append(text);

        // E.g. buffer "ab" and text "cd\nef" give buffer "abcdef", "abcd" flushed into the flow,
        // the dropped newline counted, and "ef" left for the next block.
        if (isMultiline) {
            flushFrom(bufferStart + index);
            consumedLength = consumedLength + 1;
            flowLayout = null;
        }
    }

    /**
     * The view stands for length characters of the logical text, keeping later offsets aligned
     * with the tokens.
     */
    public void addInlineView(View view, int length) {
        ensureFlowLayout();
        flushBuffer();
        flowLayout.addView(view);
        consumedLength = consumedLength + length;
    }

    public void initHighlighter() {
        highlighter = new HighlightTask();
    }

    public ViewGroup ensureFlowLayout() {
        if (flowLayout == null) {
            // Text before the last newline becomes its own block, e.g. "Intro\nSee " flushes
            // "Intro", then the leading newline is dropped and counted, leaving "See " to start
            // the flow.
            int end = buffer.lastIndexOf("\n");

            if (end != -1) {
                flushFrom(end);

                end = buffer.indexOf("\n");
                if (end != -1 && buffer.substring(0, end).trim().length() == 0) {
                    buffer.delete(0, end + 1);
                    consumedLength = consumedLength + end + 1;
                }
            }
            flowLayout = new FlowLayout(context);
            flowLayout.setClipChildren(false);

            // Only CHANGING is enabled, so children animate over 200 ms when their sizes change,
            // not when they are added or removed.
            if (animateLayout) {
                LayoutTransition transition = new LayoutTransition();
                transition.setDuration(200);
                transition.disableTransitionType(LayoutTransition.APPEARING);
                transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
                transition.disableTransitionType(LayoutTransition.DISAPPEARING);
                transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                transition.enableTransitionType(LayoutTransition.CHANGING);
                flowLayout.setLayoutTransition(transition);
            }
            container.addView(flowLayout);
        }
        return flowLayout;
    }

    /**
     * Needs initHighlighter first; an AsyncTask runs once, so a second call on the same task
     * throws IllegalStateException.
     */
    public void applyTokens(List<StyledToken> tokens) {
        highlighter.tokens = tokens;
        highlighter.execute(new Void[0]);
    }

    public void setAnimateLayout(boolean value) {
        animateLayout = value;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void finish() {
        flushBuffer();
        flowLayout = null;
    }

    /**
     * Colors the recorded TextViews off the UI thread and sets the results on the UI thread.
     */
    private static class HighlightTask
            extends AsyncTask<Void, Void, Void>
    {
        private List<StyledToken> tokens;
        private List<SpanRange> spans = new ArrayList<>();

        private static class SpanRange
        {
            private TextView view;
            private int start;
            private int end;
            private CharSequence source;
            private SpannableStringBuilder styled = null;

            public SpanRange(TextView view, int start) {
                this.view = view;
                this.start = start;
                this.source = view.getText();
                // The range covers the view's text from its logical start offset.
                this.end = start + this.source.length();
            }
        }

        public void addSpan(TextView view, int index) {
            spans.add(new SpanRange(view, index));
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (SpanRange span : spans) {
                for (StyledToken token : tokens) {
                    // Only tokens lying wholly inside a view are used, rebased to it, e.g. a view
                    // at 10 with 8 characters takes token 12 to 15 as 2 to 5 and skips 16 to 20.
                    if (token.getStart() >= span.start &&
                            token.getEnd() <= span.end) {
                        if (span.styled == null) {
                            span.styled = new SpannableStringBuilder(span.source);
                        }
                        span.styled.setSpan(
                                new ForegroundColorSpan(token.getColor()),
                                token.getStart() - span.start,
                                token.getEnd() - span.start,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread; views that matched no token keep their text.
         */
        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            for (SpanRange span : spans) {
                if (span.styled != null) {
                    span.view.setText(span.styled);
                }
            }
        }
    }
}
