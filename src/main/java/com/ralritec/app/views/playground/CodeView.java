package com.ralritec.app.views.playground;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ralritec.app.features.content.StyledToken;
import com.ralritec.app.features.content.SyntaxHighlighter;
import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Custom view component for editing source code.
 * It provides:
 * (1) Source code highlighting
 * (2) Line numbers and bracket matching
 * (3) A light and a dark theme
 */
public class CodeView extends FlingScrollView {
    private boolean creatingInputConnection;

    private boolean googleKeyboard;

    private boolean samsungKeyboard;
    private Handler handler;

    public interface OnCodeScrollChangeListener {
        void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnCodeScrollChangeListener scrollListener;

    public interface OnSelectionChangeListener {
        void onSelectionChange(int selStart, int selEnd);
    }

    private OnSelectionChangeListener selectionListener;
    private boolean touchActive;
    private String codeLanguage;
    private StaticLayout highlightLayout;
    private String highlightedSource;
    private SpannableString highlightedText;

    private boolean viewportPending;

    private int digitCount = 1; //log10 of the line count, used to detect gutter width changes

    private float velocityY; //Scrolling Velocity (Y)

    private int scrollBottom; //Bottom of the last line in the pre-rendered range
    private int scrollTop; //Top of the first line in the pre-rendered range
    private int scrollRangeEnd; //End text offset of the pre-rendered range
    private int scrollRangeStart; //Start text offset of the pre-rendered range
    private int averageHighlightTime = 100;
    private int scrollHighlightBottom; //Bottom edge of the drawn pre-rendered layout
    private int scrollHighlightTop; //Top edge of the drawn pre-rendered layout
    private String pendingText;
    private boolean spanRemovalPending;
    private boolean spanApplyPending;
    private boolean workerRunning;
    private int highlightRangeEnd;

    private List<Object> bracketSpans; //Spans currently applied to the text for bracket matching
    private List<StyledToken> spanRanges;

    private final Object lock = new Object();

    private boolean hasText;

    private void highlightBrackets() {
        int cursorIndex = getSelectionStart(); //Cursor index used for bracket matching
        if (cursorIndex != -1 && cursorIndex == getSelectionEnd() && cursorIndex < length()) {
            CharSequence currentText = getText();
            char codeBracket = currentText.charAt(cursorIndex);

            char closeBracket = '\u0000';
            if (cursorIndex > 0) {
                closeBracket = currentText.charAt(cursorIndex - 1);
            }

            List<StyledToken> newBracketHighlights = new ArrayList();
            boolean searchForward = true;
            if (openBrackets.indexOf(closeBracket) == -1 || openBrackets.indexOf(closeBracket) != closeBrackets.indexOf(codeBracket)) {
                if (closeBrackets.contains(closeBracket)) {
                    newBracketHighlights.addAll(findMatchingBrackets(currentText, cursorIndex - 1, closeBracket, -1));
                    searchForward = false;
                }
                if (openBrackets.contains(codeBracket)) {
                    newBracketHighlights.addAll(findMatchingBrackets(currentText, cursorIndex, codeBracket, 1));
                    searchForward = false;
                }
                // Neither adjacent bracket faces the cursor, so try the other direction
                if (searchForward) {
                    if (openBrackets.contains(closeBracket)) {
                        newBracketHighlights.addAll(findMatchingBrackets(currentText, cursorIndex - 1, closeBracket, 1));
                    } else if (closeBrackets.contains(codeBracket)) {
                        newBracketHighlights.addAll(findMatchingBrackets(currentText, cursorIndex, codeBracket, -1));
                    }
                }
            }

            Collections.sort(newBracketHighlights, (a, b) -> {
                int aStart = a.getStart();
                int bStart = b.getStart();
                return aStart < bStart ? -1 : (aStart == bStart ? 0 : 1);
            });
            final StyledToken[] arrayBracketHighlights = newBracketHighlights.toArray(new StyledToken[newBracketHighlights.size()]);
            handler.post(() -> setBracketHighlighting(arrayBracketHighlights));
        }
    }

