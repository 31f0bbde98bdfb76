/*
 * Robolectric tests open the code judge through VIEW intents to the launcher. They cover the
 * paged, filtered problem list, running code and reading per-case results, submitting, the kept
 * draft and the profile's solved list. Spinner selection follows the real device order, set before
 * each test and cleared after it. Many steps load asynchronously, so helpers repeat settles until
 * the editor or result list has content. Solved state is checked on the stub server and on screen.
 */
package com.ralritec.app.ui.judge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.ui.judge.data.Problem;
import com.ralritec.app.ui.launcher.LauncherActivity;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The code judge: problem list, task, code editor, test runs and the solved list. */
@RunWith(RobolectricTestRunner.class)
public class JudgeJobsTest {

    /** As on a device: a spinner reports a selection once it is laid out, not while setSelection runs. */
    @Before
    public void setUpDevice() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDownDevice() {
        // Cleared after each test, so the property is set only for this class's tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void listsProblemsPageByPageFilteredByDifficultyAndLanguage() {
        AppRun.signUp("Lister");
        Activity activity = openLink("https://www.learnapp.example/coach");
        Fragment list = AppRun.shown(activity);
        assertTrue(String.valueOf(list), list instanceof LearnJudgeTasksFragment);
        RecyclerView recycler = list.requireView().findViewById(R.id.recycler_view);

        // The first page holds 20 problems. Scrolling to position 19 loads the rest, 24 in all.
        assertEquals(20, titles(recycler).size());
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("Sum of Two"));
        recycler.scrollToPosition(19);
        AppRun.settle();
        // titles reads the adapter's whole list, so the count includes rows not on screen.
        assertEquals(24, titles(recycler).size());

