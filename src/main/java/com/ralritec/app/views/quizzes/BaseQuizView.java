package com.ralritec.app.views.quizzes;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.features.content.RichTextBuilder;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.Answer;
import com.ralritec.core.models.Quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the quiz views. It shows the quiz text with the answer views placed inline, a hint line
 * and an optional source area below, and an optional overlay on top.
 * <p>
 * In the quiz text a marker [!n!] places answer view n; without markers the answer views follow
 * the text. One view shows one quiz: setQuiz is called once, and later font changes rebuild only
 * the text part, between saveTextsAndReset and resetTexts.
 */
public abstract class BaseQuizView extends LoadingQuizView {

    private static final Pattern ANSWER_MARKER = Pattern.compile("\\[!(\\d+)!\\]");

    protected Quiz quiz;
    /**
     * Unscaled text size in pixels; views multiply it by getFontScale.
     */
    protected float textSize;

    private List<Answer> shuffledAnswers;
    private ViewGroup textContainer;
    private TextView hintView;
    private View sourceView;
    private List<Integer> answerNumbers = new ArrayList<>();
    private boolean answered;
    private boolean revealing;
    private boolean keepAnswers;

    public BaseQuizView(Context context) {
        super(context);
        textSize = getResources().getDimension(R.dimen.quiz_text_size);
    }

    @Override
    public void setQuiz(Quiz quiz, List<Answer> shuffledAnswers) {
        this.quiz = quiz;
        if (shuffledAnswers != null) {
            this.shuffledAnswers = new ArrayList<>(shuffledAnswers);
        } else {
            this.shuffledAnswers = new ArrayList<>(quiz.getAnswers());
            Collections.shuffle(this.shuffledAnswers);
        }
        answered = false;
        revealing = false;
        build();
    }

    @Override
    public List<Answer> getShuffledAnswers() {
        return shuffledAnswers;
    }

