/*
 * Tracks one quiz run: the right or wrong result for each question, the number of correct answers,
 * and a budget of remaining attempts that each wrong answer spends. After construction,
 * recordAnswer is the only method that changes the score, while the getters, findFirstUnanswered
 * and isFinished read the shared state. saveState and restoreState carry the two counters and the
 * result list across a Bundle under the same three keys, so restoreState expects a Bundle filled
 * by saveState.
 */
package app.courses;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.Arrays;

/**
 * Class for handling calculation of score in quizzes.
 */
public class QuizScore {

    private int correctCount;
    private int attempts;
    private int maxScore;
    private int questionCount;
    private SparseArray<Boolean> results;

    /**
     * Constructs an instance.
     * @param ps maximum score
     * @param qc question count
     */
    public QuizScore(int ps, int qc) {
        maxScore = ps;
        questionCount = qc;
        // The budget is 30% of the question count, truncated toward zero and never below one: 10
        // questions give 3, 7 give 2 (from 2.1), and 2 give 1.
        attempts = (int) Math.max(1, 0.3 * qc);
        // Keys are question indices, and an index with no entry counts as unanswered.
        results = new SparseArray<>(qc);
    }

    public int getAttempts() {
        return attempts;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public int findFirstUnanswered() {
        for (int i = 0; i < questionCount; ++i) {
            if (results.get(i) == null) {
                return i;
            }
        }

        // When every question has an answer, the last index is returned; with zero questions this
        // gives -1.
        return questionCount - 1;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public boolean[] getResults() {
        boolean[] boolResults = new boolean[questionCount];

        int resultCount = 0;
        for (int i = 0; i < questionCount; ++i) {
            Boolean value = results.get(i);

            // Only the unbroken run of answers from index 0 is returned: answers at 0, 1 and 3
            // yield a two-element array.
            if (value == null) break;

            boolResults[i] = value;
            resultCount++;
        }

        return Arrays.copyOfRange(boolResults, 0, resultCount);
    }

    public boolean isFinished() {
        // A run that has used up all its attempts never counts as finished, even if every question
        // has been answered.
        return attempts > 0 && results.size() == questionCount;
    }

    public void restoreState(Bundle savedInstanceState) {
        // Each fallback is the current value, so a key missing from the Bundle leaves that field
        // unchanged.
        correctCount = savedInstanceState.getInt("shortcut_correct_count", correctCount);
        attempts = savedInstanceState.getInt("shortcut_attempts", attempts);

        boolean boolResults[] = savedInstanceState.getBooleanArray("shortcut_results");
        if (boolResults != null) {
            for (int i = 0; i < boolResults.length; ++i) {
                results.put(i, boolResults[i]);
            }
        }
    }

    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("shortcut_correct_count", correctCount);
        savedInstanceState.putInt("shortcut_attempts", attempts);
        // Because getResults stops at the first unanswered index, answers after such a gap are not
        // written and so are not restored.
        savedInstanceState.putBooleanArray("shortcut_results", getResults());
    }

    public void recordAnswer(int questionIndex, boolean correct) {
        // A second answer to the same question is ignored, so neither counter changes twice for
        // one index.
        if (results.get(questionIndex) != null) return;

        results.put(questionIndex, correct);

        if (correct) {
            correctCount++;
        } else {
            // Attempts can reach zero or go below it; isFinished then returns false.
            attempts--;
        }
    }
}
