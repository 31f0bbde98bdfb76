// Stand-in for Nachos' NachoTextView: a text field whose typed tokens turn into chips when a terminator character is typed
// or on request. Chips stay in the text as their token text covered by a chip span (see SpanChipTokenizer), so
// suggestions, the cursor and the keyboard work as in any MultiAutoCompleteTextView. Only the members this app calls.
package com.hootsuite.nachos;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.chip.ChipSpan;
import com.hootsuite.nachos.chip.ChipSpanChipCreator;
import com.hootsuite.nachos.tokenizer.ChipTokenizer;
import com.hootsuite.nachos.tokenizer.SpanChipTokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NachoTextView extends AppCompatMultiAutoCompleteTextView implements TextWatcher {

    /** Terminator behavior that chipifies every unterminated token; the only one this stand-in supports. */
    private static final int BEHAVIOR_CHIPIFY_ALL = 0;
    private static final int PASTE_BEHAVIOR_USE_DEFAULT = -1;
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};

    public interface OnChipClickListener {
        void onChipClick(Chip chip, MotionEvent event);
    }

    private ChipTokenizer mChipTokenizer;
    private final Set<Character> mChipTerminators = new HashSet<>();
    private final Set<Character> mIllegalCharacters = new HashSet<>();
    private OnChipClickListener mOnChipClickListener;
    private boolean mIsEditing;
    private boolean mHandlingChange;
    private final List<Chip> mChipsToRemove = new ArrayList<>();
    private int mInsertStart;
    private int mInsertCount;
    private Chip mPressedChip;

    public NachoTextView(Context context) {
        super(context);
        init();
    }

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NachoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(this);
        setChipTokenizer(new SpanChipTokenizer<>(getContext(), new ChipSpanChipCreator(), ChipSpan.class));
        // Suggestions replace the current token with a chip.
        setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                return mChipTokenizer.findTokenStart(text, cursor);
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                return mChipTokenizer.findTokenEnd(text, cursor);
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                return mChipTokenizer.terminateToken(text, null);
            }
        });
    }

    private ChipConfiguration buildConfiguration() {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        return new ChipConfiguration(-1, null, -1, -1, -1, -1, available > 0 ? available : -1);
    }

    public void setChipTokenizer(ChipTokenizer chipTokenizer) {
        mChipTokenizer = chipTokenizer;
        mChipTokenizer.applyConfiguration(getText(), buildConfiguration());
    }

    public ChipTokenizer getChipTokenizer() {
        return mChipTokenizer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mChipTokenizer != null && w != oldw) {
            mChipTokenizer.applyConfiguration(getText(), buildConfiguration());
        }
    }

    /** Typing the character removes it and chipifies all tokens; behavior must be 0 (chipify all). */
    public void addChipTerminator(char character, int behavior) {
        if (behavior != BEHAVIOR_CHIPIFY_ALL) {
            throw new IllegalArgumentException("Only the chipify-all terminator behavior is supported");
        }
        mChipTerminators.add(character);
    }

    /** Pasted terminators act like typed ones; behavior must be -1 (use default) or 0 (chipify all). */
    public void setPasteBehavior(int pasteBehavior) {
        if (pasteBehavior != PASTE_BEHAVIOR_USE_DEFAULT && pasteBehavior != BEHAVIOR_CHIPIFY_ALL) {
            throw new IllegalArgumentException("Only the chipify-all paste behavior is supported");
        }
    }

    /** These characters are dropped from anything typed or pasted. */
    public void setIllegalCharacters(char... illegalCharacters) {
        mIllegalCharacters.clear();
        for (char c : illegalCharacters) {
            mIllegalCharacters.add(c);
        }
    }

    public void setOnChipClickListener(OnChipClickListener onChipClickListener) {
        mOnChipClickListener = onChipClickListener;
    }

    /** The chips, in text order. */
    public List<Chip> getAllChips() {
        Editable text = getText();
        return new ArrayList<>(Arrays.asList(mChipTokenizer.findAllChips(0, text.length(), text)));
    }

    /** The typed text that is not yet a chip, one value per token, in text order. */
    public List<String> getTokenValues() {
        Editable text = getText();
        List<String> values = new ArrayList<>();
        for (Pair<Integer, Integer> token : mChipTokenizer.findAllTokens(text)) {
            values.add(text.subSequence(token.first, token.second).toString().trim());
        }
        Collections.reverse(values);
        return values;
    }

    public List<String> getChipAndTokenValues() {
        List<String> values = new ArrayList<>();
        for (Chip chip : getAllChips()) {
            values.add(chip.getText().toString());
        }
        values.addAll(getTokenValues());
        return values;
    }

    public void chipifyAllUnterminatedTokens() {
        boolean wasEditing = mIsEditing;
        mIsEditing = true;
        mChipTokenizer.terminateAllTokens(getText());
        mIsEditing = wasEditing;
    }

    /**
     * The edits the field makes while it handles a change (terminators and illegal characters) reach the other text
     * watchers only as that change, whose afterTextChanged they get once the chips are made.
     */
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher == this ? watcher : new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!mHandlingChange) {
                    watcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!mHandlingChange) {
                    watcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mHandlingChange) {
                    watcher.afterTextChanged(s);
                }
            }
        });
    }

    /** Replaces the text with one chip per value, unseen by the other text watchers. */
    public void setText(List<String> chipValues) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (chipValues != null) {
            for (String value : chipValues) {
                builder.append(mChipTokenizer.terminateToken(value, null));
            }
        }
        mIsEditing = true;
        mHandlingChange = true;
        setText(builder);
        mHandlingChange = false;
        mIsEditing = false;
        setSelection(length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mIsEditing || count == 0 || !(s instanceof Editable)) {
            return;
        }
        // A chip that loses only part of its text is removed whole afterwards.
        Editable text = (Editable) s;
        for (Chip chip : mChipTokenizer.findAllChips(start, start + count, text)) {
            int chipStart = mChipTokenizer.findChipStart(chip, text);
            int chipEnd = mChipTokenizer.findChipEnd(chip, text);
            if (chipStart < start + count && chipEnd > start && (chipStart < start || chipEnd > start + count)) {
                mChipsToRemove.add(chip);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mIsEditing) {
            return;
        }
        mInsertStart = start;
        mInsertCount = count;
    }

    @Override
    public void afterTextChanged(Editable text) {
        if (mIsEditing) {
            return;
        }
        mIsEditing = true;
        for (Chip chip : mChipsToRemove) {
            if (mChipTokenizer.findChipStart(chip, text) >= 0) {
                mChipTokenizer.deleteChipAndPadding(chip, text);
            }
        }
        mChipsToRemove.clear();

        mHandlingChange = true;
        boolean chipify = false;
        int end = Math.min(mInsertStart + mInsertCount, text.length());
        // In typed order: each terminator closes the tokens before it, as if the text after it were typed later.
        for (int i = Math.max(mInsertStart, 0); i < end; i++) {
            char c = text.charAt(i);
            if (mIllegalCharacters.contains(c)) {
                text.delete(i, i + 1);
                i--;
                end--;
            } else if (mChipTerminators.contains(c)) {
                CharSequence rest = text.subSequence(i + 1, text.length());
                text.delete(i, text.length());
                mChipTokenizer.terminateAllTokens(text);
                end += text.length() - i - 1;
                i = text.length() - 1;
                text.append(rest);
                chipify = true;
            }
        }
        mInsertCount = 0;
        if (chipify) {
            mChipTokenizer.terminateAllTokens(text);
        }
        mHandlingChange = false;
        mIsEditing = false;
    }

    private Chip findChipAt(float x, float y) {
        if (getLayout() == null) {
            return null;
        }
        int offset = getOffsetForPosition(x, y);
        Editable text = getText();
        for (Chip chip : mChipTokenizer.findAllChips(0, text.length(), text)) {
            if (offset >= mChipTokenizer.findChipStart(chip, text) && offset < mChipTokenizer.findChipEnd(chip, text)) {
                return chip;
            }
        }
        return null;
    }

    /** A tap on a chip presses it and, on release over the same chip, tells the chip click listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedChip = findChipAt(event.getX(), event.getY());
                if (mPressedChip != null) {
                    mPressedChip.setState(PRESSED_STATE);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPressedChip != null) {
                    Chip chip = mPressedChip;
                    chip.setState(new int[0]);
                    mPressedChip = null;
                    invalidate();
                    if (chip == findChipAt(event.getX(), event.getY()) && mOnChipClickListener != null) {
                        mOnChipClickListener.onChipClick(chip, event);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mPressedChip != null) {
                    mPressedChip.setState(new int[0]);
                    mPressedChip = null;
                    invalidate();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