    private void updateLineNumbers() {
        Layout currentLayout = getLayout();
        if (currentLayout == null) {
            return;
        }
        int textStart = currentLayout.getLineStart(clampLine(currentLayout, firstVisibleLine));
        int textEnd = currentLayout.getLineEnd(clampLine(currentLayout, lastVisibleLine));
        String currentText = getText().toString();
        int lineNumber = countNewlines(currentText.subSequence(0, textStart)) + 1;
        String currentSlice = currentText.substring(textStart, textEnd);
        lineNumberLabels = new String[(lastVisibleLine - firstVisibleLine) + 1];
        int lineNumberWidth = (int) Math.log10((double) getLineCount());
        lineNumberLabels[0] = StringUtils.blankString(lineNumberWidth - ((int) Math.log10((double) lineNumber))) + lineNumber;
        int firstLine = firstVisibleLine;
        if (firstLine > 0) {
            int previousLineStart = currentLayout.getLineStart(clampLine(currentLayout, firstLine - 1));
            int firstLineEnd = currentLayout.getLineEnd(clampLine(currentLayout, firstVisibleLine));
            if (firstLineEnd > previousLineStart + 2) {
                firstLineEnd -= 2;
                // The first visible line continues a wrapped line, so it gets no number
                if (!currentText.substring(previousLineStart, firstLineEnd).contains("\n")) {
                    lineNumberLabels[0] = null;
                }
            }
        }
        int lineNumberOffset = -1;
        int labelIndex = 1;
        while (true) {
            lineNumberOffset = currentSlice.indexOf('\n', lineNumberOffset + 1);
            if (lineNumberOffset == -1) {
                break;
            }
            int targetIndex = currentLayout.getLineForOffset(textStart + lineNumberOffset + 1) - firstVisibleLine;
            for (; labelIndex != targetIndex; labelIndex++) {
                if (labelIndex >= lineNumberLabels.length) {
                    lineNumbersValid = true;
                    return;
                }
                lineNumberLabels[labelIndex] = null;
            }
            if (labelIndex >= lineNumberLabels.length) {
                lineNumbersValid = true;
                return;
            }
            lineNumber++;
            lineNumberLabels[labelIndex] = StringUtils.blankString(lineNumberWidth - ((int) Math.log10((double) lineNumber))) + lineNumber;
            labelIndex++;
        }
        lineNumbersValid = true;
    }

    private void updateScrollHighlightRange() {
        velocityY = getVelocityY();
        Layout layout = getLayout();

        if (layout != null) {
            int scrollDistance = (int) ((((float) averageHighlightTime) * velocityY) / 1000.0f) * 2;
            int viewHeight = getHeight();
            int firstLine = firstVisibleLine;
            int lastLine = lastVisibleLine;
            int visibleLines = lastLine - firstLine;
            int lineShift = (int) (scrollDistance / (viewHeight * 1.0f / visibleLines));
            int halfLines = visibleLines / 2;
            int rangeStartLine = firstLine - halfLines;
            int rangeEndLine = lastLine + halfLines;
            if (scrollDistance > 0) {
                rangeEndLine += lineShift;
            } else {
                rangeStartLine += lineShift;
            }

            int lineCount = layout.getLineCount() - 1;
            int startLine = Math.min(lineCount, Math.max(0, rangeStartLine));
            int endLine = Math.min(lineCount, Math.max(0, rangeEndLine));

            scrollRangeStart = layout.getLineStart(clampLine(layout, startLine));
            scrollRangeEnd = layout.getLineEnd(clampLine(layout, endLine));

            if (scrollRangeEnd < highlightedSource.length()) {

                int highlightedTextLastIdx = highlightedSource.substring(scrollRangeStart, scrollRangeEnd).indexOf('\n');
                if (highlightedTextLastIdx != -1) {
                    int lineNumber = layout.getLineForOffset(scrollRangeStart + highlightedTextLastIdx);
                    if (lineNumber < firstVisibleLine - 2) {
                        scrollRangeStart = layout.getLineStart(clampLine(layout, lineNumber));
                        startLine = lineNumber;
                    }
                }
            }
            scrollTop = layout.getLineTop(clampLine(layout, startLine));
            scrollBottom = layout.getLineBottom(clampLine(layout, endLine));
            Log.i("CODEVIEW", "calculateScrollHighlightRange S: " + startLine + ", E: " + endLine + ", LS: " + lineShift + ", SX: " + scrollTop + ", EX: " + scrollBottom);
            return;
        }

        scrollRangeStart = (-1);
        scrollRangeEnd = (-1);
    }

