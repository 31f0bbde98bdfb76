/*
 * A rich-text lesson editor built on an EditText. It tracks bold and italic styles, headings, and
 * code or note blocks as spans in its text, and can export them as bracket tags such as [b], [h1]
 * and [code]. Each tracked range wraps one span attached to the editable, so its start and end are
 * read live from the text and move with edits. Public calls create or split ranges, and
 * refreshSelection re-sets the text so it is laid out again, while a flag makes the following
 * onTextChanged skip its adoption pass. Every other text change finishes a pending heading break,
 * adopts untracked spans such as pasted ones, drops empty ranges, refreshes block rectangles and
 * updates the length counter.
 */
package com.ralritec.app.views.playground;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.bundle.StringUtils;

import com.ralritec.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LessonEditText extends AppCompatEditText {
    /**
     * Code and note blocks; kind 6 is code and 7 is note, told apart by the background paint
     * colour.
     */
    private Set<FormatRange> formatRanges = new HashSet<>();
    /**
     * Bold and italic ranges; kind 1 is bold and kind 2 italic, matching Typeface.BOLD and
     * Typeface.ITALIC.
     */
    private Set<StyleSpanRange> styleRanges = new HashSet<>();
    /**
     * Heading ranges; level 3 is drawn at 28dp, level 4 at 24dp and level 5 at 20dp.
     */
    private ArrayList<SizeSpanRange> sizeRanges = new ArrayList<>();
    private Paint codeBackgroundPaint = new Paint();
    private Paint noteBackgroundPaint = new Paint();
    private Paint codeBorderPaint = new Paint();
    private Paint noteBorderPaint = new Paint();
    /**
     * Text that every range reads its span positions from; onTextChanged points it at the view's
     * current text.
     */
    private Editable editable = new SpannableStringBuilder();
    /**
     * When false, the next onTextChanged comes from refreshSelection's setText, skips the
     * pending-break and span-adoption pass, and sets it back to true.
     */
    private boolean ignoreTextChange = true;
    private int codeColor;
    private int noteColor;
    private String language;
    private TextView lengthCounter;
    /**
     * Offset where Enter was pressed inside a heading, or -1 when no break is pending.
     */
    private int pendingBreakOffset = -1;
    /**
     * Width in pixels of the coloured bar at a block's left edge, read from a dimension resource.
     */
    private int leftBorderWidth;
    private SelectionListener selectionListener;

    public LessonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(16);

        codeColor = ContextCompat.getColor(context, R.color.code_block);
        noteColor = ContextCompat.getColor(context, R.color.note_block);
        codeBackgroundPaint.setColor(codeColor);
        noteBackgroundPaint.setColor(noteColor);
        codeBorderPaint.setColor(ContextCompat.getColor(context, R.color.code_block_left));
        noteBorderPaint.setColor(ContextCompat.getColor(context, R.color.note_block_left));
        // Returning true consumes the key; returning false lets the editor handle it as usual.
        this.setOnKeyListener((v, keyCode, event) -> {
            int offset = getSelectionStart();

            // Backspace must not remove the boundaries of a code/note block
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                for (FormatRange range : formatRanges) {
                    // Example: a block spanning 5..12 blocks backspace with the cursor at 5 and at
                    // 13.
                    if (offset == range.getStart() || offset == range.getEnd() + 1)
                        return true;
                }
            }

            // Remember where Enter was pressed inside a heading so the heading can be ended there
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN &&
                    sizeRangesIn(offset - 1, offset).size() > 0) {
                // Only the first Enter is recorded until commitPendingBreak consumes it on the
                // next text change.
                if (pendingBreakOffset == -1) {
                    pendingBreakOffset = offset;
                }
            }

            return false;
        });
        leftBorderWidth = (int) context.getResources().getDimension(R.dimen.lesson_factory_block_left_border);
    }

    /**
     * The insert raises onTextChanged, so tracked ranges are adjusted before this returns.
     */
    private void insertNewline(int offset) {
        getText().insert(offset, "\n");
    }

    /**
     * Kind 1 maps to bold and any other kind to italic.
     */
    private StyleSpan styleSpanFor(int style) {
        return new StyleSpan(style == 1 ? Typeface.BOLD : Typeface.ITALIC);
    }

    /**
     * Level 3 gives 28dp, level 4 gives 24dp and any other level 20dp; the dip flag makes these
     * density-independent.
     */
    private AbsoluteSizeSpan sizeSpanFor(int sizeLevel) {
        int size = 20;

        if (sizeLevel == 3) {
            size = 28;
        } else if (sizeLevel == 4) {
            size = 24;
        }

        return new AbsoluteSizeSpan(size, true);
    }

    /**
     * Removes styleKind from start..end by replacing the first tracked range of that kind found
     * there with the parts lying outside start..end. With no such range, get(0) on the empty list
     * throws IndexOutOfBoundsException. Example: bold 0..10 cleared at 3..6 leaves bold 0..3 and
     * 6..10.
     */
    private void clearStyleRange(int start, int end, int styleKind) {
        if (start == end) {
            // Without a selection, act on the word around the cursor
            while(start > 0 && editable.charAt(start - 1) > ' ') start--;
            while(end < editable.length() && editable.charAt(end) > ' ') end++;

            // A cursor in whitespace gives an empty word, so nothing changes.
            if (start < end)
                clearStyleRange(start, end, styleKind);

            return;
        }

        StyleSpanRange range = styleRangesIn(start, end, styleKind).get(0);

        // Cleared part starts where the range starts: only the tail after end survives, or nothing
        // when both ends match.
        if (range.getStart() == start) {
            if (range.getEnd() != end) {
                styleRanges.add(new StyleSpanRange(end, range.getEnd(), styleSpanFor(styleKind)));
            }
        } else if (range.getEnd() == end) {
            styleRanges.add(new StyleSpanRange(range.getStart(), start, styleSpanFor(styleKind)));
        } else {
            // Cleared part is strictly inside: both head and tail survive as separate ranges.
            styleRanges.add(new StyleSpanRange(end, range.getEnd(), styleSpanFor(styleKind)));
            styleRanges.add(new StyleSpanRange(range.getStart(), start, styleSpanFor(styleKind)));
        }

        // The surviving pieces carry fresh spans, so detaching the original span does not affect
        // them.
        range.remove();
    }

    /**
     * Example: heading "Title" at 0..5 with Enter at 5. The newline at 5 joins the inclusive span,
     * making it 0..6, and clearSize(5, 6, level) trims it back to 0..5, so the new line is not a
     * heading.
     */
    private void commitPendingBreak() {
        // Skips both the -1 "none" value and offset 0.
        if (pendingBreakOffset > 0) {
            clearSize(pendingBreakOffset, pendingBreakOffset + 1,
                sizeRangesIn(pendingBreakOffset - 1, pendingBreakOffset).get(0).getSizeLevel());
            // The cursor goes past the new newline; because refreshSelection clears the flag, its
            // setText does not re-enter this method while the offset is still set.
            refreshSelection(pendingBreakOffset + 1, pendingBreakOffset + 1);
            pendingBreakOffset = -1;
        }
    }

    /**
     * Re-sets the whole text from editable so span changes are laid out again, then restores the
     * selection; the cleared flag marks the resulting onTextChanged as internal.
     */
    private void refreshSelection(int selectionStart, int selectionEnd) {
        ignoreTextChange = false;
        setText(editable);
        setSelection(selectionStart, selectionEnd);
    }

    /**
     * Counts non-overlapping matches left to right: "[b][b]" holds 2 of "[b]", while "aaa" holds 1
     * of "aa".
     */
    private int countOccurrences(String str, String substr) {
        int occurrences = 0;
        int i = 0;

        i = str.indexOf(substr, i);

        while (i > -1) {
            occurrences++;
            i = str.indexOf(substr, i + substr.length());
        }

        return occurrences;
    }

    /**
     * Example: "[code]" with format "py" becomes "[code format=\"py\"]". A blank format returns
     * the tag unchanged, and a tag containing '/' is rejected as a closing tag.
     */
    private String addFormatAttribute(String openingTag, String format) {
        if (openingTag.contains("/")) {
            throw new IllegalArgumentException("trying add format to closing tag");
        }

        if (StringUtils.isBlank(format)) {
            return openingTag;
        }

        return openingTag.replace(']', ' ') + "format=\"" + format + "\"]";
    }

    /**
     * A zero or negative count gives an empty string, so balanced tag counts add nothing.
     */
    private String repeat(String s, int times) {
        String result = "";

        for (int i = 0; i < times; i++) {
            result += s;
        }

        return result;
    }

    /**
     * Returns the first block whose span contains position, with the end offset included, or null
     * if none does.
     */
    private FormatRange formatRangeAt(int position) {
        for (FormatRange range : formatRanges) {
            if (range.isInside(position)) {
                return range;
            }
        }

        return null;
    }

    /**
     * x is the offset's horizontal pixel position; y is the line bottom, or the baseline plus the
     * negative ascent for the line top. This needs a layout, since getLayout's result is used
     * without a null check.
     */
    private Point getOffsetPoint(int offset, boolean bottomOfChar) {
        Layout layout = getLayout();
        int line = layout.getLineForOffset(offset);
        int x = (int) layout.getPrimaryHorizontal(offset);
        int y = bottomOfChar
                ? layout.getLineBottom(line)
                : layout.getLineBaseline(line) + layout.getLineAscent(line);

        return new Point(x, y);
    }

    /**
     * Collects ranges of the given kind covering any offset from start to end inclusive, in text
     * order. After a hit it jumps ahead by that range's length so the range is not added twice.
     * Example: ranges 2..5 and 5..8 queried over 0..9: offset 2 hits the first, the jump lands on
     * 5 and hits the second, and the next jump lands on 8, which finds nothing.
     */
    private ArrayList<StyleSpanRange> styleRangesIn(int start, int end, int styleKind) {
        ArrayList<StyleSpanRange> slice = new ArrayList<>();

        for (int i = start; i <= end; i++) {
            for (StyleSpanRange range : styleRanges) {
                if (range.isInside(i) && range.getStyleKind() == styleKind) {
                    slice.add(range);
                    i += range.getLength() - 1;
                    break;
                }
            }
        }

        return slice;
    }

    /**
     * Same walk for headings of any level; ranges are half-open, so an offset equal to a range's
     * end does not match it.
     */
    private ArrayList<SizeSpanRange> sizeRangesIn(int start, int end) {
        ArrayList<SizeSpanRange> slice = new ArrayList<>();

        for (int i = start; i <= end; i++) {
            for (SizeSpanRange range : sizeRanges) {
                if (range.isInside(i)) {
                    slice.add(range);
                    i += range.getLength() - 1;
                    break;
                }
            }
        }

        return slice;
    }

    /**
     * Wraps start..end in a block, merging it with same-kind blocks touching either side, and
     * returns how many newlines were inserted (0 to 2). Example: in "abc def", "def" at 4..7 is
     * mid-line, so a newline goes before it, giving "abc \ndef" and a block at 5..8. The text ends
     * at 8, so a newline is appended and 2 is returned.
     */
    public int insertFormatBlock(int formatKind, int start, int end) {
        int linebreaks = 0;

        // Neighbours are looked up one offset outside the span; since a block's end offset counts
        // as inside, a block ending at start - 1 is found.
        FormatRange leftRange = formatRangeAt(start - 1);
        FormatRange rightRange = formatRangeAt(end + 1);

        if (leftRange != null && leftRange.getKind() == formatKind) {
            start = leftRange.getStart();
            leftRange.remove();
        }

        if (rightRange != null && rightRange.getKind() == formatKind) {
            end = rightRange.getEnd();
            rightRange.remove();
        }

        // An empty selection with no neighbour to merge creates nothing.
        if (end <= start) {
            return 0;
        }

        Point topLeft = getOffsetPoint(start, false);

        // A start that is not at x 0 is mid-line, so a newline goes in front and both ends shift
        // by one to keep the block on its own lines.
        if (topLeft.x > 0) {
            int offset = start;
            insertNewline(offset);
            start++;
            end++;
            linebreaks++;
        }

        String content = getText().toString();

        // Makes sure a line break follows the block: one is inserted at end unless the next
        // character already is one, and one is appended when the block reaches the end of the
        // text.
        if (content.length() > end) {
            char charAfter = getText().toString().charAt(end);

            if ('\n' != charAfter && '\r' != charAfter) {
                insertNewline(end);
                linebreaks++;
            }
        } else if (content.length() == end) {
            insertNewline(end);
            linebreaks++;
        }

        // The NORMAL StyleSpan does not change the look; it only marks the block's extent. The
        // paint choice also fixes the kind, since getKind compares the background colour.
        formatRanges.add(new FormatRange(start, end, new StyleSpan(Typeface.NORMAL),
            formatKind == 6 ? codeBackgroundPaint : noteBackgroundPaint,
            formatKind == 6 ? codeBorderPaint : noteBorderPaint));

        // Headings inside a block are dropped, and for code blocks italic ranges are dropped as
        // well.
        ArrayList<SizeSpanRange> r = sizeRangesIn(start, end);

        for (SizeSpanRange range : r) {
            range.remove();
        }

        if (formatKind == 6) {
            ArrayList<StyleSpanRange> italicRanges = styleRangesIn(start, end, Typeface.ITALIC);

            for (StyleSpanRange range : italicRanges) {
                range.remove();
            }
        }

        // Redraws so onDraw paints the new background.
        invalidate();

        return linebreaks;
    }

    public void insertFormatBlockAtSelection(int formatKind) {
        insertFormatBlock(formatKind, getSelectionStart(), getSelectionEnd());
    }

    /**
     * Merges the selection with overlapping ranges of the same kind into one range, e.g. italic
     * 2..5 plus a selection of 4..9 gives a single italic range 2..9. An empty selection does
     * nothing.
     */
    public void applyStyleAtSelection(int styleKind) {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        if (end <= start) {
            return;
        }

        ArrayList<StyleSpanRange> slice = styleRangesIn(start, end, styleKind);

        if (slice.size() != 0) {
            for (StyleSpanRange range: slice) {
                end = Math.max(end, range.getEnd());
                start = Math.min(start, range.getStart());

                range.remove();
            }
        }

        styleRanges.add(new StyleSpanRange(start, end, styleSpanFor(styleKind)));
    }

    public void applySizeAtSelection(int sizeLevel) {
        applySize(getSelectionStart(), getSelectionEnd(), sizeLevel);
    }

    /**
     * Adds a heading without removing heading ranges already in the span; refreshSelection lays
     * the text out again so the new size shows.
     */
    public void applySize(int start, int end, int sizeLevel) {
        if (end <= start) {
            return;
        }

        SizeSpanRange size = new SizeSpanRange(start, end, sizeSpanFor(sizeLevel));
        sizeRanges.add(size);
        refreshSelection(start, end);
    }

    /**
     * Only drops the block from the tracked set, so it is no longer drawn, exported or found;
     * FormatRange.remove, which also detaches the marker span, is not called here.
     */
    public void removeFormatAtCursor() {
        FormatRange r = formatRangeAt(getSelectionStart());

        if (r != null) {
            formatRanges.remove(r);
            invalidate();
        }
    }

    /**
     * Delegates to clearStyleRange, so it only removes the style and needs a tracked range of that
     * kind at the selection or at the word around the cursor.
     */
    public void toggleStyleAtSelection(int styleKind) {
        clearStyleRange(getSelectionStart(), getSelectionEnd(), styleKind);
    }

    /**
     * refreshSelection lays the text out again after the span change and keeps the selection.
     */
    public void clearSizeAtSelection(int sizeLevel) {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        clearSize(start, end, sizeLevel);
        refreshSelection(start, end);
    }

    /**
     * Like clearStyleRange but without word expansion: it splits the first heading found in
     * start..end around the span, keeping the outer parts. If that heading has another level,
     * nothing changes; with no heading, get(0) throws IndexOutOfBoundsException.
     */
    public void clearSize(int start, int end, int sizeLevel) {
        SizeSpanRange range = sizeRangesIn(start, end).get(0);

        if (range.getSizeLevel() != sizeLevel) {
            return;
        }

        if (range.getStart() == start) {
            if (range.getEnd() != end) {
                sizeRanges.add(new SizeSpanRange(end, range.getEnd(), sizeSpanFor(sizeLevel)));
            }
        } else if (range.getEnd() == end) {
            sizeRanges.add(new SizeSpanRange(range.getStart(), start, sizeSpanFor(sizeLevel)));
        } else {
            sizeRanges.add(new SizeSpanRange(end, range.getEnd(), sizeSpanFor(sizeLevel)));
            sizeRanges.add(new SizeSpanRange(range.getStart(), start, sizeSpanFor(sizeLevel)));
        }

        range.remove();
    }

    /**
     * Builds tagged markup by splicing tags into a copy of the text. tagsCharsAdded counts the tag
     * characters already spliced in before the current offset, which maps text offsets into the
     * growing string.
     */
    public String getTextWithTags() {
        String text = getText().toString();
        int len = getText().length();
        int tagsCharsAdded = 0;

        // The walk includes len so tags at the very end are emitted. At each offset the order is
        // block openings, heading closings, style closings, style openings, heading openings, then
        // block closings, so bold 0..3 and 3..6 give [b]abc[/b][b]def[/b].
        for (int i = 0; i <= len; i++) {
            for (FormatRange fRange : formatRanges) {
                if (fRange.getStart() == i) {
                    // Close open inline tags before the block and reopen them inside it
                    String str = "";
                    // Each opener count minus its closer count in the string built so far is how
                    // many are still open; with bold open, a block starts as [/b][code][b].
                    str += repeat("[/h3]", countOccurrences(text, "[h3]") - countOccurrences(text, "[/h3]"));
                    str += repeat("[/h2]", countOccurrences(text, "[h2]") - countOccurrences(text, "[/h2]"));
                    str += repeat("[/h1]", countOccurrences(text, "[h1]") - countOccurrences(text, "[/h1]"));
                    str += repeat("[/b]", countOccurrences(text, "[b]") - countOccurrences(text, "[/b]"));
                    str += repeat("[/i]", countOccurrences(text, "[i]") - countOccurrences(text, "[/i]"));
                    // With a blank language the tag stays a plain [code].
                    str += fRange.getKind() == 6 ? addFormatAttribute("[code]", language) : "[note]";
                    str += repeat("[i]", countOccurrences(text, "[i]") - countOccurrences(text, "[/i]"));
                    str += repeat("[b]", countOccurrences(text, "[b]") - countOccurrences(text, "[/b]"));
                    str += repeat("[h1]", countOccurrences(text, "[h1]") - countOccurrences(text, "[/h1]"));
                    str += repeat("[h2]", countOccurrences(text, "[h2]") - countOccurrences(text, "[/h2]"));
                    str += repeat("[h3]", countOccurrences(text, "[h3]") - countOccurrences(text, "[/h3]"));

                    text = text.substring(0, fRange.getStart() + tagsCharsAdded) + str + text.substring(fRange.getStart() + tagsCharsAdded);
                    tagsCharsAdded += str.length();
                }
            }

            for (SizeSpanRange sRange : sizeRanges) {
                if (sRange.getEnd() == i) {
                    String endingSizeTag;

                    // Level 5 closes h3, level 4 closes h2 and any other level closes h1.
                    if (sRange.getSizeLevel() == 5) {
                        endingSizeTag = "[/h3]";
                    } else if (sRange.getSizeLevel() == 4) {
                        endingSizeTag = "[/h2]";
                    } else {
                        endingSizeTag = "[/h1]";
                    }

                    text = text.substring(0, sRange.getEnd() + tagsCharsAdded) + endingSizeTag + text.substring(sRange.getEnd() + tagsCharsAdded);
                    tagsCharsAdded += endingSizeTag.length();
                }
            }

            for (StyleSpanRange styleRange : styleRanges) {
                if (styleRange.getEnd() == i) {
                    String closingTag;

                    // Kind 1 is bold; any other kind is italic.
                    if (styleRange.getStyleKind() == 1) {
                        closingTag = "[/b]";
                    } else {
                        closingTag = "[/i]";
                    }

                    text = text.substring(0, styleRange.getEnd() + tagsCharsAdded) + closingTag + text.substring(styleRange.getEnd() + tagsCharsAdded);
                    tagsCharsAdded += closingTag.length();
                }
            }

            for (StyleSpanRange range : styleRanges) {
                if (range.getStart() == i) {
                    String openingTag;

                    if (range.getStyleKind() == 1) {
                        openingTag = "[b]";
                    } else {
                        openingTag = "[i]";
                    }

                    text = text.substring(0, range.getStart() + tagsCharsAdded) + openingTag + text.substring(range.getStart() + tagsCharsAdded);
                    tagsCharsAdded += openingTag.length();
                }
            }

            for (SizeSpanRange sRange : sizeRanges) {
                if (sRange.getStart() == i) {
                    String openingTag;

                    // Level 3 opens h1, level 4 opens h2 and any other level opens h3.
                    if (sRange.getSizeLevel() == 3) {
                        openingTag = "[h1]";
                    } else if (sRange.getSizeLevel() == 4) {
                        openingTag = "[h2]";
                    } else {
                        openingTag = "[h3]";
                    }

                    text = text.substring(0, sRange.getStart() + tagsCharsAdded) + openingTag + text.substring(sRange.getStart() + tagsCharsAdded);
                    tagsCharsAdded += openingTag.length();
                }
            }

            for (FormatRange fRange : formatRanges) {
                // The same close-and-reopen wrapping as at the block start, placed around the
                // closing block tag.
                if (fRange.getEnd() == i) {
                    String str = "";
                    str += repeat("[/h3]", countOccurrences(text, "[h3]") - countOccurrences(text, "[/h3]"));
                    str += repeat("[/h2]", countOccurrences(text, "[h2]") - countOccurrences(text, "[/h2]"));
                    str += repeat("[/h1]", countOccurrences(text, "[h1]") - countOccurrences(text, "[/h1]"));
                    str += repeat("[/b]", countOccurrences(text, "[b]") - countOccurrences(text, "[/b]"));
                    str += repeat("[/i]", countOccurrences(text, "[i]") - countOccurrences(text, "[/i]"));
                    str += fRange.getKind() == 6 ? "[/code]" : "[/note]";
                    str += repeat("[i]", countOccurrences(text, "[i]") - countOccurrences(text, "[/i]"));
                    str += repeat("[b]", countOccurrences(text, "[b]") - countOccurrences(text, "[/b]"));
                    str += repeat("[h1]", countOccurrences(text, "[h1]") - countOccurrences(text, "[/h1]"));
                    str += repeat("[h2]", countOccurrences(text, "[h2]") - countOccurrences(text, "[/h2]"));
                    str += repeat("[h3]", countOccurrences(text, "[h3]") - countOccurrences(text, "[/h3]"));

                    text = text.substring(0, fRange.getEnd() + tagsCharsAdded) + str + text.substring(fRange.getEnd() + tagsCharsAdded);
                    tagsCharsAdded += str.length();
                }
            }

        }

        return text;
    }

    /**
     * Drawn before super.onDraw so the text is painted over block backgrounds and borders; the
     * rectangles come from the last updateRects.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (FormatRange range : formatRanges) {
            canvas.drawRect(range.background, range.backgroundPaint);
            canvas.drawRect(range.border, range.borderPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // Fires for every selection change, including those made by refreshSelection's
        // setSelection.
        if (selectionListener != null) {
            selectionListener.onChanged();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Keeps editable pointing at the live text so each range reads current span positions.
        editable = getText();

        // Called from the super constructor before the fields are initialized
        if (formatRanges == null) {
            return;
        }

        if (!ignoreTextChange) {
            ignoreTextChange = true;
        } else {
            // The pending break is committed first, so a newline typed at the end of a heading is
            // cut out of it before spans are scanned.
            commitPendingBreak();

            // This type covers StyleSpan, AbsoluteSizeSpan and RelativeSizeSpan, which all extend
            // MetricAffectingSpan.
            MetricAffectingSpan spans[] = editable.getSpans(0, editable.length(), MetricAffectingSpan.class);

            for (MetricAffectingSpan span : spans) {
                int headingSize = 1;

                boolean isCurrentSpanInStyle = false;

                // Spans already wrapped by a style or size range are skipped.
                for (StyleSpanRange range : styleRanges) {
                    if (range.span == span) {
                        isCurrentSpanInStyle = true;
                        break;
                    }
                }

                for (SizeSpanRange range : sizeRanges) {
                    if (range.span == span) {
                        isCurrentSpanInStyle = true;
                        break;
                    }
                }

                if (isCurrentSpanInStyle) {
                    continue;
                }

                // Adopt spans that came from outside (e.g. pasted text) as tracked ranges
                if (span instanceof AbsoluteSizeSpan) {
                    // An adopted absolute size keeps its own size; getSizeLevel reports any size
                    // other than 28 or 24 as level 5.
                    AbsoluteSizeSpan targetSpan = (AbsoluteSizeSpan) span;
                    sizeRanges.add(new SizeSpanRange(editable.getSpanStart(targetSpan), editable.getSpanEnd(targetSpan), targetSpan));
                    refreshSelection(editable.getSpanStart(targetSpan), editable.getSpanEnd(targetSpan));
                } else if (span instanceof StyleSpan) {
                    StyleSpan targetSpan = (StyleSpan) span;

                    // NORMAL spans are skipped, which also keeps the block marker spans out of
                    // styleRanges.
                    if (targetSpan.getStyle() != Typeface.NORMAL) {
                        styleRanges.add(new StyleSpanRange(editable.getSpanStart(targetSpan), editable.getSpanEnd(targetSpan), targetSpan));
                    }
                } else if (span instanceof RelativeSizeSpan) {
                    RelativeSizeSpan targetSpan = (RelativeSizeSpan) span;

                    // Factor 1.75 maps to level 3, 1.5 to level 4 and any other factor to level 5,
                    // and the relative span is swapped for an absolute one.
                    if (targetSpan.getSizeChange() == 1.75f) {
                        headingSize = 3;
                    } else if (targetSpan.getSizeChange() == 1.50f) {
                        headingSize = 4;
                    } else {
                        headingSize = 5;
                    }

                    sizeRanges.add(new SizeSpanRange(editable.getSpanStart(targetSpan), editable.getSpanEnd(targetSpan), sizeSpanFor(headingSize)));
                    editable.removeSpan(targetSpan);
                }
            }
        }

        // Copied into one list because remove() edits the underlying collections during this loop.
        ArrayList<SpanRange> ranges = new ArrayList<>();
        ranges.addAll(formatRanges);
        ranges.addAll(styleRanges);
        ranges.addAll(sizeRanges);

        for (SpanRange range : ranges) {
            // The base shiftBy does nothing, since attached spans move with the text;
            // FormatRange's version rechecks overlap and recomputes its rectangles.
            range.shiftBy(start, lengthAfter - lengthBefore);

            // A range whose text was fully deleted has length 0 and is dropped.
            if (range.getLength() == 0) {
                range.remove();
            }
        }

        if (lengthCounter != null) {
            // Shows the length as "count/2048", grey below the limit and red at or above it.
            lengthCounter.setText(text.length() + "/2048");
            if (isUnderLengthLimit()) {
                lengthCounter.setTextColor(0xFF888888);
            } else {
                lengthCounter.setTextColor(Color.RED);
            }
        }
    }

    public boolean isUnderLengthLimit() {
        // Strictly less, so exactly 2048 characters counts as over the limit.
        return getText().length() < 2048;
    }

    /**
     * True when either end falls inside a block, end offsets included, or a block lies strictly
     * between them.
     */
    public boolean hasFormatInside(int start, int end) {
        if (formatRangeAt(start) != null || formatRangeAt(end) != null) {
            return true;
        }

        for (FormatRange range : formatRanges) {
            if (range.getStart() > start && range.getEnd() < end) {
                return true;
            }
        }

        return false;
    }

    public void setLanguage(String x) {
        language = x;
    }

    public void setOnSelectionChangedListener(SelectionListener x) {
        selectionListener = x;
    }

    public void setTextLengthCounter(TextView counter) {
        lengthCounter = counter;
    }

    /**
     * Theme 1 sets a white background and leaves the text colour unchanged; any other value sets
     * the dark background with white text.
     */
    public void setTheme(int theme) {
        if (theme == 1) {
            setBackgroundResource(R.color.white);
        } else {
            setBackgroundResource(R.color.playground_color_dark);
            setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Same test as hasFormatInside, restricted to code blocks (kind 6).
     */
    public boolean hasCodeFormatInRange(int start, int end) {
        if ((formatRangeAt(start) != null && formatRangeAt(start).getKind() == 6)
            || (formatRangeAt(end) != null && formatRangeAt(end).getKind() == 6)) {
            return true;
        }

        for (FormatRange range : formatRanges) {
            if (range.getStart() > start && range.getEnd() < end && range.getKind() == 6) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when a single range of that kind covers the whole span; with the cursor at 2 in
     * "hello world" the span checked is 0..5. At the end of the text the cursor position is used
     * as is.
     */
    public boolean hasStyleAtSelection(int style) {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        // Without a selection, check the word around the cursor
        if (start == end && editable.length() > start) {
            while(start > 0 && editable.charAt(start - 1) > ' ') start--;
            while(end < editable.length() && editable.charAt(end) > ' ') end++;
        }

        for (StyleSpanRange range : styleRanges) {
            if (range.getStart() <= start && range.getEnd() >= end && range.getStyleKind() == style) {
                return true;
            }
        }

        return false;
    }

    /**
     * No word expansion here: a single heading of that level must cover the selection.
     */
    public boolean hasSizeAtSelection(int size) {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        for (SizeSpanRange range : sizeRanges) {
            if (range.getStart() <= start && range.getEnd() >= end && range.getSizeLevel() == size) {
                return true;
            }
        }

        return false;
    }

    public boolean isCodeAt(int x) {
        FormatRange range = formatRangeAt(x);

        // Kind 6 is code.
        return range != null && range.getKind() == 6;
    }

    public boolean isNoteAt(int x) {
        FormatRange range = formatRangeAt(x);

        // Kind 7 is note.
        return range != null && range.getKind() == 7;
    }

    public boolean hasSizeInSelection() {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        if (start < end) {
            // The end is reduced by one because sizeRangesIn includes its end offset, so a heading
            // starting right after the selection is not counted; with only a cursor, just that
            // offset is checked.
            return sizeRangesIn(getSelectionStart(), getSelectionEnd() - 1).size() != 0;
        } else {
            return sizeRangesIn(getSelectionStart(), getSelectionEnd()).size() != 0;
        }
    }

    /**
     * Wraps one span attached to editable at construction; start and end are read back from
     * editable on each call, so they follow edits and become -1 once the span is detached.
     */
    private abstract class SpanRange {
        protected Object span;

        SpanRange(int start, int end, Object span, int flag) {
            this.span = span;
            editable.setSpan(span, start, end, flag);
        }

        protected boolean isInside(int offset) {
            // Half-open: the end offset itself is outside.
            return offset >= getStart() && offset < getEnd();
        }

        protected int getEnd() {
            return editable.getSpanEnd(span);
        }

        protected int getStart() {
            return editable.getSpanStart(span);
        }

        protected int getLength() {
            return getEnd() - getStart();
        }

        protected void shiftBy(int offset, int amount) {
            // Nothing to do, because attached spans already move with the text; subclasses
            // override this to react after an edit.
            return;
        }

        protected abstract void remove();
    }

    private class StyleSpanRange extends SpanRange {
        StyleSpanRange(int start, int end, StyleSpan span) {
            // Inclusive at both ends, so text typed at either edge takes the style.
            super(start, end, span, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        @Override
        protected void remove() {
            StyleSpan[] spans = editable.getSpans(0, editable.length(), StyleSpan.class);

            for (StyleSpan s : spans) {
                // Matched by identity, so only this range's own span is detached.
                if (s == span) {
                    editable.removeSpan(s);
                }
            }

            styleRanges.remove(this);
        }

        protected int getStyleKind() {
            // Typeface.BOLD is 1; every other style counts as kind 2, italic.
            return ((StyleSpan) span).getStyle() == 1 ? 1 : 2;
        }
    }

    private class SizeSpanRange extends SpanRange {
        SizeSpanRange(int start, int end, AbsoluteSizeSpan span) {
            super(start, end, span, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        @Override
        protected void remove() {
            AbsoluteSizeSpan[] spans = editable.getSpans(0, editable.length(), AbsoluteSizeSpan.class);
            // Read before detaching, since getStart returns -1 afterwards.
            int start = getStart();

            for (AbsoluteSizeSpan s : spans) {
                if (s == span) {
                    editable.removeSpan(s);
                }
            }

            sizeRanges.remove(this);

            for (FormatRange r : formatRanges) {
                // Re-runs each block's shiftBy, which rechecks overlaps and recomputes its
                // rectangles.
                r.shiftBy(start, 0);
            }
        }

        protected int getSizeLevel() {
            int size = ((AbsoluteSizeSpan) span).getSize();

            // Inverse of sizeSpanFor: 28 gives 3, 24 gives 4 and any other size gives 5.
            return size == 28 ? 3 : (size == 24 ? 4 : 5);
        }
    }

    /**
     * A code or note block marked by a NORMAL StyleSpan, holding the paints and rectangles that
     * onDraw fills.
     */
    private class FormatRange extends SpanRange {
        private Paint backgroundPaint;
        private Paint borderPaint;
        private Rect background = new Rect();
        private Rect border = new Rect();

        FormatRange(int start, int end, StyleSpan span, Paint backgroundPaint, Paint borderPaint) {
            super(start, end, span, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            this.backgroundPaint = backgroundPaint;
            this.borderPaint = borderPaint;

            updateRects();
        }

        @Override
        protected boolean isInside(int offset) {
            // Includes the end offset, which the neighbour lookup in insertFormatBlock relies on
            // to find a block ending just before a new one.
            return offset >= getStart() && offset <= getEnd();
        }

        @Override
        protected void remove() {
            StyleSpan[] spans = editable.getSpans(0, editable.length(), StyleSpan.class);

            for (StyleSpan s : spans) {
                if (s == span) {
                    editable.removeSpan(s);
                }
            }

            formatRanges.remove(this);
        }

        @Override
        protected void shiftBy(int offset, int amount) {
            super.shiftBy(offset, amount);

            // Overlapping blocks are not allowed
            for (FormatRange range : formatRanges) {
                // If either end of this block falls inside another block, this block is removed
                // and its rectangles are left as they were.
                if (range != this && (range.isInside(getStart()) || range.isInside(getEnd()))) {
                    remove();
                    return;
                }
            }

            updateRects();
        }

        protected int getKind() {
            // The kind comes from the background colour: the code colour means 6, anything else 7.
            return backgroundPaint.getColor() == codeColor ? 6 : 7;
        }

        /**
         * The background runs from x 0 to 5000 px and from the top of the start line to the bottom
         * of the end line, both moved down 10 px; the border has the same height and is
         * leftBorderWidth wide.
         */
        protected void updateRects() {
            Point topLeft = getOffsetPoint(getStart(), false);
            Point bottomRight = getOffsetPoint(getEnd(), true);

            background.set(0, topLeft.y + 10, 5000, bottomRight.y + 10);
            border.set(0, topLeft.y + 10, leftBorderWidth, bottomRight.y + 10);
        }
    }

    /**
     * Callback run after every selection change.
     */
    public interface SelectionListener {
        void onChanged();
    }
}
