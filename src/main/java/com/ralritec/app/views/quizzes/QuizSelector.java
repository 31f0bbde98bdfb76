package com.ralritec.app.views.quizzes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.Answer;
import com.ralritec.core.models.Quiz;

import java.util.List;

/**
 * Shows a quiz in the view its type needs, inside a scroll view, and passes the screen's settings
 * and listeners on to it. Every setQuiz builds a fresh quiz view.
 * <p>
 * Types: 2 typing one answer, 3 typing into blanks in the text, 4 dragging answers into blanks;
 * any other type picks options (5, 7 and 9 with images).
 */
public class QuizSelector extends QuizInputs {

    private final NestedScrollView scrollView;
    private BaseQuizView quizView;
    private Quiz quiz;
    private boolean embedded;

    public QuizSelector(Context context) {
        this(context, null);
    }

    public QuizSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollView = new NestedScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Prepares the selector to sit inside a scrolling list: the quiz is shown at full height
     * without a scroll view of its own.
     */
    public void initialize() {
        if (embedded) {
            return;
        }
        embedded = true;
        removeView(scrollView);
        if (quizView != null) {
            scrollView.removeView(quizView);
            addView(quizView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private BaseQuizView createQuizView(Quiz quiz) {
        switch (quiz.getType()) {
            case 2:
                return new TypeInQuiz(getContext());
            case 3:
                return new MultipleTypeInQuiz(getContext());
            case 4:
                return new DragDropQuiz(getContext());
            default:
                return new MultipleChoiceQuiz(getContext());
        }
    }

    @Override
    public void setQuiz(Quiz quiz, List<Answer> shuffledAnswers) {
        this.quiz = quiz;
        if (quizView != null) {
            ViewParent parent = quizView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(quizView);
            }
        }

        quizView = createQuizView(quiz);
        // The id lets the quiz view save and restore its answers with the screen.
        quizView.setId(R.id.quiz_view);
        quizView.setListener(result -> {
            if (listener != null) {
                listener.onResult(result);
            }
        });
        quizView.setInputListener(inputListener);
        quizView.setAllowEmptyAnswer(isEmptyAnswerAllowed());
        quizView.setAnimationEnabled(isAnimationEnabled());
        quizView.setNightMode(isNightMode());
        quizView.setFontScale(getFontScale());
        // The quiz is set before the view is added, since adding it to a shown selector resumes it.
        quizView.setQuiz(quiz, shuffledAnswers);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (embedded) {
            addView(quizView, params);
        } else {
            scrollView.addView(quizView, params);
            scrollView.scrollTo(0, 0);
        }

        quizView.setInputDisabled(isInputDisabled());
    }

    public BaseQuizView getQuizView() {
        return quizView;
    }

    /**
     * Shows the same quiz again, unanswered, with the answers shuffled anew.
     */
    public void reset() {
        if (quiz == null) {
            return;
        }
        setInputDisabled(false);
        setQuiz(quiz, null);
    }

    /**
     * Shows the quiz answered correctly, without taking input: a review of the answer.
     */
    public void showAnswer() {
        if (quizView == null) {
            return;
        }
        setInputDisabled(true);
        quizView.revealAll();
    }

    @Override
    public void checkAnswers() {
        if (quizView != null) {
            quizView.checkAnswers();
        }
    }

    public void checkAnswer() {
        checkAnswers();
    }

    public void submit() {
        checkAnswers();
    }

    @Override
    public void revealAll() {
        if (quizView != null) {
            quizView.revealAll();
        }
    }

    @Override
    public void revealHint() {
        if (quizView != null) {
            quizView.revealHint();
        }
    }

    @Override
    public int getHintMode() {
        return quizView != null ? quizView.getHintMode() : 10;
    }

    @Override
    public int getTimeLimit() {
        return quizView != null ? quizView.getTimeLimit() : 0;
    }

    @Override
    public boolean isAnimating() {
        return quizView != null && quizView.isAnimating();
    }

    @Override
    public List<Answer> getShuffledAnswers() {
        return quizView != null ? quizView.getShuffledAnswers() : null;
    }

    @Override
    public void setInputListener(QuizInputListener inputListener) {
        super.setInputListener(inputListener);
        if (quizView != null) {
            quizView.setInputListener(inputListener);
        }
    }

    @Override
    public void setAllowEmptyAnswer(boolean allowEmptyAnswer) {
        super.setAllowEmptyAnswer(allowEmptyAnswer);
        if (quizView != null) {
            quizView.setAllowEmptyAnswer(allowEmptyAnswer);
        }
    }

    @Override
    public void setAnimationEnabled(boolean animationEnabled) {
        super.setAnimationEnabled(animationEnabled);
        if (quizView != null) {
            quizView.setAnimationEnabled(animationEnabled);
        }
    }

    @Override
    public void setNightMode(boolean nightMode) {
        super.setNightMode(nightMode);
        if (quizView != null) {
            quizView.setNightMode(nightMode);
        }
    }

    @Override
    public void setFontScale(float fontScale) {
        super.setFontScale(fontScale);
        if (quizView != null) {
            quizView.setFontScale(fontScale);
        }
    }

    @Override
    public void setInputDisabled(boolean inputDisabled) {
        super.setInputDisabled(inputDisabled);
        if (quizView != null) {
            quizView.setInputDisabled(inputDisabled);
        }
    }

    /**
     * Horizontal padding inside the scroll view, so the quiz can be narrower than the screen
     * while still scrolling from the edges.
     */
    public void setScrollHorizontalPadding(int padding) {
        scrollView.setPadding(padding, scrollView.getPaddingTop(), padding, scrollView.getPaddingBottom());
    }

    /**
     * The whole quiz, scrolled-away parts included, drawn on the screen's background colour.
     */
    public Bitmap captureBitmap() {
        if (quizView == null || quizView.getWidth() == 0 || quizView.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(quizView.getWidth(), quizView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = getBackground();
        if (background != null) {
            background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            background.draw(canvas);
        } else {
            canvas.drawColor(ColorUtils.resolveThemeColor(getContext(), android.R.attr.colorBackground));
        }
        quizView.draw(canvas);
        return bitmap;
    }
}