    private void refreshPendingSpans() {
        if (spanRangeStart < spanRangeEnd) {
            spanRemovalPending = true;
            if (!spanTaskScheduled) {
                applyPendingSpans();
            }
        }
    }

    private void applyPendingSpans() {
        spanTaskScheduled = true;
        boolean isNotScrolling = !isScrollingInProgress();
        int numSpansToRender = 0;
        boolean stopProcess = false;

        if (spanRemovalPending) {
            spansEnabled = false;
            if (spanRangeEnd > spanRangeStart) {
                ForegroundColorSpan[] existingSpans = getText().getSpans(spanRangeStart, spanRangeEnd, ForegroundColorSpan.class);
                for (ForegroundColorSpan existingSpan : existingSpans) {
                    getText().removeSpan(existingSpan);
                    if (!isNotScrolling) {
                        numSpansToRender++;
                        if (numSpansToRender > 100) {
                            stopProcess = true;
                            break;
                        }
                    }
                }
            }
            if (!stopProcess) {
                spanRemovalPending = false;
                spanRangeStart = 0;
                spanRangeEnd = 0;
            }
        }

        if (!stopProcess && spanApplyPending) {
            Layout layout = getLayout();
            if (spanRanges == null) {
                stopProcess = true;
            } else if (layout != null) {
                spanRangeStart = layout.getLineStart(clampLine(layout, firstVisibleLine));
                spanRangeEnd = layout.getLineEnd(clampLine(layout, lastVisibleLine));
                for (StyledToken range : spanRanges) {
                    int rangeStart = range.getStart();
                    int rangeEnd = range.getEnd();
                    if (rangeEnd > spanRangeStart && rangeStart < spanRangeEnd) {
                        if (rangeEnd <= getText().length()) {
                            getText().setSpan(range.getPayload(), rangeStart, rangeEnd, 34);
                            if (isNotScrolling) {
                                continue;
                            } else {
                                numSpansToRender++;
                                if (numSpansToRender > 100) {
                                    stopProcess = true;
                                    break;
                                }
                            }
                        } else {
                            continue;
                        }
                    }
                }
            }
            if (!stopProcess) {
                spanApplyPending = false;
                spansEnabled = true;
                reapplyBrackets();
            }
        }

        // While scrolling, span work is split into batches to keep frames responsive
        if (stopProcess) {
            handler.postDelayed(applySpansTask, 20);
        } else {
            spanTaskScheduled = false;
        }
    }

    private Runnable applySpansTask = () -> applyPendingSpans();
    private int firstVisibleLine = -1;
    private StyledToken[] bracketHighlights = null;

    private List<StyledToken> findMatchingBrackets(CharSequence text, int index, char s, int step) {
        char e;
        if (step > 0) {
            e = closeBrackets.get(openBrackets.indexOf(s));
        } else {
            e = openBrackets.get(closeBrackets.indexOf(s));
        }
        int i = index + step;
        int count = 1;
        while (true) {
            if (i < 0 || i >= text.length()) {
                i = -1;
                break;
            }
            char c = text.charAt(i);
            if (c == s) {
                count++;
            }
            if (c == e) {
                count--;
            }
            if (c == e && count == 0) {
                break;
            }
            i += step;
        }

        List<StyledToken> res = new ArrayList<>();

        if (i == -1) {
            res.add(new StyledToken("bracket", index, index + 1, Color.RED));
        } else {
            res.add(new StyledToken("bracket", index, index + 1, bracketColor));
            res.add(new StyledToken("bracket", i, i + 1, bracketColor));
        }
        return res;
    }

