package com.ralritec.app.views.quizzes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralritec.core.models.Answer;
import com.ralritec.core.models.Quiz;

import java.util.List;

/**
 * What a screen can do with a quiz, shared by the quiz views and by QuizSelector, which hosts
 * one of them: load a quiz, check or reveal its answers, and hear about results and input.
 */
public abstract class QuizInputs extends FrameLayout {

    /**
     * Result codes: 1 correct, 0 wrong. Screens may add their own, such as -1 for a timeout.
     */
    public interface QuizResultListener {
        void onResult(int result);
    }

    /**
     * Input events of a quiz. Every method has an empty default, so a screen overrides only what
     * it reacts to.
     */
    public interface QuizInputListener {
        /**
         * The user started to answer: typed, picked or dragged something.
         */
        default void onInputStarted() {
        }

        /**
         * A view of the quiz was touched.
         */
        default void onInputTouched(View view) {
        }

        /**
         * A text field took focus and wants the keyboard.
         */
        default void onShowKeyboard(View view) {
        }

        /**
         * Typing is over, so the keyboard can be hidden.
         */
        default void onHideKeyboard() {
        }

        /**
         * The user finished the input from the keyboard, or filled every field.
         */
        default void onSubmit() {
        }

        /**
         * An answer option or input field was clicked.
         */
        default void onOptionClick(View view) {
        }
    }

    protected QuizResultListener listener;
    protected QuizInputListener inputListener;
    private boolean emptyAnswerAllowed;
    private boolean animationEnabled = true;
    private boolean nightMode;
    private boolean inputDisabled;
    private float fontScale = 1f;

    public QuizInputs(Context context) {
        super(context);
    }

    public QuizInputs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(QuizResultListener listener) {
        this.listener = listener;
    }

    public QuizResultListener getListener() {
        return listener;
    }

    public void setInputListener(QuizInputListener inputListener) {
        this.inputListener = inputListener;
    }

    /**
     * With empty answers allowed, a blank input can be checked (and is wrong) instead of taking
     * focus; timed games use this so time-outs still give a result.
     */
    public void setAllowEmptyAnswer(boolean allowEmptyAnswer) {
        this.emptyAnswerAllowed = allowEmptyAnswer;
    }

    public boolean isEmptyAnswerAllowed() {
        return emptyAnswerAllowed;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    /**
     * Text sizes are multiplied by this scale; 1 is the normal size.
     */
    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    public float getFontScale() {
        return fontScale;
    }

    /**
     * A disabled quiz shows its state but takes no more input, e.g. after it was answered.
     */
    public void setInputDisabled(boolean inputDisabled) {
        this.inputDisabled = inputDisabled;
    }

    public boolean isInputDisabled() {
        return inputDisabled;
    }

    public void setQuiz(Quiz quiz) {
        setQuiz(quiz, null);
    }

    /**
     * Shows the quiz from scratch. Passing the answers in the order of an earlier
     * getShuffledAnswers keeps that order; null shuffles them anew.
     */
    public abstract void setQuiz(Quiz quiz, List<Answer> shuffledAnswers);

    public abstract List<Answer> getShuffledAnswers();

    /**
     * Checks the current input and reports the result, unless the input is incomplete.
     */
    public abstract void checkAnswers();

    /**
     * Fills in the correct answer and reports it as correct.
     */
    public abstract void revealAll();

    /**
     * Gives a hint of the kind getHintMode names.
     */
    public abstract void revealHint();

    /**
     * 10 means the quiz has no hint.
     */
    public abstract int getHintMode();

    /**
     * Seconds a timed game gives for this quiz.
     */
    public abstract int getTimeLimit();

    /**
     * True while answers are being revealed and no result was reported yet.
     */
    public abstract boolean isAnimating();
}
