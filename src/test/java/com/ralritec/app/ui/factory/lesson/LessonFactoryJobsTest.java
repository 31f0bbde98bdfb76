/*
 * Exercises the lesson authoring flow, starting from a deep link into the launcher. The steps are:
 * choose a header, language and type; write in the lesson editor; preview; attach related lessons;
 * then submit or save a draft and manage it from the submissions list. Each test gets its factory
 * screen from openFactory and moves between screens with AppRun.follow, checking which fragment
 * each one shows. Screens that finish with a result are wired back to their caller by hand in
 * returnResult. click idles two seconds of looper time first, so the app takes clicks again.
 */
package com.ralritec.app.ui.factory.lesson;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.launcher.LauncherActivity;
import com.ralritec.app.views.SearchViewInterop;
import com.ralritec.app.views.playground.LessonEditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The lesson factory jobs: write, preview, relate, submit and manage lessons, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LessonFactoryJobsTest {
    /**
     * TEXT is over 256 characters, so it passes the submit length check that the short-lesson test
     * fails. Its opening words are searched for after preview and after edit.
     */
    private static final String TEXT = "A pointer holds the address of another value in memory. "
            + "Declaring int *p makes p a pointer to an int, and &x gives the address of x. "
            + "Reading *p follows the pointer to the value it points at, and writing *p changes it. "
            + "Pointers let functions change the values their callers pass and walk through arrays.";

    /**
     * Pressing next with an empty header must show an error and stay on the select-type screen.
     * The test then writes a full lesson, previews it, and adds one related lesson.
     */
    @Test
    public void createALessonWithRelevantContentAndPreviewIt() {
        Activity factory = openFactory();
        Activity selectType = startSubmission(factory);

        click(selectType, R.id.next_button);
        TextInputLayout header = selectType.findViewById(R.id.lesson_header_input_layout);
        assertNotNull(header.getError());
        // follow still gives a screen showing CreateLessonSelectTypeFragment, so the failed next
        // did not move on.
        assertTrue(AppRun.shown(AppRun.follow(selectType)) instanceof CreateLessonSelectTypeFragment);

        String title = "Pointers " + System.nanoTime();
        Activity creation = writeLesson(selectType, title, TEXT);

        click(creation, R.id.preview_button);
        Activity preview = AppRun.follow(creation);
        assertTrue(AppRun.shown(preview) instanceof CreateLessonPreviewFragment);
        String shown = AppRun.texts(preview);
        assertTrue(shown, shown.contains(title) && shown.contains("A pointer holds the address"));

        click(preview, R.id.btn_text_continue);
        Activity relevant = AppRun.follow(preview);
        assertTrue(AppRun.shown(relevant) instanceof RelevantContentFragment);
        click(relevant, R.id.add_button);
        Activity selection = AppRun.follow(relevant);
        // The selection screen finishes with the chosen lesson as its result. returnResult
        // delivers it to the relevant-content screen, and layout makes the new row readable.
        search(selection, "Loops");
        AppRun.row(selection, "Loops Explained").performClick();
        AppRun.settle();
        returnResult(selection, relevant);
        AppRun.layout(relevant);
        assertTrue(AppRun.texts(relevant), AppRun.textsOf(relevant.findViewById(R.id.relevant_lessons_recyclerView)).contains("Loops Explained"));
    }

    /**
     * Saves one lesson as a draft and submits another, then checks their statuses in the
     * submissions list. It then edits the draft from its preview, reopens it to confirm the edit
     * was stored, and deletes it.
     */
    @Test
    public void submitALessonThenOpenEditAndDeleteADraft() {
        Activity factory = openFactory();
        String draft = "Arrays " + System.nanoTime();
        Activity creation = writeLesson(startSubmission(factory), draft, TEXT);
        click(creation, R.id.save_button);
        // Confirming the save dialog must finish the creation screen, so the draft is stored
        // without going through preview.
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(creation.isFinishing());

        String title = "Pointers " + System.nanoTime();
        creation = writeLesson(startSubmission(factory), title, TEXT);
        click(creation, R.id.preview_button);
        Activity preview = AppRun.follow(creation);
        click(preview, R.id.btn_text_continue);
        Activity relevant = AppRun.follow(preview);
        // Submit asks for confirmation first; only after it does follow land on
        // SubmittedLessonsFragment.
        click(relevant, R.id.Submit_lesson_button);
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        Activity submitted = AppRun.follow(relevant);
        assertTrue(AppRun.shown(submitted) instanceof SubmittedLessonsFragment);
        AppRun.layout(submitted);
        // The submitted lesson is expected as Pending and the saved one as Draft, each found by
        // its unique title.
        assertTrue(AppRun.textsOf(AppRun.row(submitted, title)).contains("Pending"));
        assertTrue(AppRun.textsOf(AppRun.row(submitted, draft)).contains("Draft"));

        AppRun.row(submitted, draft).performClick();
        Activity open = AppRun.follow(submitted);
        assertTrue(AppRun.shown(open) instanceof LessonPreviewAndSubmitFragment);
        assertTrue(AppRun.texts(open), AppRun.texts(open).contains("A pointer holds the address"));

        // Edit is a toolbar action. The new text reaches the open preview only through the result
        // that returnResult hands back.
        clickMenu(open, R.id.action_edit_lesson);
        Activity edit = AppRun.follow(open);
        LessonEditText editor = edit.findViewById(R.id.editor);
        editor.setText(TEXT.replace("A pointer", "An edited pointer"));
        click(edit, R.id.save_button);
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        returnResult(edit, open);
        assertTrue(AppRun.texts(open), AppRun.texts(open).contains("An edited pointer holds the address"));

        // Going back and reopening the draft from a fresh list shows the edit was stored and not
        // only drawn on the open screen.
        open.onBackPressed();
        AppRun.settle();
        Activity list = reopenSubmissions(factory);
        AppRun.row(list, draft).performClick();
        Activity reopened = AppRun.follow(list);
        assertTrue(AppRun.texts(reopened), AppRun.texts(reopened).contains("An edited pointer holds the address"));
        reopened.onBackPressed();
        AppRun.settle();

        list = reopenSubmissions(factory);
        AppRun.row(list, draft).findViewById(R.id.menu_button).performClick();
        AppRun.choosePopupItem("Delete");
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        // Two seconds of looper time are idled so queued work from the delete runs before the list
        // is laid out and read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppRun.layout(list);
        assertFalse(AppRun.texts(list), AppRun.texts(list).contains(draft));
        // A freshly opened list must still lack the draft while keeping the submitted lesson.
        list = reopenSubmissions(factory);
        String left = AppRun.texts(list);
        assertTrue(left, left.contains(title) && !left.contains(draft));
    }

    /**
     * A header like the seeded "Loops Explained" makes next open SimilarContentFragment instead of
     * the editor. Going on from it opens LessonCreationFragment and finishes the similar screen.
     */
    @Test
    public void aTitleLikeExistingLessonsShowsThemBeforeWriting() {
        Activity selectType = startSubmission(openFactory());
        ((TextInputLayout) selectType.findViewById(R.id.lesson_header_input_layout)).getEditText().setText("Loops");
        ((Spinner) selectType.findViewById(R.id.lesson_language_spinner)).setSelection(1);
        ((Spinner) selectType.findViewById(R.id.lesson_type_spinner)).setSelection(1);
        click(selectType, R.id.next_button);
        Activity similar = AppRun.follow(selectType);
        assertTrue(AppRun.shown(similar) instanceof SimilarContentFragment);
        AppRun.layout(similar);
        assertTrue(AppRun.texts(similar), AppRun.texts(similar).contains("Loops Explained"));

        click(similar, R.id.next_button);
        Activity creation = AppRun.follow(similar);
        assertTrue(AppRun.shown(creation) instanceof LessonCreationFragment);
        assertTrue(similar.isFinishing());
    }

    /**
     * A short text triggers a "Lesson too short" dialog on submit. After it is dismissed, follow
     * gives back the same activity, so no new screen opened.
     */
    @Test
    public void aLessonUnder256CharactersIsNotSubmitted() {
        Activity creation = writeLesson(startSubmission(openFactory()), "Short " + System.nanoTime(), "Too short to teach much.");
        click(creation, R.id.preview_button);
        Activity preview = AppRun.follow(creation);
        click(preview, R.id.btn_text_continue);
        Activity relevant = AppRun.follow(preview);
        click(relevant, R.id.Submit_lesson_button);
        String shown = AppRun.textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Lesson too short"));
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.follow(relevant) == relevant);
    }

    /**
     * A stray [/h2] with no opening tag must not stop the preview from opening, and the text
     * before it must still show.
     */
    @Test
    public void aClosingHeaderTagWithoutItsOpeningTagStillPreviews() {
        Activity creation = writeLesson(startSubmission(openFactory()), "Headers " + System.nanoTime(), TEXT + " Arrays come next.[/h2]");
        click(creation, R.id.preview_button);
        Activity preview = AppRun.follow(creation);
        assertTrue(AppRun.shown(preview) instanceof CreateLessonPreviewFragment);
        assertTrue(AppRun.texts(preview), AppRun.texts(preview).contains("Arrays come next."));
    }

    // Helpers

    /** Signs up, launches and opens the lesson factory's link as the system would. */
    private static Activity openFactory() {
        AppRun.signUp("Lea");
        AppRun.launch();
        // The launcher is built with a VIEW intent for the factory link, as the system would
        // deliver it; setClass names the launcher directly, so no intent resolution is involved.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learnapp.example/lesson-factory"));
        view.setClass(App.getInstance(), LauncherActivity.class);
        Activity factory = AppRun.follow(Robolectric.buildActivity(LauncherActivity.class, view).setup().get());
        assertTrue(String.valueOf(AppRun.shown(factory)), AppRun.shown(factory) instanceof LessonFactoryFragment);
        return factory;
    }

    /** Starts a submission from the words on the factory's card, past its one-time notice. */
    private static Activity startSubmission(Activity factory) {
        // Idles first so the factory card has loaded and taps are taken; the card is then found by
        // its visible words.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppRun.tap(factory, factory.getString(R.string.quiz_factory_create_challenge_dialog_title));
        Activity selectType = AppRun.follow(factory);
        // On the first submission a notice opens in place of a new screen, so follow gives back
        // the same activity. Confirming the notice lets the select-type screen open.
        if (selectType == factory) {
            AppRun.answer(DialogInterface.BUTTON_POSITIVE);
            selectType = AppRun.follow(factory);
        }
        assertTrue(AppRun.texts(selectType), AppRun.shown(selectType) instanceof CreateLessonSelectTypeFragment);
        return selectType;
    }

    /** Fills the header (first course language, first type), goes on and writes the text. */
    private static Activity writeLesson(Activity selectType, String title, String text) {
        ((TextInputLayout) selectType.findViewById(R.id.lesson_header_input_layout)).getEditText().setText(title);
        ((Spinner) selectType.findViewById(R.id.lesson_language_spinner)).setSelection(1);
        ((Spinner) selectType.findViewById(R.id.lesson_type_spinner)).setSelection(1);
        click(selectType, R.id.next_button);
        Activity creation = AppRun.follow(selectType);
        Fragment shown = AppRun.shown(creation);
        assertTrue(String.valueOf(shown), shown instanceof LessonCreationFragment);
        ((LessonEditText) creation.findViewById(R.id.editor)).setText(text);
        // Settles after setting the text so the app has handled it before the caller presses a
        // button.
        AppRun.settle();
        return creation;
    }

    /**
     * Opens the submissions list from the factory and lays it out so rows can be found by text.
     * Tests call it again each time they need the list reloaded.
     */
    private static Activity reopenSubmissions(Activity factory) {
        click(factory, R.id.your_submission);
        Activity list = AppRun.follow(factory);
        assertTrue(AppRun.shown(list) instanceof SubmittedLessonsFragment);
        AppRun.layout(list);
        return list;
    }

    /** Clicks the view once the app takes clicks again, and lets the app finish what it starts. */
    private static void click(Activity activity, int id) {
        // Two seconds of looper time pass before every click, which lets the app take clicks again
        // between quick steps.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(id).performClick();
        AppRun.settle();
    }

    /** Opens the toolbar's search and submits the query. */
    private static void search(Activity activity, String query) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        AppRun.settle();
        ((SearchViewInterop) item.getActionView()).setQuery(query, true);
        AppRun.settle();
        // Also lays out the screen so the result rows exist for AppRun.row.
        AppRun.layout(activity);
    }

    private static void clickMenu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fails with the screen text if the toolbar lacks the item, then runs it as a menu tap
        // would.
        assertNotNull(AppRun.texts(activity), toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        AppRun.settle();
    }

    /** Taps the item of the popup menu that is showing. */
    /** Hands the finished screen's result back to the screen that asked for it, as Android does. */
    private static void returnResult(Activity finished, Activity caller) {
        // The finished screen must have called finish. receiveResult gives the caller the finished
        // activity's intent, result code and data, since Robolectric does not deliver results
        // between shadow activities by itself.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppRun.settle();
    }
}
