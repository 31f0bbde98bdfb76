/*
 * Shows a quiz's answers as a vertical list of radio buttons or check boxes and grades the picks.
 * createSourceView builds one row per shuffled answer and keeps the button and its Answer at the
 * same index in options and optionAnswers, so every later loop pairs them by index. Clicks go
 * through onOptionClicked, which keeps radio buttons exclusive and passes the click on to the
 * input listener. checkAnswers and reveal compare each button's checked state with its answer's
 * isCorrect, and revealHint disables some wrong rows once per view.
 */
package com.ralritec.app.views.quizzes;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Space;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.core.models.Answer;
import com.ralritec.core.models.Quiz;

import app.courses.CourseCacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The answers as options below the text. With one correct answer the options are radio
 * buttons, with several they are check boxes and all correct ones must be picked. In image
 * quizzes (types 5, 7 and 9) each answer's text is an image id and the option shows the image.
 */
public class MultipleChoiceQuiz extends BaseQuizView {

    /**
     * Parallel to optionAnswers: index i of both lists belongs to the same row. Both are cleared
     * and refilled whenever the source view is built.
     */
    private final List<CompoundButton> options = new ArrayList<>();
    private final List<Answer> optionAnswers = new ArrayList<>();
    /**
     * Set by revealHint and never reset in this class, so a hint is given at most once for this
     * view instance, even if the options are rebuilt.
     */
    private boolean hintShown;

    public MultipleChoiceQuiz(Context context) {
        super(context);
    }

    /**
     * Counts the correct answers; zero or one gives radio buttons, so a quiz with no correct
     * answer is also single choice. E.g. answers correct, wrong, wrong count 1 and give true.
     */
    private boolean isSingleChoice() {
        int correct = 0;
        for (Answer answer : quiz.getAnswers()) {
            if (answer.isCorrect()) {
                correct++;
            }
        }
        return correct <= 1;
    }

    private boolean isImageQuiz() {
        int type = quiz.getType();
        return type == 5 || type == 7 || type == 9;
    }

    @Override
    protected int getAnswerViewCount() {
        return 0;
    }

    /**
     * Options are not placed in the text; a marker there only leaves a gap.
     */
    @Override
    protected View createAnswerView(ViewGroup parent, int answerNr) {
        return new Space(getContext());
    }

    @Override
    protected String getAnswerText(int slotIndex) {
        // Slots index the shuffled order, so slot 0 is the first option shown; a slot past the
        // last answer gives an empty string.
        List<Answer> answers = getShuffledAnswers();
        return slotIndex < answers.size() ? answers.get(slotIndex).getText() : "";
    }

    @Override
    protected View createSourceView(LayoutInflater inflater, ViewGroup parent, Quiz q) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        options.clear();
        optionAnswers.clear();

        // Decided once per build, so every row uses the same kind of button.
        boolean single = isSingleChoice();
        boolean images = isImageQuiz();
        int spacing = getResources().getDimensionPixelSize(R.dimen.quiz_option_spacing);

