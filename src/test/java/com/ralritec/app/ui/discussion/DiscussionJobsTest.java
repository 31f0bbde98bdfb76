/*
 * Drives the Q&A screens end to end under Robolectric. Each test signs up a new user, opens the
 * Discuss tab, and acts through real views, toolbar search, popup menus and dialogs. It then
 * checks the screen text or the state the stub server recorded. The private helpers at the bottom
 * wrap each gesture with AppRun.settle so the app's queued work runs before the next assertion.
 * row scrolls the visible RecyclerView to find a post, choose scans the window views from the
 * newest down for a popup menu list, and pass moves the main looper's clock forward for delayed
 * steps.
 */
package com.ralritec.app.ui.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.views.MentionAutoComlateView;
import com.ralritec.app.views.SearchViewInterop;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The Q&A jobs: listing and searching questions, asking, answering, voting, reporting. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionJobsTest {
    /**
     * The three titles are checked both by presence and by position in the joined screen text.
     * TUPLES and LOOP are expected under the python tag and FILES only under java.
     */
    private static final String TUPLES = "What is the difference between a list and a tuple?";
    private static final String LOOP = "Why does my for loop skip the last item?";
    private static final String FILES = "How do I read a file line by line in Java?";

    /**
     * Walks the filter spinner through positions 0 to 2 while changing the search, re-reading the
     * whole screen text after each step. indexOf comparisons check order: TUPLES comes before LOOP
     * in the default ordering, and LOOP comes first after position 1.
     */
    @Test
    public void listsQuestionsInEachOrderingAndSearchesByTextAndTag() {
        AppRun.signUp("Quinn");
        Activity home = openDiscussTab();
        Spinner filter = home.findViewById(R.id.filter_spinner);

        // A python search must leave FILES out, so the list is filtered and not only reordered.
        search(home, "python");
        String trending = AppRun.texts(home);
        // The indexOf(TUPLES) >= 0 part is needed because a missing TUPLES gives -1, which would
        // be less than any index of LOOP and pass the order check.
        assertTrue(trending, trending.indexOf(TUPLES) >= 0 && trending.indexOf(TUPLES) < trending.indexOf(LOOP));
        assertFalse(trending, trending.contains(FILES));

        // Position 1 reorders the same python results, so the query stays in force across the
        // spinner change.
        filter.setSelection(1);
        AppRun.settle();
        String recent = AppRun.texts(home);
        assertTrue(recent, recent.indexOf(LOOP) >= 0 && recent.indexOf(LOOP) < recent.indexOf(TUPLES));

        search(home, "java");
        String byTag = AppRun.texts(home);
        assertTrue(byTag, byTag.contains(FILES));
        assertFalse(byTag, byTag.contains(LOOP) || byTag.contains(TUPLES));

        // Position 2 keeps FILES but drops both python titles once searched, so those two seeded
        // questions are expected to have answers.
        filter.setSelection(2);
        AppRun.settle();
        assertTrue(AppRun.texts(home), AppRun.texts(home).contains(FILES));
        search(home, "python");
        String unanswered = AppRun.texts(home);
        assertFalse(unanswered, unanswered.contains(TUPLES) || unanswered.contains(LOOP));

        // Back at position 0, a text search for "tuple" must match question text rather than a
        // tag, leaving only TUPLES.
        filter.setSelection(0);
        AppRun.settle();
        search(home, "tuple");
        String byText = AppRun.texts(home);
        assertTrue(byText, byText.contains(TUPLES));
        assertFalse(byText, byText.contains(LOOP) || byText.contains(FILES));
    }

    /**
     * Tries to post without a title to see the validation error, then posts with one. It opens the
     * link through the post's URL span, edits the question, and finds it again through search and
     * the filter at position 3.
     */
    @Test
    public void asksAQuestionWithTagsOpensItsThreadAndEditsIt() throws PackageManager.NameNotFoundException {
        AppRun.signUp("Ravi");
        Activity home = openDiscussTab();
        // The nanoTime suffix makes the title unique, so later searches and the mine filter can
        // match only this question.
        String title = "How do closures capture variables " + System.nanoTime() + "?";

        // click returns the same activity so it can be passed to follow; the activity follow gives
        // back must show DiscussionPostFragment.
        Activity ask = AppRun.follow(click(home, R.id.fab));
        assertTrue(String.valueOf(AppRun.shown(ask)), AppRun.shown(ask) instanceof DiscussionPostFragment);
        ((TextView) ask.findViewById(R.id.input_post)).setText("Inside a loop each closure sees the last value: https://example.com/closures");
        ((TextView) ask.findViewById(R.id.input_tags)).setText("closures scope ");
        // With the title still empty, the form must stay open and show the title error string.
        click(ask, R.id.write_page_post_btn);
        assertTrue(AppRun.texts(ask), AppRun.texts(ask).contains(ask.getString(R.string.discussion_post_title_error)));

        ((TextView) ask.findViewById(R.id.input_title)).setText(title);
        Activity thread = AppRun.follow(click(ask, R.id.write_page_post_btn));
        assertTrue(String.valueOf(AppRun.shown(thread)), AppRun.shown(thread) instanceof DiscussionThreadFragment);
        String shown = AppRun.texts(thread);
        assertTrue(shown, shown.contains(title) && shown.contains("scope") && shown.contains("each closure sees"));
        // Typing "closures scope " with a trailing space is expected to give two tags, each its
        // own view, so they appear on separate lines of the joined text.
        assertTrue(shown, shown.contains("\nclosures\nscope\n"));
        // Its web link opens in the phone's browser.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.BrowserActivity");
        // Robolectric's package manager knows no browser, so an activity with an https VIEW filter
        // is registered for the link to resolve to.
        shadowOf(thread.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(thread.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Clicks the first TextFormatter.UrlSpan in the message, as a tap would. If nothing
        // started, getNextStartedActivity returns null, and the ternary turns that into a failed
        // equals instead of a NullPointerException.
        TextView message = row(thread, title).findViewById(R.id.post_message);
        ((Spanned) message.getText()).getSpans(0, message.length(), TextFormatter.UrlSpan.class)[0].onClick(message);
        Intent opened = shadowOf(thread).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/closures"), opened == null ? null : opened.getData());

        // Opens the edit screen from the row's overflow menu and saves it unchanged. Reopening the
        // thread through search must still show both tags, so an edit round trip keeps them.
        row(thread, title).findViewById(R.id.btn_more).performClick();
        choose(thread, R.id.action_edit);
        Activity edit = AppRun.follow(thread);
        click(edit, R.id.write_page_post_btn);
        search(home, title);
        String edited = AppRun.texts(openQuestion(home, title));
        assertTrue(edited, edited.contains("\nclosures\nscope\n"));

        ((Spinner) home.findViewById(R.id.filter_spinner)).setSelection(3);
        AppRun.settle();
        String mine = AppRun.texts(home);
        assertTrue(mine, mine.contains(title));
        assertFalse(mine, mine.contains(TUPLES));
    }

    /**
     * Answers FILES with a mention picked from the autocomplete, checks the answer through the
     * filter at position 4, then edits it inline and deletes it. Each change is checked again
     * after reopening the thread.
     */
    @Test
    public void answersMentioningAUserOpensItFromMyAnswersThenEditsAndDeletesTheAnswer() {
        AppRun.signUp("Sana");
        Activity home = openDiscussTab();
        search(home, "line by line");
        Activity thread = openQuestion(home, FILES);

        MentionAutoComlateView input = thread.findViewById(R.id.input_post);
        input.setText("Try a BufferedReader, as ");
        input.setSelection(input.length());
        // Appending at the end of the text, after setSelection, leaves the cursor after "@Mir", so
        // the autocomplete filters on the typed name.
        input.getText().append("@Mir");
        AppRun.settle();
        // onCommitCompletion is called the way a keyboard reports a picked suggestion; the
        // expected answer text shows the full name was inserted in place of "@Mir".
        input.onCommitCompletion(new CompletionInfo(0, 0, null));
        input.append("showed.");
        click(thread, R.id.write_page_post_btn);
        // Lets 400 ms of looper time pass so the app's delayed steps after posting have run before
        // the thread text is read.
        pass(400);
        String answered = AppRun.texts(thread);
        assertTrue(answered, answered.contains("Try a BufferedReader, as Mira Stone showed."));
        ((Spinner) home.findViewById(R.id.filter_spinner)).setSelection(4);
        AppRun.settle();
        thread = openQuestion(home, FILES);
        assertTrue(AppRun.texts(thread), AppRun.texts(thread).contains("without loading all of it"));
        ((Spinner) home.findViewById(R.id.filter_spinner)).setSelection(0);
        AppRun.settle();
        View answer = row(thread, "Try a BufferedReader, as Mira Stone showed.");
        Spanned message = (Spanned) ((TextView) answer.findViewById(R.id.post_message)).getText();
        // Exactly one MentionSpan must survive posting, so the inserted name is stored as a
        // mention and not as plain text.
        assertEquals(1, message.getSpans(0, message.length(), MentionAutoComlateView.MentionSpan.class).length);
        answer.findViewById(R.id.btn_more).performClick();
        choose(thread, R.id.action_edit);
        // row with null text returns the row that has a save button, which is the answer now in
        // inline edit.
        View editor = row(thread, null);
        ((TextView) editor.findViewById(R.id.post_message)).setText("Use Files.lines to stream it.");
        editor.findViewById(R.id.save_button).performClick();
        AppRun.settle();

        // Reopening reloads the thread, so the checks see the saved text and not the editor's
        // local text.
        thread = openQuestion(home, FILES);
        String edited = AppRun.texts(thread);
        assertTrue(edited, edited.contains("Use Files.lines to stream it."));
        assertFalse(edited, edited.contains("BufferedReader"));
        row(thread, "Use Files.lines").findViewById(R.id.btn_more).performClick();
        choose(thread, R.id.action_delete);
        // Confirms the delete dialog. The answer must vanish from the open thread, and again after
        // a reload.
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppRun.texts(thread), AppRun.texts(thread).contains("Use Files.lines"));

        thread = openQuestion(home, FILES);
        assertFalse(AppRun.texts(thread), AppRun.texts(thread).contains("Use Files.lines"));
    }

    /**
     * Votes the seeded question up and one answer down, then reopens the thread so the counts come
     * from reloaded data. It then asks a new question, answers it as the same user, and accepts
     * that answer.
     */
    @Test
    public void votesOnAQuestionAndAnAnswerAndTheAuthorAcceptsAnAnswer() {
        AppRun.signUp("Una");
        Activity home = openDiscussTab();
        search(home, "tuple");
        Activity thread = openQuestion(home, TUPLES);
        row(thread, TUPLES).findViewById(R.id.vote_up).performClick();
        row(thread, "dictionary keys").findViewById(R.id.vote_down).performClick();
        AppRun.settle();

        thread = openQuestion(home, TUPLES);
        // The expected +3 and -1 are the seeded counts after one up vote and one down vote.
        assertEquals("+3", ((TextView) row(thread, TUPLES).findViewById(R.id.vote_count)).getText().toString());
        assertEquals("-1", ((TextView) row(thread, "dictionary keys").findViewById(R.id.vote_count)).getText().toString());

        String title = "Is a set ordered " + System.nanoTime() + "?";
        Activity own = AppRun.follow(click(home, R.id.fab));
        ((TextView) own.findViewById(R.id.input_title)).setText(title);
        ((TextView) own.findViewById(R.id.input_tags)).setText("sets collections ");
        // Posting lands on the new question's thread, so own now refers to the thread where the
        // author answers.
        own = AppRun.follow(click(own, R.id.write_page_post_btn));
        ((TextView) own.findViewById(R.id.input_post)).setText("No, iterate over sorted(s) for an order.");
        click(own, R.id.write_page_post_btn);
        pass(400);
        // The accept button is pressed on the author's own question; after a search and reopen,
        // the answer's solved border must be visible.
        row(own, "iterate over sorted").findViewById(R.id.solved_answer_button).performClick();
        AppRun.settle();

        search(home, title);
        thread = openQuestion(home, title);
        assertEquals(View.VISIBLE, row(thread, "iterate over sorted").findViewById(R.id.solved_answer_border).getVisibility());
    }

    /**
     * Reports a seeded answer with the first reason, then reads the newest report the stub server
     * stored and checks its user, item type and reason.
     */
    @Test
    public void reportsAnAnswer() {
        String email = AppRun.signUp("Vera");
        Activity home = openDiscussTab();
        search(home, "range");
        Activity thread = openQuestion(home, LOOP);
        row(thread, "range starts at 1").findViewById(R.id.btn_more).performClick();
        choose(thread, R.id.action_report);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks list index 0 in the dialog, then compares the stored reason with
        // report_option_values[0], so the mapping from index to value is checked rather than a
        // literal.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        // The newest report is the last one in the stub server's list.
        State state = StubServer.start().getState();
        JsonObject report = state.getReports().get(state.getReports().size() - 1);
        assertEquals(state.findByEmail(email).getId(), report.get("userId").getAsInt());
        assertEquals(2, report.get("itemType").getAsInt());
        assertEquals(thread.getResources().getIntArray(R.array.report_option_values)[0], report.get("reason").getAsInt());
    }

    /** Launches signed in and taps the Discuss tab. */
    private static Activity openDiscussTab() {
        Activity home = AppRun.launch();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(4);
        AppRun.settle();
        return home;
    }

    /** Opens the toolbar's search and submits the query. */
    private static void search(Activity activity, String query) {
        // The search view exists only after the item is expanded, so expanding and settling come
        // before setQuery; passing true submits the query as the keyboard's search key would.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        AppRun.settle();
        ((SearchViewInterop) item.getActionView()).setQuery(query, true);
        AppRun.settle();
    }

    /** Clicks the view and lets the app finish what it starts. */
    private static Activity click(Activity activity, int id) {
        // The same activity is returned so a call can be handed straight to AppRun.follow.
        activity.findViewById(id).performClick();
        AppRun.settle();
        return activity;
    }
    /** Taps the question's row in the list and returns the thread screen it opens. */
    private static Activity openQuestion(Activity home, String title) {
        // follow on home is expected to give the activity now showing the thread.
        row(home, title).performClick();
        return AppRun.follow(home);
    }

    /**
     * The list row showing the text, or (for null) the row in inline edit, scrolling the screen's
     * list from the top as a user would to find it.
     */
    private static View row(Activity activity, String text) {
        // Makes up to eight passes. The first pass checks the rows already laid out, then jumps to
        // the top. Each later pass checks and then scrolls half the list height, for example 500
        // pixels on a 1000-pixel list. Rows are checked at the top and at six half-heights below
        // it.
        RecyclerView list = AppRun.visibleList(activity.getWindow().getDecorView());
        for (int page = 0; page < 8; page++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // A null text looks for the inline editor by its save button. Otherwise the match
                // is a substring of the row's joined text, so a prefix such as "Use Files.lines"
                // is enough.
                if (text == null ? child.findViewById(R.id.save_button) != null : AppRun.textsOf(child).contains(text)) {
                    return child;
                }
            }
            if (page == 0) {
                list.scrollToPosition(0);
            } else {
                list.scrollBy(0, list.getHeight() / 2);
            }
            AppRun.settle();
        }
        // The failure message carries the whole screen text so a missing row can be traced from
        // the test log.
        throw new AssertionError("No row with " + text + " in\n" + AppRun.texts(activity));
    }

    /** Taps the item of the popup menu that is showing. */
    private static void choose(Activity activity, int itemId) {
        AppRun.settle();
        // Robolectric's window manager shadow lists the attached window views. The popup menu has
        // its own window, so windows are walked from the last one back.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView list = AppRun.findList(windows.get(w));
            if (list == null) {
                continue;
            }
            // Only MenuItem entries are compared by id, and a match is clicked with its adapter id
            // as a tap would send it.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    AppRun.settle();
                    return;
                }
            }
        }
        // Reached only when no window holds a list with that menu id.
        throw new AssertionError("No popup menu item " + itemId);
    }

    /** Lets the given time pass on the main looper (for the app's delayed steps), then settles. */
    private static void pass(long millis) {
        // idleFor advances the paused main looper's clock by the given time and runs the tasks
        // that fall due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppRun.settle();
    }
}
