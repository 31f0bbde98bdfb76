/*
 * Shows one text input per answer and checks them together. Inputs are kept in a map keyed by
 * answer number, and the check, time-limit and lifecycle calls are forwarded to each of them.
 * Reveal fills the inputs one after another with a pause between them, and a flag blocks checks
 * and focus advance while it runs. Typed texts survive a rebuild through a snapshot keyed by
 * answer number.
 */
package com.ralritec.app.views.quizzes;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.ralritec.R;
import com.ralritec.core.models.Answer;

public class MultipleTypeInQuiz extends BaseQuizView {

    private SparseArray<String> savedTexts;
    private SparseArray<TypeInView> typeInViews;
    private boolean isAnimating;

    public MultipleTypeInQuiz(Context context) {
        super(context);
    }

    @Override
    protected String getAnswerText(int position) {
        // The expected text is the answer text wrapped in the optional prefix and postfix
        // properties; for example, prefix "$", text "5" and no postfix give "$5".
        Answer a = quiz.getAnswers().get(position);

        String text = "";
        if (a.getProperties().containsKey("prefix")) {
            text += a.getProperties().get("prefix");
        }
        text += a.getText();
        if (a.getProperties().containsKey("postfix")) {
            text += a.getProperties().get("postfix");
        }

        return text;
    }

    private void revealFrom(final int startIndex) {
        // Ends the chain and clears the flag once the view is detached, so a delayed step does not
        // act on a removed view.
        if (!ViewCompat.isAttachedToWindow(MultipleTypeInQuiz.this)) {
            isAnimating = false;
            return;
        }

        if (startIndex == typeInViews.size()) {
            isAnimating = false;
            setResult(true);
            return;
        }

        TypeInView typeInView = typeInViews.valueAt(startIndex);
        // The next input starts 300 ms after the previous one finishes its reveal.
        typeInView.revealAnimated(new Runnable() {
            @Override
            public void run() {
                MultipleTypeInQuiz.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        revealFrom(startIndex + 1);
                    }
                }, 300);

            }
        });
    }

    @Override
    public void checkAnswers() {
        // Ignored while a reveal is running.
        if (isAnimating) return;

        if (!canCheckAnswers()) {
            return;
        }

        // Editing is finished in all inputs before any of them is judged.
        for (int i = 0; i < typeInViews.size(); i++) {
            TypeInView typeInView = typeInViews.valueAt(i);
            typeInView.finishEditing();
        }

        for (int i = 0; i < typeInViews.size(); i++) {
            TypeInView typeInView = typeInViews.valueAt(i);

            // The first input that cannot be checked yet gets focus, and the check is abandoned
            // without a result.
            if (typeInView.canCheck()) {
                continue;
            }

            typeInView.requestInputFocus();
            return;
        }

        boolean isCorrect = true;
        for (int i = 0; i < typeInViews.size(); i++) {
            TypeInView typeInView = typeInViews.valueAt(i);
            // Every input is checked, even after a failure, so each one shows its own mark.
            if (!typeInView.checkAnswer()) {
                isCorrect = false;
            }
        }

        setResult(isCorrect);

    }

    @Override
    public void markIfAllCorrect() {
        boolean isCorrect = true;
        for (int i = 0; i < typeInViews.size(); i++) {
            TypeInView typeInView = typeInViews.valueAt(i);
            if (!typeInView.isCorrect()) {
                isCorrect = false;
            }
        }
        // Only success is reported; a partly correct state sets no result.
        if (isCorrect) {
            setResult(true);
        }
    }

    @Override
    public int getTimeLimit() {
        //add the time margin of each input view
        int maxTime = super.getTimeLimit();
        for (int i = 0; i < typeInViews.size(); i++) {
            TypeInView typeInView = typeInViews.valueAt(i);
            // For example, a base limit of 60 with two inputs whose margins are 10 each gives 80.
            maxTime += typeInView.getTimeMargin();
        }
        return maxTime;
    }

    @Override
    protected void onResume() {
        super.onResume();

        for (int i = 0; i < typeInViews.size(); i++) {
            TypeInView typeInView = typeInViews.valueAt(i);
            typeInView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        for (int i = 0; i < typeInViews.size(); i++) {
            TypeInView typeInView = typeInViews.valueAt(i);
            typeInView.onPause();
        }
    }

    @Override
    public void reveal() {
        if (!isAnimationEnabled()) {
            for (int i = 0; i < typeInViews.size(); i++) {
                TypeInView typeInView = typeInViews.valueAt(i);
                typeInView.reveal();
            }
            setResult(true);
            return;
        }

        isAnimating = true;
        revealFrom(0);
    }

    @Override
    protected View createAnswerView(final ViewGroup parent, int answerNr) {
        final Answer answer = (Answer) quiz.getAnswers().get(answerNr);

        final TypeInView typeInView = new TypeInView(getContext());
        typeInView.setInputListener(inputListener);
        typeInView.setAnimationEnabled(isAnimationEnabled());
        typeInView.setAllowEmptyAnswer(isEmptyAnswerAllowed());
        typeInView.setQuiz(quiz);
        typeInView.setAnswer(answer);

        if (savedTexts != null) {
            String savedText = savedTexts.get(answerNr);
            if (savedText != null) {
                typeInView.setText(savedText);
            }
        }

        typeInView.setOnFilledListener(new TypeInView.OnFilledListener() {
            @Override
            public void onFilled() {
                // During a reveal, filling an input does not move focus.
                if (isAnimating) {
                    return;
                }
                // Looks inputs up by keys 0 to size - 1. The first unfilled one gets focus, and
                // onInputFilled runs only when every input is filled.
                for (int i = 0; i < typeInViews.size(); i++) {
                    final TypeInView typeInView = typeInViews.get(i);
                    if (!typeInView.isFilled()) {
                        typeInView.requestInputFocus();
                        return;
                    }
                }

                onInputFilled();
            }
        });

        typeInView.setTextSize(textSize * getFontScale());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.quiz_multiple_typein_padding_top);
        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.quiz_multiple_typein_padding_bottom);
        // Negative margins equal to the inner padding cancel it in the layout, so the padding
        // enlarges the input without pushing its neighbours apart.
        layoutParams.leftMargin = -typeInView.getInnerPaddingLeft();
        layoutParams.rightMargin = -typeInView.getInnerPaddingRight();
        layoutParams.topMargin = -paddingTop;
        layoutParams.bottomMargin = -paddingBottom;

        typeInView.setInnerPadding(typeInView.getInnerPaddingLeft(), paddingTop, typeInView.getInnerPaddingRight(), paddingBottom);

        typeInView.setLayoutParams(layoutParams);
        typeInViews.put(answerNr, typeInView);
        // Each input's edit text gets an id derived from its answer number, so ids differ between
        // inputs.
        typeInView.setEditTextId(answerNr + 1);
        return typeInView;
    }

    @Override
    protected void resetTexts() {
        super.resetTexts();
        savedTexts = null;
    }

    @Override
    protected void saveTextsAndReset() {
        super.saveTextsAndReset();
        if (typeInViews != null) {
            if (shouldKeepAnswers()) {
                // Snapshot of every input's text, keyed by answer number, which createAnswerView
                // applies to the new inputs.
                savedTexts = new SparseArray<>();
                for (int i = 0; i < typeInViews.size(); i++) {
                    TypeInView typeInView = typeInViews.valueAt(i);
                    savedTexts.put(typeInViews.keyAt(i), typeInView.getText());
                }
            }
        }
        // A fresh map that createAnswerView fills again.
        typeInViews = new SparseArray<>();
    }

    @Override
    public int getHintMode() {
        return 11;
    }

}