        for (Answer answer : getShuffledAnswers()) {
            CompoundButton button = single ? new RadioButton(getContext()) : new CheckBox(getContext());
            // Sized in pixels as the base text size times the font scale, the same formula
            // resetTexts applies again later.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getFontScale());
            // A click listener, not a checked-change listener, so only clicks (including
            // performClick from the image) reach onOptionClicked, and the setChecked calls in
            // reveal do not.
            button.setOnClickListener(v -> onOptionClicked((CompoundButton) v));

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, spacing, 0, spacing);
            row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (images) {
                SimpleDraweeView image = new SimpleDraweeView(getContext());
                // The answer text is taken as an image id; imageUri gives null when it is not a
                // number.
                image.setImageURI(imageUri(answer.getText()));
                image.setAspectRatio(16f / 9f);
                // Tapping the image acts as tapping its button, so it toggles the option and goes
                // through onOptionClicked.
                image.setOnClickListener(v -> button.performClick());
                // Width 0 with weight 1 lets the image fill the space the button leaves in the
                // row.
                row.addView(image, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            } else {
                button.setText(answer.getText());
            }

            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Added together so the two lists stay index-aligned.
            options.add(button);
            optionAnswers.add(answer);
        }
        return list;
    }

    /**
     * The cached copy of the image when the course is available offline, else the remote one.
     */
    private Uri imageUri(String imageId) {
        // A local file for the id is preferred; only when it does not exist is the remote address
        // built from the same numeric id.
        try {
            // trim lets ids with surrounding blanks parse, e.g. " 42 " gives 42.
            int id = Integer.parseInt(imageId.trim());
            File cached = new File(CourseCacheManager.imageFilePath(getContext(), id));
            if (cached.exists()) {
                return Uri.fromFile(cached);
            }
            return Uri.parse(App.getInstance().getWorkManager().imageUrl(id));
        } catch (NumberFormatException e) {
            // A non-numeric id gives no image URI instead of an exception.
            return null;
        }
    }

    private void onOptionClicked(CompoundButton clicked) {
        if (isInputLocked()) {
            // Undoes the toggle the click already made.
            clicked.setChecked(!clicked.isChecked());
            return;
        }
        // The radio buttons sit in separate rows, not a RadioGroup, so exclusivity is done here:
        // every option but the clicked one is unchecked, and the clicked one stays checked even
        // when it already was.
        if (clicked instanceof RadioButton) {
            for (CompoundButton option : options) {
                option.setChecked(option == clicked);
            }
        }
        // onInputStarted is sent on every click, not only the first.
        if (inputListener != null) {
            inputListener.onInputStarted();
            inputListener.onOptionClick(clicked);
        }
    }

    @Override
    public void checkAnswers() {
        if (!canCheckAnswers()) {
            return;
        }
        boolean anyChecked = false;
        for (CompoundButton option : options) {
            anyChecked |= option.isChecked();
        }
        // Nothing picked is no answer yet, unless empty answers count as wrong.
        if (!anyChecked && !isEmptyAnswerAllowed()) {
            return;
        }

        // Correct only if the checked set equals the correct set. E.g. with A and B correct,
        // picking A and C colours A as correct and C as wrong, leaves B unmarked and gives false.
        boolean correct = true;
        for (int i = 0; i < options.size(); i++) {
            CompoundButton option = options.get(i);
            boolean shouldBeChecked = optionAnswers.get(i).isCorrect();
            if (option.isChecked() != shouldBeChecked) {
                correct = false;
            }
            // Only picked options are coloured; unpicked correct ones keep their colour.
            if (option.isChecked()) {
                markOption(option, shouldBeChecked);
            }
        }
        setResult(correct);
    }

    private void markOption(CompoundButton option, boolean correct) {
        option.setTextColor(ContextCompat.getColor(getContext(), correct ? R.color.correct_text : R.color.wrong_text));
    }

    @Override
    public void reveal() {
        // Checks exactly the correct answers and unchecks the rest, colouring only the correct
        // ones, then reports the quiz as correct.
        for (int i = 0; i < options.size(); i++) {
            boolean correct = optionAnswers.get(i).isCorrect();
            options.get(i).setChecked(correct);
            if (correct) {
                markOption(options.get(i), true);
            }
        }
        setResult(true);
    }

    /**
     * Applies the scaled text size to the options as well after a font change.
     */
    @Override
    protected void resetTexts() {
        super.resetTexts();
        for (CompoundButton option : options) {
            option.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getFontScale());
        }
    }

    @Override
    public int getHintMode() {
        // More than two options gives 12, the only mode revealHint acts on; two or fewer give 10,
        // which means no hint.
        return options.size() > 2 ? 12 : 10;
    }

    /**
     * Takes away half of the wrong options that are not picked, at least one, once per quiz.
     */
    @Override
    public void revealHint() {
        if (hintShown || getHintMode() != 12) {
            return;
        }
        // Candidates are wrong answers the user has not picked, so a hint never takes away a
        // current choice.
        List<CompoundButton> wrong = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            if (!optionAnswers.get(i).isCorrect() && !options.get(i).isChecked()) {
                wrong.add(options.get(i));
            }
        }
        // With no candidates, hintShown stays false, so a later call can still give the hint.
        if (wrong.isEmpty()) {
            return;
        }
        Collections.shuffle(wrong);
        // Half the candidates rounded down, but at least one: 5 candidates remove 2, 1 candidate
        // removes 1.
        int remove = Math.max(1, wrong.size() / 2);
        for (int i = 0; i < remove; i++) {
            CompoundButton option = wrong.get(i);
            // Besides disabling the button, its whole row is dimmed, image included.
            option.setEnabled(false);
            ((View) option.getParent()).setAlpha(0.4f);
        }
        hintShown = true;
    }
}
