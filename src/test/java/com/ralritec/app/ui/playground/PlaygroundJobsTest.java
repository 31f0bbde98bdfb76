/*
 * Drives the playground screens end to end under Robolectric. Each test signs users up through
 * AppRun, sometimes seeds codes over the web service with save, launches HomeActivity and works
 * real views. It then checks the texts on screen against the StubServer state or the app's local
 * database. Each private helper wraps one user gesture, such as choosing a filter, a dialog row, a
 * keyboard key, a popup entry or Back, and ends by calling AppRun.settle, so the next step sees
 * its effect. The setup and teardown pair sets a system property around every test and then clears
 * it, which controls when spinners report a selection.
 */
package com.ralritec.app.ui.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.views.playground.CodeView;
import com.ralritec.core.models.Code;
import com.ralritec.core.room.DatabaseCallback;
import com.ralritec.core.web.CodeResult;
import com.ralritec.core.web.ParamMap;

import com.ralritec.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The playground jobs: code lists, the editor, running, saving and code comments, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaygroundJobsTest {
    @Before
    public void deviceLikeSetup() {
        // Spinners tell their listener of a selection on the next layout, as on a device, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Runs after each test and removes the property, so later test classes in the same JVM get
     * Robolectric's default spinner handling.
     */
    @After
    public void restoreSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void listsMyCodesAndPublicCodesAndSearches() {
        // A nanosecond stamp goes into every name. Codes that other tests left on the same
        // StubServer then cannot satisfy the contains checks below.
        long tag = System.nanoTime();
        // The save helper acts as whoever is signed in. Bob's two codes are saved first, then Ann
        // signs up, so the last two saves and the launched app belong to Ann.
        AppRun.signUp("Bob");
        save("Bob sorter " + tag, "py", true);
        save("Bob secret " + tag, "py", false);
        AppRun.signUp("Ann");
        save("Ann hello " + tag, "java", false);
        save("Ann parser " + tag, "py", false);

        HomeActivity home = (HomeActivity) AppRun.launch();
        CodesFragment codes = openCodesTab(home);

        // The default list is expected to hold public codes only. Bob's public code shows, while
        // Bob's private code and Ann's private code do not.
        AppRun.layout(home);
        String publicList = AppRun.texts(home);
        assertTrue(publicList, publicList.contains("Bob sorter " + tag));
        assertFalse(publicList, publicList.contains("Bob secret " + tag));
        assertFalse(publicList, publicList.contains("Ann hello " + tag));

        // Position 3 of the filter is expected to list the signed-in user's codes: both of Ann's
        // and none of Bob's.
        showFilter(codes, 3);
        AppRun.layout(home);
        String mine = AppRun.texts(home);
        assertTrue(mine, mine.contains("Ann hello " + tag));
        assertTrue(mine, mine.contains("Ann parser " + tag));
        assertFalse(mine, mine.contains("Bob sorter " + tag));

        // The search is expected to narrow the current list to names matching the query, so only
        // the parser code remains.
        search(home, "parser");
        AppRun.layout(home);
        String found = AppRun.texts(home);
        assertTrue(found, found.contains("Ann parser " + tag));
        assertFalse(found, found.contains("Ann hello " + tag));
    }

    @Test
    public void newCodeFromATemplateIsEditedRunAndShowsItsOutputOrError() {
        AppRun.signUp("Eve");
        HomeActivity home = (HomeActivity) AppRun.launch();
        CodesFragment codes = openCodesTab(home);
        showFilter(codes, 3);

        // Eve has no codes yet, so the list shows its empty-state button. That button opens the
        // language dialog, and choosing Python leads to the editor with a template already filled
        // in.
        codes.getView().findViewById(R.id.no_codes_button).performClick();
        AppRun.settle();
        pickItem(home.getString(R.string.playground_choose_language_title), "Python");
        Activity editorScreen = AppRun.follow(home);
        CodeView editor = editorScreen.findViewById(R.id.editor);
        assertEquals("print(\"Hello, World!\")\n", editor.getText().toString());

        // The text stops before the closing parenthesis and the cursor is moved to the end.
        // Tapping the ")" key therefore has to insert at the cursor for the assert to match.
        editor.setText("x = 6 * 7\nprint(\"Answer\", x");
        editor.setSelection(editor.length());
        keyboardKey(editorScreen, ")").performClick();
        assertEquals("x = 6 * 7\nprint(\"Answer\", x)", editor.getText().toString());

        // With x = 6 * 7 = 42, the printed line is "Answer 42" followed by a newline.
        String output = run(editorScreen);
        assertEquals("Answer 42\n", output);

        // A failing program is expected to put the error message into the same output view instead
        // of printing text.
        editor.setText("print(1 / 0)\n");
        output = run(editorScreen);
        assertTrue(output, output.contains("ZeroDivisionError: division by zero"));

        goBack(editorScreen, home);
        // Filter 0 must show the floating add button. The test asserts the button is shown before
        // it taps it, because an invisible view would still accept performClick.
        showFilter(codes, 0);
        View add = codes.getView().findViewById(R.id.fab);
        assertTrue(add.isShown());
        add.performClick();
        AppRun.settle();
        pickItem(home.getString(R.string.playground_choose_language_title), "Web");
        Activity webScreen = AppRun.follow(home);
        CodeView web = webScreen.findViewById(R.id.editor);
        // Appending ">" after "<p" goes through the Editable, as typed text does. The editor is
        // expected to add the matching "</p>", which turns "<p" into "<p></p>".
        web.setText("<h1>Made by Eve</h1>\n<p");
        web.setSelection(web.length());
        web.getText().append(">");
        assertEquals("<h1>Made by Eve</h1>\n<p></p>", web.getText().toString());
        webScreen.findViewById(R.id.run_code).performClick();
        AppRun.settle();
        // A Web code is shown in the screen's WebView. The HTML of the last loadDataWithBaseURL
        // call, read through the shadow, has to contain the heading.
        String page = shadowOf((WebView) webScreen.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Made by Eve</h1>"));
    }

    @Test
    public void codeIsSavedRenamedMadePublicAndDeletedLocallyAndOnTheServer() {
        long tag = System.nanoTime();
        String name = "Sam first " + tag;
        String renamed = "Sam renamed " + tag;
        AppRun.signUp("Sam");
        HomeActivity home = (HomeActivity) AppRun.launch();
        CodesFragment codes = openCodesTab(home);
        showFilter(codes, 3);
        codes.getView().findViewById(R.id.no_codes_button).performClick();
        AppRun.settle();
        pickItem(home.getString(R.string.playground_choose_language_title), "Python");
        Activity editorScreen = AppRun.follow(home);
        ((CodeView) editorScreen.findViewById(R.id.editor)).setText("print(\"kept\")\n");

        // The save menu item opens a dialog that asks for a name. The positive button sends the
        // code to the server.
        shadowOf(editorScreen).clickMenuItem(R.id.action_save);
        AppRun.settle();
        AlertDialog saveDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) saveDialog.findViewById(R.id.input_text)).setText(name);
        saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // The saved code has to carry the editor's text and start out private.
        JsonObject saved = serverCode(name);
        assertEquals("print(\"kept\")\n", saved.get("sourceCode").getAsString());
        assertFalse(saved.get("isPublic").getAsBoolean());
        // After saving, the editor screen is expected to show the new name.
        assertTrue(AppRun.texts(editorScreen), AppRun.texts(editorScreen).contains(name));

        goBack(editorScreen, home);
        // Choosing 0 and then 3 makes the spinner report a new selection of 3. Selecting the
        // position that is already chosen would not notify its listener.
        showFilter(codes, 0);
        showFilter(codes, 3);
        assertTrue(AppRun.texts(home), AppRun.texts(home).contains(name));
        // Besides the server, the save has to reach the local database.
        assertTrue(localCodeNames().contains(name));

        rowMenu(codes, name, home.getString(R.string.action_rename));
        AlertDialog renameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) renameDialog.findViewById(R.id.input_text)).setText(renamed);
        renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // The renamed code has the same server id, so renaming updates the existing code and
        // creates no second one.
        assertEquals(saved.get("id"), serverCode(renamed).get("id"));
        assertTrue(AppRun.texts(home), AppRun.texts(home).contains(renamed));

        // The code was saved as private, so switching the public flag once has to make it public
        // on the server.
        rowMenu(codes, renamed, home.getString(R.string.action_switch_public));
        assertTrue(serverCode(renamed).get("isPublic").getAsBoolean());

        // Delete asks for confirmation, and the positive button of that dialog carries out the
        // deletion. After it, neither the server map nor the list may hold the code.
        rowMenu(codes, renamed, home.getString(R.string.action_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertFalse(StubServer.start().getState().getCodes().containsKey(saved.get("id").getAsInt()));
        assertFalse(AppRun.texts(home), AppRun.texts(home).contains(renamed));
    }

    @Test
    public void codeCommentsArePostedRepliedVotedAndDeleted() {
        long tag = System.nanoTime();
        String name = "Ola shared " + tag;
        AppRun.signUp("Ola");
        // Ola saves a public code and then Pam signs up. The comments below are written by an
        // account other than the code's owner.
        int codeId = save(name, "py", true).getCode().getId();
        AppRun.signUp("Pam");
        HomeActivity home = (HomeActivity) AppRun.launch();
        openCodesTab(home);
        row(home, name).performClick();
        Activity editorScreen = AppRun.follow(home);
        AppRun.layout(editorScreen);

        editorScreen.findViewById(R.id.code_comments_button).performClick();
        AppRun.layout(editorScreen);
        // The comments list is a child fragment of the fragment the editor screen shows, held in
        // comments_container.
        CodeCommentFragment comments = (CodeCommentFragment) AppRun.shown(editorScreen).getChildFragmentManager()
                .findFragmentById(R.id.comments_container);
        comments.getView().findViewById(R.id.fab).performClick();
        AppRun.settle();
        postComment(comments, "Nice one " + tag);
        // Looks the row up again before voting and before replying, because posting and settling
        // can rebind the list's rows.
        row(editorScreen, "Nice one " + tag).findViewById(R.id.vote_up).performClick();
        AppRun.settle();
        // The reply button aims the next post at this comment, so the second postComment call
        // creates a reply.
        row(editorScreen, "Nice one " + tag).findViewById(R.id.reply_button).performClick();
        AppRun.settle();
        postComment(comments, "Agreed " + tag);

        JsonObject top = serverComment(codeId, "Nice one " + tag);
        JsonObject reply = serverComment(codeId, "Agreed " + tag);
        // One up vote gives a count of 1, and the reply's parentId must be the top comment's id.
        assertEquals(1, top.get("votes").getAsInt());
        assertEquals(top.get("id"), reply.get("parentId"));

        // The reply is deleted through its row menu and the confirmation dialog. Only the top
        // comment may remain, which shows that deleting a reply leaves its parent in place.
        row(editorScreen, "Agreed " + tag).findViewById(R.id.menu_button).performClick();
        AppRun.settle();
        clickPopupEntry(editorScreen.getString(R.string.action_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        List<JsonObject> left = StubServer.start().getState().getCodeComments(codeId);
        assertEquals(1, left.size());
        assertEquals(top.get("id"), left.get(0).get("id"));
    }

    @Test
    public void aLessonsCodeExampleOpensInThePlaygroundAndRuns() {
        AppRun.signUp("Tia");
        HomeActivity home = (HomeActivity) AppRun.launch();
        // Tab 0 holds the courses. The lesson's "Try it yourself" link opens the playground with
        // the lesson's example, and running it prints "Hello".
        home.selectTab(0);
        AppRun.settle();
        AppRun.tap(home, "Python Basics");
        Activity course = AppRun.follow(home);
        AppRun.tap(course, "Your First Program");
        Activity lesson = AppRun.follow(course);
        AppRun.tap(lesson, "Try it yourself");
        Activity editorScreen = AppRun.follow(lesson);
        assertEquals("print(\"Hello\")", ((CodeView) editorScreen.findViewById(R.id.editor)).getText().toString());
        assertEquals("Hello\n", run(editorScreen));
    }

    /**
     * Tab 3 is expected to host CodesFragment. The cast fails the test if another fragment is
     * shown.
     */
    private static CodesFragment openCodesTab(HomeActivity home) {
        home.selectTab(3);
        AppRun.settle();
        return (CodesFragment) AppRun.shown(home);
    }

    /** Picks the spinner entry of the codes filter, as a user would in its drop-down. */
    private static void showFilter(CodesFragment codes, int position) {
        Spinner filter = codes.getView().findViewById(R.id.filter_spinner);
        // Under the property set in setup, the listener is not told at once. The AppRun.settle
        // call that follows gives the selection its chance to reach the fragment.
        filter.setSelection(position);
        AppRun.settle();
    }

    /** Taps the row with the given text in the open list dialog of the given title. */
    private static void pickItem(String title, String item) {
        // Works on the latest dialog. The title is used only in the failure message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares String.valueOf of each adapter item with the text, which suits adapters
            // whose items are the shown strings.
            if (String.valueOf(list.getAdapter().getItem(i)).equals(item)) {
                // performItemClick needs a row view. A fresh one from the adapter serves here,
                // because the dialog's list may not have laid out its children.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("No " + item + " in " + title);
    }

    private static Button keyboardKey(Activity activity, String symbol) {
        // The keys are the children of the first child of code_keyboard. Each of them is cast to
        // Button while it is checked.
        ViewGroup keys = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.code_keyboard)).getChildAt(0);
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (((Button) keys.getChildAt(i)).getText().toString().equals(symbol)) {
                return (Button) keys.getChildAt(i);
            }
        }
        throw new AssertionError("No key " + symbol);
    }

    /** Taps Run and waits for the output sheet to show what the server's run printed. */
    private static String run(Activity activity) {
        TextView output = activity.findViewById(R.id.code_output_text);
        // Clears the output first, so text left from an earlier run cannot end the wait early.
        output.setText("");
        activity.findViewById(R.id.run_code).performClick();
        // Settles up to 40 times and stops at the first non-empty output. If nothing arrives in
        // time, the result is an empty string.
        for (int i = 0; i < 40 && output.getText().length() == 0; i++) {
            AppRun.settle();
        }
        return output.getText().toString();
    }

    private static void postComment(CodeCommentFragment comments, String text) {
        ((EditText) comments.getView().findViewById(R.id.input_post)).setText(text);
        comments.getView().findViewById(R.id.post_button).performClick();
        AppRun.settle();
        AppRun.layout(comments.getActivity());
    }

    /** The server's comment with that message on the code. */
    private static JsonObject serverComment(int codeId, String message) {
        for (JsonObject comment : StubServer.start().getState().getCodeComments(codeId)) {
            if (comment.get("message").getAsString().equals(message)) {
                return comment;
            }
        }
        throw new AssertionError("No comment " + message);
    }

    /** The list row (a direct child of a RecyclerView) showing the text. */
    private static View row(Activity activity, String text) {
        AppRun.layout(activity);
        // The text has to sit inside a RecyclerView row. The loop below climbs the parents until
        // it reaches the view whose parent is the list.
        View row = AppRun.find(activity.getWindow().getDecorView(), text);
        if (row == null) {
            throw new AssertionError("No " + text + " in\n" + AppRun.texts(activity));
        }
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the entry of the popup menu just opened. */
    private static void clickPopupEntry(String entry) {
        // The popup opens in its own window, so its list is taken from the application's latest
        // popup window and not from the activity.
        ListView menu = AppRun.findList(shadowOf(App.getInstance()).getLatestPopupWindow().getContentView());
        for (int j = 0; j < menu.getAdapter().getCount(); j++) {
            if (String.valueOf(menu.getAdapter().getItem(j)).equals(entry)) {
                menu.performItemClick(menu.getAdapter().getView(j, null, menu), j, menu.getAdapter().getItemId(j));
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("No menu entry " + entry);
    }

    /** Leaves the screen as Back does: it finishes and the screen below comes to the front again. */
    private static void goBack(Activity screen, Activity below) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Runs the finish and the pause, stop and destroy callbacks on the top screen. It removes
        // the screen's window views at once, then restarts, starts and resumes the screen below,
        // as a return from another activity does.
        screen.finish();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        instrumentation.callActivityOnDestroy(screen);
        screen.getWindowManager().removeViewImmediate(screen.getWindow().getDecorView());
        instrumentation.callActivityOnRestart(below);
        instrumentation.callActivityOnStart(below);
        instrumentation.callActivityOnResume(below);
        AppRun.settle();
    }

    /** The server's code of that name. */
    private static JsonObject serverCode(String name) {
        // Returns the first server code with that name. The nanosecond stamps in the names keep
        // the match unique.
        for (JsonObject code : StubServer.start().getState().getCodes().values()) {
            if (code.get("name").getAsString().equals(name)) {
                return code;
            }
        }
        throw new AssertionError("No code named " + name + " on the server");
    }

    /** Names of the signed-in user's codes in the app's local database. */
    private static List<String> localCodeNames() {
        CompletableFuture<List<Code>> loaded = new CompletableFuture<>();
        App.getInstance().getDatabase().loadCodes(true, "", new DatabaseCallback() {
            @Override
            public void onSuccess(Object result) {
                // The result is cast to a list of Code. On error the future completes with an
                // empty list, so the caller's contains check reports the miss instead of the test
                // hanging on an error.
                loaded.complete((List<Code>) result);
            }

            @Override
            public void onError() {
                loaded.complete(new ArrayList<>());
            }
        });
        List<String> names = new ArrayList<>();
        // join blocks until one of the callbacks completes the future.
        for (Code code : loaded.join()) {
            names.add(code.getName());
        }
        return names;
    }

    /** Opens the menu of the list row showing the code's name and taps the entry. */
    private static void rowMenu(CodesFragment codes, String name, String entry) {
        // Only the laid-out children of the list are searched, so the row has to be on screen.
        RecyclerView list = codes.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView rowName = row.findViewById(R.id.code_name);
            if (rowName != null && rowName.getText().toString().equals(name)) {
                row.findViewById(R.id.menu_button).performClick();
                AppRun.settle();
                clickPopupEntry(entry);
                return;
            }
        }
        throw new AssertionError("No row " + name);
    }

    /** Types the query into the search box of the toolbar and submits it. */
    private static void search(Activity activity, String query) {
        // Expands the search item first, so its SearchView is live. The true argument to setQuery
        // submits the query.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        AppRun.settle();
    }

    /** Saves a code as the signed-in user through the app's web service, as another device would. */
    private static CodeResult save(String name, String language, boolean isPublic) {
        CompletableFuture<CodeResult> done = new CompletableFuture<>();
        // The request calls done::complete with the CodeResult when it finishes. The code body
        // prints the code's name.
        App.getInstance().getWebService().request(CodeResult.class, "Playground/SaveCode", ParamMap.create()
                .add("name", name)
                .add("language", language)
                .add("isPublic", isPublic)
                .add("code", "print('" + name + "')"), done::complete);
        // Settles up to 50 times until the callback has run, then requires a successful result.
        for (int i = 0; i < 50 && !done.isDone(); i++) {
            AppRun.settle();
        }
        assertTrue(done.join().isSuccessful());
        return done.join();
    }
}