    private final List<Character> openBrackets = Arrays.asList('{', '[', '(');
    private final List<Character> closeBrackets = Arrays.asList('}', ']', ')');

    private int countNewlines(CharSequence str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    private int clampLine(Layout layout, int line) {
        if (line < 0) {
            return 0;
        }
        return Math.min(line, layout.getLineCount() - 1);
    }

    private boolean lineNumbersValid;
    private int lastVisibleLine;

    private Runnable textSnapshotTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                pendingText = getText().toString();
                if (TextUtils.isEmpty(pendingText)) {
                    return;
                }
                startHighlightWorker();
            }
        }
    };

    private void scheduleTextSnapshot() {
        if (handler == null) {
            return;
        }
        this.handler.removeCallbacks(this.textSnapshotTask);
        if (getText().length() > 0) {
            this.handler.postDelayed(this.textSnapshotTask, 350);
        }
    }

    private void onViewportChanged() {
        startHighlightWorker();
        if (!viewportPending) {
            viewportPending = true;
            if (isScrollingInProgress()) {
                refreshPendingSpans();
            } else {
                markSpansStale();
            }
        }
    }

    private void markSpansStale() {
        if (spanRangeStart < spanRangeEnd) {
            spanRemovalPending = true;
        }
        scheduleSpanUpdate();
    }

    private void scheduleSpanUpdate() {
        spanApplyPending = true;
        if (!spanTaskScheduled) {
            applyPendingSpans();
        }
    }

    private void resetHighlighting() {
        highlightedSource = "";
        highlightRangeStart = 0;
        highlightRangeEnd = 0;
        startHighlightWorker();
    }

    private void startHighlightWorker() {
        synchronized (lock) {
            if (!workerRunning) {
                new Thread(() -> runHighlightWorker()).start();
            }
        }
    }

    private boolean spansEnabled = true;

    private int highlightRangeStart;

    private int bracketColor = 0xFFFFFF00;

    private int theme = 2;

    private void initScroller(Context context) {

        handler = new Handler();

        setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(9999999)
        });

        gutterPadding = (int) (4 * context.getResources().getDisplayMetrics().density + 0.5);
        lineNumberPaint = new Paint();
        lineNumberPaint.setTypeface(Typeface.MONOSPACE);
        lineNumberPaint.setAntiAlias(true);
        TypedValue.applyDimension(2, 12.0f, getResources().getDisplayMetrics());
        setTextSize(2, 12);
        setGravity(8388659);
        setTypeface(Typeface.MONOSPACE);
        setScrollBarStyle(33554432);
        setScrollContainer(true);
        setIncludeFontPadding(false);
        applyTheme();
        startHighlightWorker();

        String dfKeyboard = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (dfKeyboard == null) {
            dfKeyboard = "";
        }

        samsungKeyboard = dfKeyboard.toLowerCase(Locale.ROOT).contains("samsung");
        googleKeyboard = dfKeyboard.toLowerCase(Locale.ROOT).contains("google");
        if (!samsungKeyboard) {
            googleKeyboard = true;
        }
    }

    private void runHighlightWorker() {
        synchronized (this.lock) {
            if (this.workerRunning) {
                return;
            }
            this.workerRunning = true;
        }
        final Handler handler = new Handler(getContext().getMainLooper());
        boolean updated = true;
        while (updated) {
            if (this.highlighter == null) {
                this.highlighter = new SyntaxHighlighter();
                this.highlighter.setTheme(this.theme);
            }
            String text;
            synchronized (this.lock) {
                if (this.pendingText != null && !this.pendingText.equals(this.highlightedSource)) {
                    this.highlightLayout = null;
                    this.highlightRangeStart = 0;
                    this.highlightRangeEnd = 0;
                }
                text = this.pendingText;
            }
            updated = false;
            if (text != null) {
                if (!text.equals(this.highlightedSource)) {
                    this.spanRanges = this.highlighter.highlight(this.codeLanguage, text);
                    SpannableString highlighted = new SpannableString(text);
                    for (StyledToken token : this.spanRanges) {
                        if (token.getPayload() == null) {
                            token.setPayload(new ForegroundColorSpan(token.getColor()));
                        }
                        highlighted.setSpan(token.getPayload(), token.getStart(), token.getEnd(), 34);
                    }

                    this.highlightedText = highlighted;
                    this.highlightedSource = text;
                    handler.post(() -> markSpansStale());
                }
                // Bracket matching reads the live text and selection, so it runs on the main thread.
                handler.post(() -> highlightBrackets());

                long startTime = System.currentTimeMillis();
                try {
                    updateScrollHighlightRange();
                } catch (IndexOutOfBoundsException e) {
                    updated = true;
                    continue;
                }
                int previousStart = this.highlightRangeStart;
                int previousEnd = this.highlightRangeEnd;
                int rangeStart = Math.max(0, Math.min(length(), this.scrollRangeStart));
                this.highlightRangeStart = rangeStart;
                int rangeEnd = Math.max(0, Math.min(length(), this.scrollRangeEnd));
                this.highlightRangeEnd = rangeEnd;
                if ((previousStart != rangeStart || previousEnd != rangeEnd) && rangeStart < rangeEnd && rangeEnd <= this.highlightedText.length()) {
                    SpannableStringBuilder rich = new SpannableStringBuilder(this.highlightedText, rangeStart, rangeEnd);
                    int selStart = getSelectionStart();
                    int selEnd = getSelectionEnd();
                    if (selEnd > selStart && selEnd > rangeStart && selStart < rangeEnd) {
                        if (selEnd > rangeEnd) {
                            selEnd = rangeEnd;
                        }
                        if (selStart < rangeStart) {
                            selStart = rangeStart;
                        }
                        rich.setSpan(new BackgroundColorSpan(getHighlightColor()), selStart - rangeStart, selEnd - rangeStart, 0);
                    }
                    StyledToken[] brackets = this.bracketHighlights;
                    if (brackets != null) {
                        applySpans(brackets, rich, rangeStart);
                    }
                    int availableWidth = (getWidth() - getCompoundPaddingLeft()) - getCompoundPaddingRight();
                    if (availableWidth <= 0) {
                        this.highlightLayout = null;
                        this.highlightRangeStart = 0;
                        this.highlightRangeEnd = 0;
                        break;
                    }
                    this.highlightLayout = new StaticLayout(rich, getPaint(), availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    this.scrollHighlightTop = this.scrollTop;
                    this.scrollHighlightBottom = this.scrollBottom;
                    long endTime = System.currentTimeMillis();
                    this.averageHighlightTime = Math.max(1, (int) (((endTime - startTime) + (((long) this.averageHighlightTime) * 9)) / 10));
                    postInvalidate();
                    updated = this.velocityY != 0.0f;
                }
            }
            if (!updated) {
                synchronized (this.lock) {
                    if (this.pendingText != null && !this.pendingText.equals(text)) {
                        updated = true;
                    }
                }
            }
        }
        synchronized (this.lock) {
            this.workerRunning = false;
        }
    }

    private void setBracketHighlighting(StyledToken... highlighting) {
        this.bracketHighlights = highlighting;
        List<Object> previousSpans = this.bracketSpans;
        if (previousSpans != null) {
            for (Object span : previousSpans) {
                getText().removeSpan(span);
            }
        }
        this.bracketSpans = applySpans(highlighting, getText(), 0);
    }

    private List<Object> applySpans(StyledToken[] matchingSpans, Spannable spannableText, int offset) {
        List<Object> spans = new ArrayList<>();
        for (StyledToken highlighting : matchingSpans) {
            if (highlighting.getStart() >= offset && highlighting.getEnd() < spannableText.length() + offset) {
                BackgroundColorSpan backgroundColor = new BackgroundColorSpan(0x55999999);
                spannableText.setSpan(backgroundColor, highlighting.getStart() - offset, highlighting.getEnd() - offset, 33);
                spans.add(backgroundColor);
                ForegroundColorSpan foregroundColor = new ForegroundColorSpan(highlighting.getColor());
                spannableText.setSpan(foregroundColor, highlighting.getStart() - offset, highlighting.getEnd() - offset, 33);
                spans.add(foregroundColor);
            }
        }
        return spans;
    }

    private int gutterWidth;

    private void updateGutterWidth() {

        if (lineNumberPaint == null) {
            return;
        }

        gutterWidth = (int) (Math.ceil(Math.log10(getLineCount() + 1)) * lineNumberPaint.getTextSize() * 0.75) + (3 * gutterPadding);
    }

    private void reapplyBrackets() {
        StyledToken[] styled = this.bracketHighlights;
        if (styled != null) {
            setBracketHighlighting(styled);
        }

    }

    private SyntaxHighlighter highlighter;

    private int gutterPadding;

    private Paint lineNumberPaint;
    private boolean spanTaskScheduled;
    private Rect clipBounds;

    private void updatePadding() {
        updateGutterWidth();
        if (Math.abs(getPaddingLeft() - this.gutterWidth) > 4 || getPaddingRight() != this.gutterPadding) {
            setPadding(gutterWidth, paddingTopValue, gutterPadding, paddingBottomValue);
        }
    }

    private int paddingTopValue;
    private int paddingBottomValue;

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clipBounds = new Rect();
        initScroller(context);
    }

    private String[] lineNumberLabels;

    private Rect textBounds = new Rect();

    private int spanRangeEnd;

    private void applyTheme() {
        if (theme == 1) {
            lineNumberPaint.setColor(0xA7000000);
            setBackgroundColor(Color.WHITE);
            setTextColor(0xA7000000);
            bracketColor = Color.BLUE;
        } else {
            lineNumberPaint.setColor(0xA7FFFFFF);
            setBackgroundColor(0xFF222222);
            setTextColor(0xA7FFFFFF);
            bracketColor = Color.YELLOW;
        }
    }

    public void setCode(String sourceCode, String lang) {
        codeLanguage = lang;
        setText(sourceCode);
    }

    public String getCodeLanguage() {
        return codeLanguage;
    }

    @Override
    public int getInputType() {
        int defTypingSystem = super.getInputType();

        // Adjusts the text variation bits depending on the detected keyboard
        if (!creatingInputConnection) {
            if (googleKeyboard && touchActive) {
                defTypingSystem |= 0xb0;
            }
        }

        if (samsungKeyboard) {
            defTypingSystem &= ~0x40;
        }

        return defTypingSystem;
    }


    private int spanRangeStart;

    public int getTheme() {
        return theme;
    }

    @Override
    protected void onScrollEnd() {
        super.onScrollEnd();
        viewportPending = false;
        scheduleSpanUpdate();
    }

    @Override
    protected void onFlingVelocity(int scrollState, float velocity) {
        super.onFlingVelocity(scrollState, velocity);
        this.velocityY = velocity;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        this.creatingInputConnection = true;
        CodeInputConnection connection = new CodeInputConnection(super.onCreateInputConnection(editorInfo));
        this.creatingInputConnection = false;
        return connection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean drew = true;
        boolean clippedForeground = false;
        int top = this.scrollHighlightTop;
        int bottom = this.scrollHighlightBottom;
        StaticLayout preparedLayout = this.highlightLayout;
        if (preparedLayout == null || !this.hasText || (!isScrollingInProgress() && this.spansEnabled)) {
            drew = false;
        } else {
            long startTime = System.currentTimeMillis();
            canvas.translate((float) getCompoundPaddingLeft(), (float) (getCompoundPaddingTop() + top));
            preparedLayout.draw(canvas);
            canvas.translate((float) (-getCompoundPaddingLeft()), (float) ((-getCompoundPaddingTop()) - top));
            Log.i("CodeView", "draw: " + ((int) (System.currentTimeMillis() - startTime)));
        }
        Layout layout = getLayout();
        if (layout != null) {
            int firstVisible = layout.getLineForVertical(Math.max(0, getScrollY() - getPaddingTop()));
            int lastVisible = layout.getLineForVertical(Math.max(0, (getScrollY() - getPaddingTop()) + getHeight()));
            if (firstVisible != this.firstVisibleLine || lastVisible != this.lastVisibleLine || !this.lineNumbersValid) {
                this.firstVisibleLine = firstVisible;
                this.lastVisibleLine = lastVisible;
                updateLineNumbers();
                onViewportChanged();
            }
            if (this.lineNumberLabels != null) {
                getDrawingRect(this.textBounds);
                for (int index = 0; index < this.lineNumberLabels.length; index++) {
                    if (this.firstVisibleLine + index > this.lastVisibleLine) {
                        break;
                    }
                    int baseline = layout.getLineBaseline(clampLine(layout, this.firstVisibleLine + index));
                    if (this.lineNumberLabels[index] != null) {
                        canvas.drawText(this.lineNumberLabels[index], (float) this.gutterPadding, (float) (baseline + getPaddingTop()), this.lineNumberPaint);
                    }
                }
            }
        }
        canvas.drawLine((float) (this.gutterWidth - this.gutterPadding), (float) this.textBounds.top, (float) (this.gutterWidth - this.gutterPadding), (float) this.textBounds.bottom, this.lineNumberPaint);
        // Outside the pre-rendered range the regular text still has to be drawn
        if (drew) {
            canvas.getClipBounds(this.clipBounds);
            if (this.clipBounds.top < top) {
                clippedForeground = true;
                this.clipBounds.bottom = top;
            } else if (this.clipBounds.bottom > bottom) {
                clippedForeground = true;
                this.clipBounds.top = bottom;
            }
        }
        if (!drew || clippedForeground) {
            if (clippedForeground) {
                canvas.save();
                canvas.clipRect(this.clipBounds);
                super.onDraw(canvas);
                canvas.restore();
            } else {
                super.onDraw(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updatePadding();
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        onViewportChanged();
        if (this.scrollListener != null) {
            this.scrollListener.onScrollChange(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (this.length() > 0) {
            this.highlightRangeEnd += 1;
            startHighlightWorker();

        }

        if (selectionListener != null) {
            selectionListener.onSelectionChange(selStart, selEnd);
        }

    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (!this.spanTaskScheduled) {
            this.spanRemovalPending = true;
            this.spanApplyPending = true;
            this.handler.postDelayed(this.applySpansTask, 30);
        }
    }

    @Override
    protected void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(charSequence, start, lengthBefore, lengthAfter);
        scheduleTextSnapshot();
        this.lineNumbersValid = false;
        int newDigitCount = (int) Math.log10((double) getLineCount());
        if (this.digitCount != newDigitCount) {
            this.digitCount = newDigitCount;
            updatePadding();
        }
        boolean valid = false;
        if (length() > 0) {
            valid = true;
        }
        this.hasText = valid;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.touchActive = true;
        }

        boolean downEvent = super.onTouchEvent(event);
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            this.touchActive = false;
        }
        return downEvent;
    }

    @Override
    public boolean performLongClick() {
        this.touchActive = true;
        boolean clicked = super.performLongClick();
        this.touchActive = false;
        return clicked;
    }

    public void setLanguage(String language) {
        this.codeLanguage = language;
        resetHighlighting();
    }

    public void setOnScrollChangeListener(OnCodeScrollChangeListener onScrollChangeListener) {
        this.scrollListener = onScrollChangeListener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangeListener onSelectionChangeListener) {
        this.selectionListener = onSelectionChangeListener;
    }

    public void setPaddingBottom(int bottom) {
        this.paddingBottomValue = bottom;
        setPadding(this.gutterWidth, this.paddingTopValue, this.gutterPadding, bottom);
    }

    public void setPaddingTop(int top) {
        this.paddingTopValue = top;
        setPadding(this.gutterWidth, top, this.gutterPadding, this.paddingBottomValue);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (this.lineNumberPaint != null) {
            this.lineNumberPaint.setTextSize(getTextSize() * 0.85f);
        }
        updatePadding();
    }

    public void setTheme(int theme) {
        this.theme = theme;
        if (this.highlighter != null) {
            this.highlighter.setTheme(theme);
        }
        applyTheme();
        resetHighlighting();
    }
}