    private void build() {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClipChildren(false);
        addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        textContainer = new FrameLayout(getContext());
        textContainer.setClipChildren(false);
        content.addView(textContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        hintView = new TextView(getContext());
        hintView.setTextColor(ColorUtils.resolveThemeColor(getContext(), R.attr.textColorSecondary));
        hintView.setVisibility(GONE);
        content.addView(hintView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        saveTextsAndReset();
        buildText();
        resetTexts();

        sourceView = createSourceView(inflater, content, quiz);
        if (sourceView != null) {
            content.addView(sourceView);
        }

        View overlay = createOverlayView(inflater, this, quiz);
        if (overlay != null) {
            ViewParent parent = overlay.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(overlay);
            }
            addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Rebuilds the text and answer views, keeping what was answered so far.
     */
    private void rebuildText() {
        keepAnswers = true;
        try {
            saveTextsAndReset();
            buildText();
            resetTexts();
        } finally {
            keepAnswers = false;
        }
    }

    private void buildText() {
        textContainer.removeAllViews();
        answerNumbers.clear();

        float scaledSize = textSize * getFontScale();
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize * 0.85f);

        RichTextBuilder builder = new RichTextBuilder(getContext());
        builder.setTextSize(scaledSize);

        String text = quiz.getQuestion() != null ? quiz.getQuestion() : "";
        Matcher matcher = ANSWER_MARKER.matcher(text);
        int textStart = 0;
        while (matcher.find()) {
            builder.append(text.substring(textStart, matcher.start()));
            int answerNr = Integer.parseInt(matcher.group(1));
            addAnswerView(builder, answerNr, matcher.end() - matcher.start());
            textStart = matcher.end();
        }
        builder.append(text.substring(textStart));

        if (answerNumbers.isEmpty()) {
            builder.finish();
            int count = getAnswerViewCount();
            for (int i = 0; i < count; i++) {
                addAnswerView(builder, i, 0);
            }
        }
        builder.finish();
        textContainer.addView(builder.getRootLayout());
    }

    private void addAnswerView(RichTextBuilder builder, int answerNr, int sourceLength) {
        View answerView = createAnswerView(builder.ensureFlowLayout(), answerNr);
        if (answerView == null) {
            return;
        }
        ViewParent parent = answerView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(answerView);
        }
        builder.addInlineView(answerView, sourceLength);
        answerNumbers.add(answerNr);
    }

    /**
     * Number of answer views shown after the text when it has no markers: one per answer whose
     * getAnswerText is not empty.
     */
    protected int getAnswerViewCount() {
        int count = 0;
        for (int i = 0; i < quiz.getAnswers().size(); i++) {
            if (!TextUtils.isEmpty(getAnswerText(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The view for answer number answerNr, placed in the text.
     */
    protected abstract View createAnswerView(ViewGroup parent, int answerNr);

    /**
     * Correct text of answer view slotIndex.
     */
    protected abstract String getAnswerText(int slotIndex);

    /**
     * Area below the text, e.g. the items to drag. None by default.
     */
    protected View createSourceView(LayoutInflater inflater, ViewGroup parent, Quiz q) {
        return null;
    }

    /**
     * View laid over the whole quiz, e.g. for dragged items. None by default.
     */
    protected View createOverlayView(LayoutInflater inflater, ViewGroup parent, Quiz q) {
        return null;
    }

    /**
     * Runs before the text is (re)built. Subclasses save their answers here when
     * shouldKeepAnswers is true and start their answer-view bookkeeping afresh.
     */
    protected void saveTextsAndReset() {
    }

    /**
     * Runs after the text was (re)built: saved answers are dropped and sizes applied again.
     */
    protected void resetTexts() {
    }

    /**
     * True only while the text is rebuilt for the same quiz, e.g. after a font change.
     */
    protected boolean shouldKeepAnswers() {
        return keepAnswers;
    }

    @Override
    public void setFontScale(float fontScale) {
        boolean changed = fontScale != getFontScale();
        super.setFontScale(fontScale);
        if (changed && quiz != null) {
            rebuildText();
        }
    }

    @Override
    public void setInputDisabled(boolean inputDisabled) {
        super.setInputDisabled(inputDisabled);
        if (sourceView != null) {
            sourceView.setVisibility(isSourceHidden() ? GONE : VISIBLE);
        }
    }

    /**
     * The source area is hidden while input is disabled.
     */
    protected boolean isSourceHidden() {
        return isInputDisabled();
    }

    /**
     * No input is taken once answered, while disabled, while loading or while revealing.
     */
    protected boolean isInputLocked() {
        return answered || revealing || isInputDisabled() || isLoading();
    }

    protected boolean canCheckAnswers() {
        return quiz != null && !answered && !isInputDisabled() && !isLoading();
    }

    /**
     * Reports the result once; later calls are ignored until another quiz is set.
     */
    protected void setResult(boolean correct) {
        if (answered) {
            return;
        }
        answered = true;
        revealing = false;
        if (inputListener != null) {
            inputListener.onHideKeyboard();
        }
        if (listener != null) {
            listener.onResult(correct ? 1 : 0);
        }
    }

    /**
     * Called by subclasses when every input field is filled.
     */
    protected void onInputFilled() {
        if (inputListener != null) {
            inputListener.onSubmit();
            inputListener.onHideKeyboard();
        }
        markIfAllCorrect();
    }

    /**
     * Reports a correct result when the input is already all correct. Nothing by default.
     */
    public void markIfAllCorrect() {
    }

    /**
     * Shows the correct answers, then reports a correct result.
     */
    public abstract void reveal();

    @Override
    public void revealAll() {
        if (quiz == null || answered) {
            return;
        }
        revealing = true;
        reveal();
    }

    @Override
    public boolean isAnimating() {
        return revealing && !answered;
    }

    /**
     * 10 no hint, 11 the first letter of every answer, 12 some wrong options taken away.
     */
    @Override
    public int getHintMode() {
        return 10;
    }

    /**
     * In hint mode 11 the hint line shows each answer's first letter and a dash for every other
     * letter, e.g. "p_____" for "printf".
     */
    @Override
    public void revealHint() {
        if (quiz == null || getHintMode() != 11) {
            return;
        }
        StringBuilder hint = new StringBuilder();
        for (int answerNr : answerNumbers) {
            String answer = getAnswerText(answerNr);
            if (TextUtils.isEmpty(answer)) {
                continue;
            }
            if (hint.length() > 0) {
                hint.append("   ");
            }
            hint.append(answer.charAt(0));
            for (int i = 1; i < answer.length(); i++) {
                hint.append(Character.isWhitespace(answer.charAt(i)) ? ' ' : '_');
            }
        }
        showHint(hint);
    }

    protected void showHint(CharSequence hint) {
        hintView.setText(getContext().getString(R.string.quiz_hint_format, hint));
        hintView.setVisibility(VISIBLE);
    }

    /**
     * Seconds for a timed game: 10, plus one for every 15 characters of text, up to 60.
     */
    @Override
    public int getTimeLimit() {
        int length = quiz != null && quiz.getQuestion() != null ? quiz.getQuestion().length() : 0;
        return 10 + Math.min(50, length / 15);
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        onPause();
        super.onDetachedFromWindow();
    }
}
