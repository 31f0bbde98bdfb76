/*
 * Builds a row of a prefix label, a single-line monospace field and a postfix label for one
 * expected answer, and grades what is typed. setAnswer sets the labels and limits the field to the
 * answer's length, so typing up to that length makes isFilled true. The text watcher reports the
 * first user change to the input listener and every change that leaves the field filled to the
 * filled listener. finishEditing, reveal and the typing animation set suppressWatcher while they
 * change the text, so those changes count as neither. checkAnswer and reveal colour the field and
 * disable it.
 */
package com.ralritec.app.views.quizzes;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.Answer;
import com.ralritec.core.models.Quiz;

import java.util.Map;

/**
 * One blank to type an answer into: the answer's prefix, a field as wide as the answer and its
 * postfix. The field is filled once it holds as many characters as the answer.
 */
public class TypeInView extends LinearLayout {

    public interface OnFilledListener {
        void onFilled();
    }

    private final TextView prefixView;
    private final EditText editText;
    private final TextView postfixView;

    private QuizInputs.QuizInputListener inputListener;
    private OnFilledListener onFilledListener;
    private Quiz quiz;
    private Answer answer;
    private boolean animationEnabled = true;
    private boolean allowEmptyAnswer;
    /**
     * Set on the first unsuppressed text change and never cleared, so onInputStarted fires at most
     * once per view.
     */
    private boolean inputStarted;
    /**
     * True while this class changes the text itself; the watcher then ignores the change.
     */
    private boolean suppressWatcher;