        select(list, R.id.difficulty_filter_spinner, "Hard");
        assertEquals(Arrays.asList("Count Primes", "Balanced Brackets", "Roman to Integer", "Integer to Roman", "Run-Length Encoding"), titles(recycler));
        select(list, R.id.language_spinner, "C++");
        assertEquals(Arrays.asList("Count Primes", "Balanced Brackets", "Run-Length Encoding"), titles(recycler));
    }

    @Test
    public void runsASolutionOnTheTestCases() {
        AppRun.signUp("Runner");
        Activity activity = openTask(1, "py");
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("Read two integers a and b"));

        Activity result = run(activity, "a, b = map(int, input().split())\nprint(a + b)\n");
        RecyclerView cases = result.findViewById(R.id.judge_result_recycler_view);
        // Problem 1 has three test cases, one row each.
        assertEquals(3, cases.getAdapter().getItemCount());
        // Tapping the first row opens the case's input, the user's output and the expected output.
        cases.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppRun.settle();
        String texts = AppRun.texts(result);
        assertTrue(texts, texts.contains("Test case 1\n2 3\nYour output\n5\n\nExpected output\n5\n"));
    }

    @Test
    public void submittingMarksTheProblemSolvedOrShowsTheFailedCase() {
        String email = AppRun.signUp("Solver");
        Activity activity = openTask(3, "py");

        run(activity, "print('Even')\n");
        String texts = AppRun.texts(activity);
        // Printing "Even" for every input fails one case out of three, the second.
        assertTrue(texts, texts.contains("1 of 3 test cases failed"));
        RecyclerView cases = activity.findViewById(R.id.judge_result_recycler_view);
        assertEquals(Arrays.asList(true, false, true), passed(activity, cases));
        // A failed run records nothing as solved on the server.
        assertTrue(solved(email).isEmpty());

        // The back button returns from the results to the editor for the second run.
        activity.findViewById(R.id.back_button).performClick();
        AppRun.settle();
        run(activity, "print('Even' if int(input()) % 2 == 0 else 'Odd')\n");
        texts = AppRun.texts(activity);
        assertTrue(texts, texts.contains("Problem solved!\n+10 XP"));
        assertEquals(Arrays.asList(true, true, true), passed(activity, cases));
        // The passing run records problem 3 as solved on the server.
        assertEquals(Arrays.asList(3), solved(email));
    }

    @Test
    public void theDraftIsKeptAndTheProfileListsSolvedProblems() {
        String email = AppRun.signUp("Drafter");
        Activity activity = openTask(2, "py");
        code(activity).setText("print(input()[::-1])\n# almost done\n");
        // The first back press leaves the editor. The second brings up a dialog, which is answered
        // with its positive button.
        activity.onBackPressed();
        AppRun.settle();
        activity.onBackPressed();
        AppRun.settle();
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);

        Activity again = openTask(2, "py");
        // Reopening the same task shows the exact text typed before, which is the kept draft.
        assertEquals("print(input()[::-1])\n# almost done\n", code(again).getText().toString());

        run(again, code(again).getText().toString());
        // The stub server's id for this user builds the profile link.
        int userId = StubServer.start().getState().findByEmail(email).getId();
        Activity profile = openLink("https://www.learnapp.example/profile/" + userId);
        TabLayout tabs = profile.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The "Judges" tab's custom view shows a count of 1 in text2 before it is selected.
            if ("Judges".contentEquals(tabs.getTabAt(i).getText())) {
                assertEquals("1", ((TextView) tabs.getTabAt(i).getCustomView().findViewById(android.R.id.text2)).getText().toString());
                tabs.getTabAt(i).select();
            }
        }
        AppRun.settle();
        Fragment judges = null;
        // All fragments are searched depth-first; if several match, the last one found is used.
        for (Fragment fragment : allFragments(((FragmentActivity) profile).getSupportFragmentManager())) {
            if (fragment instanceof ProfileJudgeTasksFragment) {
                judges = fragment;
            }
        }
        assertTrue(AppRun.texts(profile), judges != null);
        select(judges, R.id.solved_status_filter_spinner, "Solved");
        RecyclerView solved = judges.requireView().findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Reverse a String"), titles(solved));
    }

    // Helpers

    /** Opens a link as Android would: a VIEW intent to the launcher, followed to the screen it shows. */
    private static Activity openLink(String url) {
        StubServer.start();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setup() takes the launcher through create, start and resume. The activity it starts is
        // returned by AppRun.follow.
        return AppRun.follow(Robolectric.buildActivity(LauncherActivity.class, intent).setup().get());
    }

    /** Opens a problem's link and picks the language from the task's badges, as the app then opens the code tab. */
    private static Activity openTask(int problemId, String language) {
        Activity activity = openLink("https://www.learnapp.example/coach/" + problemId);
        AppRun.settle();
        Fragment tab = AppRun.shown(activity);
        assertTrue(String.valueOf(tab), tab instanceof JudgeTabFragment);
        RecyclerView badges = activity.findViewById(R.id.language_badges_container);
        Problem problem = ((JudgeTaskFragment) tab.getChildFragmentManager().getFragments().get(0)).getProblem();
        // The language must be one of the problem's languages. Otherwise indexOf gives -1, no
        // holder is found and the click throws.
        int position = problem.getLanguages().indexOf(language);
        badges.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Up to 10 settles until the editor has text, that is, until the code tab has loaded.
        for (int i = 0; i < 10 && code(activity).getText().length() == 0; i++) {
            AppRun.settle();
        }
        return activity;
    }

    private static EditText code(Activity activity) {
        return activity.findViewById(R.id.code_view);
    }

    /** Writes the code into the editor and runs it; returns the activity showing the results. */
    private static Activity run(Activity activity, String source) {
        code(activity).setText(source);
        activity.findViewById(R.id.run_code).performClick();
        // Up to 10 settles until the result list has items, then one more settle so the screen
        // shows the results.
        for (int i = 0; i < 10 && ((RecyclerView) activity.findViewById(R.id.judge_result_recycler_view)).getAdapter().getItemCount() == 0; i++) {
            AppRun.settle();
        }
        AppRun.settle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static List<Boolean> passed(Activity activity, RecyclerView cases) {
        List<Boolean> passed = new ArrayList<>();
        int correct = activity.getResources().getColor(R.color.correct_text);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) cases.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The row as the list shows it when scrolled to.
            RecyclerView.ViewHolder row = adapter.createViewHolder(cases, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView title = row.itemView.findViewById(R.id.test_case_title);
            // A case counts as passed when its title is drawn in the correct_text color.
            passed.add(title.getCurrentTextColor() == correct);
        }
        return passed;
    }

    private static List<Integer> solved(String email) {
        State state = StubServer.start().getState();
        return state.getSolvedProblems(state.findByEmail(email));
    }

    private static List<String> titles(RecyclerView recycler) {
        List<String> titles = new ArrayList<>();
        // getCurrentList returns the adapter's whole list, not just the rows on screen.
        for (Problem problem : ((JudgeProblemAdapter) recycler.getAdapter()).getCurrentList()) {
            titles.add(problem.getTitle());
        }
        return titles;
    }

    /** Picks the spinner entry with this label, as a tap in its drop-down would. */
    private static void select(Fragment fragment, int spinnerId, String label) {
        Spinner spinner = fragment.requireView().findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The item is compared to the label with equals, so only String entries can match.
            if (label.equals(spinner.getItemAtPosition(i))) {
                // With real spinner selection, the listener fires once the spinner lays out, which
                // is why the selection is followed by a settle.
                spinner.setSelection(i);
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("No " + label + " in the spinner");
    }

    private static void clickDialogButton(Activity activity, int which) {
        androidx.fragment.app.FragmentManager manager = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager();
        for (Fragment fragment : allFragments(manager)) {
            // The first DialogFragment with a live dialog gets the click.
            if (fragment instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) fragment).getDialog() != null) {
                android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) fragment).getDialog();
                // Both AlertDialog kinds are handled; any other dialog type makes the cast fail.
                if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                    ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
                } else {
                    ((android.app.AlertDialog) dialog).getButton(which).performClick();
                }
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("No dialog shown");
    }

    private static List<Fragment> allFragments(androidx.fragment.app.FragmentManager manager) {
        List<Fragment> all = new ArrayList<>();
        // Each fragment is added before its own children, through every level of nesting.
        for (Fragment fragment : manager.getFragments()) {
            all.add(fragment);
            all.addAll(allFragments(fragment.getChildFragmentManager()));
        }
        return all;
    }
}
