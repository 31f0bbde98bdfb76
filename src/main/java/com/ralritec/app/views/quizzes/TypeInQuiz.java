/*
 * Lets the user type the quiz's first answer into one TypeInView placed at answer slot 0 of the
 * text, and grades it. createAnswerView builds the field and restores text kept by
 * saveTextsAndReset, while checkAnswers, markIfAllCorrect and reveal read and mark the field and
 * report through setResult. typeInView is null until the field is built and again after
 * saveTextsAndReset; checkAnswers and markIfAllCorrect then do nothing, and reveal reports true at
 * once.
 */
package com.ralritec.app.views.quizzes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralritec.core.models.Answer;

/**
 * Quiz answered by typing one answer: the quiz's first answer, with its prefix and postfix.
 */
public class TypeInQuiz extends BaseQuizView {

    private TypeInView typeInView;
    private String savedText;

    public TypeInQuiz(Context context) {
        super(context);
    }

    private Answer getAnswer() {
        // Throws on an empty answer list; the callers in this class either check for that first or
        // run only once the field exists.
        return quiz.getAnswers().get(0);
    }

    /**
     * The answer with its prefix and postfix, e.g. "$" + "5" + ".00" gives "$5.00".
     */
    @Override
    protected String getAnswerText(int slotIndex) {
        if (slotIndex != 0 || quiz.getAnswers().isEmpty()) {
            return "";
        }
        Answer answer = getAnswer();
        String text = "";
        if (answer.getProperties() != null && answer.getProperties().containsKey("prefix")) {
            text += answer.getProperties().get("prefix");
        }
        text += answer.getText();
        if (answer.getProperties() != null && answer.getProperties().containsKey("postfix")) {
            text += answer.getProperties().get("postfix");
        }
        return text;
    }

    @Override
    protected int getAnswerViewCount() {
        return quiz.getAnswers().isEmpty() ? 0 : 1;
    }

    @Override
    protected View createAnswerView(ViewGroup parent, int answerNr) {
        if (answerNr != 0 || quiz.getAnswers().isEmpty()) {
            return null;
        }
        typeInView = new TypeInView(getContext());
        typeInView.setInputListener(inputListener);
        typeInView.setAnimationEnabled(isAnimationEnabled());
        typeInView.setAllowEmptyAnswer(isEmptyAnswerAllowed());
        typeInView.setQuiz(quiz);
        typeInView.setAnswer(getAnswer());
        // Restored before the filled listener is attached, so a restored complete answer does not
        // call onInputFilled.
        if (savedText != null) {
            typeInView.setText(savedText);
        }
        typeInView.setOnFilledListener(this::onInputFilled);
        typeInView.setTextSize(textSize * getFontScale());
        typeInView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        typeInView.setEditTextId(1);
        return typeInView;
    }

    @Override
    public void checkAnswers() {
        if (!canCheckAnswers() || typeInView == null) {
            return;
        }
        // Trims the text first, so " cat " is checked as "cat".
        typeInView.finishEditing();
        // An empty field takes the focus instead of being checked.
        if (!typeInView.canCheck()) {
            typeInView.requestInputFocus();
            return;
        }
        setResult(typeInView.checkAnswer());
    }

    @Override
    public void markIfAllCorrect() {
        // Only a correct answer is marked and reported; a wrong one stays editable and nothing is
        // reported.
        if (typeInView != null && typeInView.isCorrect()) {
            typeInView.checkAnswer();
            setResult(true);
        }
    }

    @Override
    public void reveal() {
        if (typeInView == null) {
            setResult(true);
            return;
        }
        typeInView.revealAnimated(() -> setResult(true));
    }

    @Override
    public int getHintMode() {
        return 11;
    }

    @Override
    public int getTimeLimit() {
        // Adds the field's typing margin to the base limit, e.g. a 7-character answer adds 2 + 7 /
        // 3 = 4 seconds.
        return super.getTimeLimit() + (typeInView != null ? typeInView.getTimeMargin() : 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (typeInView != null) {
            typeInView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (typeInView != null) {
            typeInView.onPause();
        }
    }

    @Override
    protected void saveTextsAndReset() {
        super.saveTextsAndReset();
        // Typed text is carried into the next build only when shouldKeepAnswers allows; the old
        // field is dropped either way.
        savedText = typeInView != null && shouldKeepAnswers() ? typeInView.getText() : null;
        typeInView = null;
    }

    @Override
    protected void resetTexts() {
        super.resetTexts();
        // Clearing it makes the next built field start empty.
        savedText = null;
    }
}