    public TypeInView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.quiz_typein_inner_padding);
        setPadding(padding, 0, padding, 0);

        prefixView = new TextView(context);
        postfixView = new TextView(context);
        // Hidden until setAnswer gives them text.
        prefixView.setVisibility(GONE);
        postfixView.setVisibility(GONE);

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setGravity(Gravity.CENTER);
        editText.setTypeface(Typeface.MONOSPACE);
        // No suggestions or auto-correction: the answer has to be typed exactly.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Done ends input from the keyboard, and the flag keeps the keyboard from opening a
        // full-screen edit mode.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setTextColor(ColorUtils.resolveThemeColor(context, R.attr.textColorPrimaryColoredDark));

        addView(prefixView);
        addView(editText);
        addView(postfixView);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressWatcher) {
                    return;
                }
                if (!inputStarted && inputListener != null) {
                    inputStarted = true;
                    inputListener.onInputStarted();
                }
                // Fires on every change that leaves the field filled, so deleting and retyping the
                // last character reports it again.
                if (isFilled() && onFilledListener != null) {
                    onFilledListener.onFilled();
                }
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the Done action is consumed; returning false leaves other actions to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                finishEditing();
                if (inputListener != null) {
                    inputListener.onSubmit();
                    inputListener.onHideKeyboard();
                }
                return true;
            }
            return false;
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && inputListener != null) {
                inputListener.onShowKeyboard(editText);
            }
        });
        editText.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && inputListener != null) {
                inputListener.onInputTouched(v);
            }
            // Returning false lets the field still handle the touch, taking focus and placing the
            // cursor as usual.
            return false;
        });
        editText.setOnClickListener(v -> {
            if (inputListener != null) {
                inputListener.onOptionClick(v);
            }
        });
    }

    public void setInputListener(QuizInputs.QuizInputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setOnFilledListener(OnFilledListener onFilledListener) {
        this.onFilledListener = onFilledListener;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    public void setAllowEmptyAnswer(boolean allowEmptyAnswer) {
        this.allowEmptyAnswer = allowEmptyAnswer;
    }

    public void setQuiz(Quiz quiz) {
        this.quiz = quiz;
    }

    public Quiz getQuiz() {
        return quiz;
    }

    /**
     * Sets the expected answer. Its "prefix" and "postfix" properties are shown around the field.
     */
    public void setAnswer(Answer answer) {
        this.answer = answer;
        Map<String, String> properties = answer.getProperties();
        bindAffix(prefixView, properties != null ? properties.get("prefix") : null);
        bindAffix(postfixView, properties != null ? properties.get("postfix") : null);

        // At least 1, so an empty answer still gives a one-character field. E.g. "42" limits input
        // to 2 characters, and with equal min and max ems the field is fixed at 2 ems wide.
        int length = Math.max(1, getAnswerText().length());
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        editText.setMinEms(length);
        editText.setMaxEms(length);
    }

    private static void bindAffix(TextView view, String text) {
        view.setText(text);
        // Both null and empty hide the label, so it takes no space.
        view.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    private String getAnswerText() {
        // A missing answer or answer text counts as empty.
        return answer != null && answer.getText() != null ? answer.getText() : "";
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setTextSize(float textSize) {
        prefixView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        postfixView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setEditTextId(int id) {
        editText.setId(id);
    }

    public int getInnerPaddingLeft() {
        return getPaddingLeft();
    }

    public int getInnerPaddingRight() {
        return getPaddingRight();
    }

    public void setInnerPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    public boolean isFilled() {
        // True once the length reaches the answer's, which the length filter also caps. An empty
        // answer counts as filled even when the field is empty.
        return getText().length() >= getAnswerText().length();
    }

    /**
     * An empty field can be checked only when empty answers are allowed.
     */
    public boolean canCheck() {
        // Blanks alone count as empty.
        return allowEmptyAnswer || getText().trim().length() > 0;
    }

    public boolean isCorrect() {
        // Blanks at both ends are ignored but case is not: "Cat" does not match "cat".
        return getText().trim().equals(getAnswerText().trim());
    }

    /**
     * Ends typing: drops the focus and surrounding blanks.
     */
    public void finishEditing() {
        String trimmed = getText().trim();
        if (!trimmed.equals(getText())) {
            // Suppressed so trimming is not reported as input or as filling the field; trimming
            // can also turn a filled field into an unfilled one.
            suppressWatcher = true;
            editText.setText(trimmed);
            suppressWatcher = false;
        }
        editText.clearFocus();
    }

    public void requestInputFocus() {
        editText.requestFocus();
        // The cursor goes to the end, so typing continues after the existing text.
        editText.setSelection(editText.getText().length());
        if (inputListener != null) {
            inputListener.onShowKeyboard(editText);
        }
    }

    /**
     * Colours the field by the result and locks it.
     */
    public boolean checkAnswer() {
        boolean correct = isCorrect();
        markResult(correct);
        return correct;
    }

    private void markResult(boolean correct) {
        editText.setTextColor(ContextCompat.getColor(getContext(), correct ? R.color.correct_text : R.color.wrong_text));
        // Disabled so the graded text can no longer be changed.
        editText.setEnabled(false);
    }

    public void reveal() {
        // Suppressed so filling in the answer never counts as the user starting input or filling
        // the field.
        suppressWatcher = true;
        editText.setText(getAnswerText());
        suppressWatcher = false;
        markResult(true);
    }

    /**
     * Types the answer in one character at a time, then runs onEnd. Without animation it shows
     * the answer at once.
     */
    public void revealAnimated(final Runnable onEnd) {
        if (!animationEnabled) {
            reveal();
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        // Disabled first so the user cannot type during the animation; suppressWatcher stays true
        // until typeFrom reaches the end.
        editText.setEnabled(false);
        suppressWatcher = true;
        editText.setText("");
        typeFrom(0, onEnd);
    }

    private void typeFrom(final int index, final Runnable onEnd) {
        // Each step appends one character and schedules the next after 60 ms; "cat" ends after
        // three appends and about 180 ms, then is marked correct and onEnd runs. The answer is
        // read again at each step.
        final String text = getAnswerText();
        if (index >= text.length()) {
            suppressWatcher = false;
            markResult(true);
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        editText.append(String.valueOf(text.charAt(index)));
        postDelayed(() -> typeFrom(index + 1, onEnd), 60);
    }

    /**
     * Extra seconds a timed game gives to type this answer: 2, plus one for every 3 characters.
     */
    public int getTimeMargin() {
        // Integer division drops the remainder, e.g. "hello" gives 2 + 5 / 3 = 3 and "banana"
        // gives 2 + 6 / 3 = 4.
        return 2 + getAnswerText().length() / 3;
    }

    /**
     * Brings the keyboard back when the field had focus.
     */
    public void onResume() {
        if (editText.hasFocus() && inputListener != null) {
            inputListener.onShowKeyboard(editText);
        }
    }

    public void onPause() {
        // Asks for the keyboard to be hidden only if this field had focus, the same condition
        // onResume uses to show it.
        if (editText.hasFocus() && inputListener != null) {
            inputListener.onHideKeyboard();
        }
    }
}
