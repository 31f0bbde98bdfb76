/*
 * Robolectric tests of the learn flow run from a launch: catalogue to learn tab, course locks,
 * text and video lessons, text size, every quiz type, saving and resetting progress, and a guest
 * sent to sign up. Interactions go through text-based helpers: tap and scrollTo find a visible,
 * on-screen TextView by its exact text, press finds an on-screen view by id, and animate lets
 * pagers and timed work run out. onScreen keeps clicks off lesson pages that sit beside the
 * current one. The guest test changes StubServer's flows and puts them back in a finally block.
 */
package com.ralritec.app.ui.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.experiment.learngoal.SetLearnGoalFragment;
import com.ralritec.stubserver.StubServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The learn jobs: catalogue, course, lessons, quizzes and progress, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LearnJobsTest {

    /**
     * The catalogue's popup menu adds Web Basics. The test expects it listed before Python Basics,
     * and after a tab switch the learn tab is expected to show its HTML Structure and Tags.
     */
    @Test
    public void catalogueAddsACourseThatShowsOnTheLearnTab() {
        AppRun.signUp("Cat");
        Activity home = learnTab(AppRun.launch());
        String catalogue = AppRun.texts(home);
        assertTrue(catalogue, catalogue.contains("Python Basics") && catalogue.contains("Web Basics"));

        View row = itemOf(scrollTo(home, "Web Basics"));
        row.findViewById(R.id.menu_button).performClick();
        AppRun.settle();
        clickPopupItem("Add course");
        AppRun.settle();
        String mine = AppRun.texts(home);
        // Compares positions in the joined texts, so the added course must appear earlier than
        // Python Basics.
        assertTrue(mine, mine.indexOf("Web Basics") < mine.indexOf("Python Basics"));

        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(2);
        AppRun.settle();
        learnTab(home);
        String learn = AppRun.texts(home);
        assertTrue(learn, learn.contains("HTML Structure") && learn.contains("Tags"));
    }

    @Test
    public void courseShowsItsModulesLockedByProgress() {
        AppRun.signUp("Mod");
        Activity course = openCourse("Python Basics");
        String texts = AppRun.texts(course);
        assertTrue(texts, texts.contains("Getting Started") && texts.contains("Your First Program"));

        // tapForDialog returns the first non-empty text of the dialog each tap opens, here the
        // lock titles for a later module and a later lesson.
        assertEquals("Module locked", tapForDialog(course, "Variables"));
        assertEquals("Lesson locked", tapForDialog(course, "Comments"));
    }

    @Test
    public void textLessonShowsItsFormattedText() {
        AppRun.signUp("Txt");
        Activity course = openCourse("Python Basics");
        tap(course, "Your First Program");
        Activity lesson = AppRun.follow(course);

        assertTrue(String.valueOf(AppRun.shown(lesson)), AppRun.shown(lesson) instanceof LessonTabFragment);
        String texts = AppRun.texts(lesson);
        assertTrue(texts, texts.contains("The print function writes text to the screen:"));
        // find compares the whole text, so the code sample must be a view whose text is exactly
        // print("Hello").
        View code = find(lesson.getWindow().getDecorView(), "print(\"Hello\")");
        assertNotNull(texts, code);
        assertTrue(texts, texts.contains("Text goes between quotes."));
    }

    @Test
    public void aLessonVideoPlaysTheClipFromTheServerThrough() {
        AppRun.signUp("Vid");
        Activity lesson = openLesson(openCourse("Web Basics"), "Tags");
        Player player = ((PlayerView) lesson.findViewById(R.id.video_view)).getPlayer();
        // Up to 20 animate rounds, each with 3 s of looper time, until the player reports
        // STATE_ENDED.
        for (int i = 0; i < 20 && player.getPlaybackState() != Player.STATE_ENDED; i++) {
            animate(lesson);
        }
        // The clip's URI must be the StubServer host followed by lesson-videos/tags.mp4, and the
        // timer reads "0:01 / 0:01" once it has ended.
        assertEquals(StubServer.start().getServiceHost() + "lesson-videos/tags.mp4", player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        assertEquals("0:01 / 0:01", ((TextView) lesson.findViewById(R.id.timer)).getText().toString());

        // The video block and the lesson's text under it each take the page's width.
        AppRun.layout(lesson);
        ViewGroup page = lesson.findViewById(R.id.text_container);
        // The first child of text_container holds the blocks: child 0 is the video and child 1 is
        // the lesson text.
        ViewGroup blocks = (ViewGroup) page.getChildAt(0);
        View video = blocks.getChildAt(0);
        View text = blocks.getChildAt(1);
        assertTrue(AppRun.textsOf(text), AppRun.textsOf(text).contains("HTML marks up content with tags"));
        assertTrue(page.getWidth() > 0 && text.getWidth() == page.getWidth());
        assertTrue(video.getWidth() > page.getWidth() / 2 && text.getTop() >= video.getBottom());
    }

    @Test
    public void aLargerTextSizeIsKeptWhenTheLessonIsOpenedAgain() {
        AppRun.signUp("Size");
        Activity course = openCourse("Python Basics");
        Activity lesson = openLesson(course, "Your First Program");
        TextView note = (TextView) find(lesson.getWindow().getDecorView(), "Text goes between quotes.");
        float medium = note.getTextSize();
        // clickMenuItem's result is asserted, so a missing or unhandled text size item fails here.
        assertTrue(shadowOf(lesson).clickMenuItem(R.id.action_text_size));
        AppRun.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.make_larger_button).performClick();
        AppRun.settle();
        float large = note.getTextSize();
        assertTrue(large > medium);

        // Back leaves this lesson and openLesson starts a new one from the course, so the larger
        // size must have outlived the first lesson activity.
        lesson.onBackPressed();
        lesson = openLesson(course, "Your First Program");
        note = (TextView) find(lesson.getWindow().getDecorView(), "Text goes between quotes.");
        assertEquals(large, note.getTextSize(), 0.01f);
    }

    @Test
    public void everyQuizTypeTakesRightAnswersAndShowsWrongOnes() {
        AppRun.signUp("Quiz");
        Activity course = openCourse("Python Basics");
        Activity lesson = openLesson(course, "Your First Program");
        // Each quiz follows the same pattern. A wrong answer shows "Wrong" with the button reading
        // Retry, and pressing it again takes a new answer. A right answer then goes through check:
        // "Correct", Continue, next page.
        press(lesson, R.id.btn_text_continue);
        tap(lesson, "echo Hello");
        press(lesson, R.id.quiz_check_button);
        assertResult(lesson, "Wrong", "Retry");
        press(lesson, R.id.quiz_check_button);
        tap(lesson, "print(\"Hello\")");
        check(lesson);
        press(lesson, R.id.btn_text_continue);
        type(lesson, "echo");
        press(lesson, R.id.quiz_check_button);
        assertResult(lesson, "Wrong", "Retry");
        press(lesson, R.id.quiz_check_button);
        type(lesson, "print");
        check(lesson);

        lesson = openLesson(course, "Comments");
        // The Comments lesson opens straight on a quiz, so no btn_text_continue press comes first.
        tap(lesson, "#");
        check(lesson);
        // This quiz has two blanks, so type is given two texts, one per shown field in order.
        type(lesson, "//", "print");
        press(lesson, R.id.quiz_check_button);
        assertResult(lesson, "Wrong", "Retry");
        press(lesson, R.id.quiz_check_button);
        type(lesson, "#", "print");
        check(lesson);

        lesson = openLesson(course, "Storing Values");
        press(lesson, R.id.btn_text_continue);
        tap(lesson, "7");
        check(lesson);
        press(lesson, R.id.btn_text_continue);
        // drag moves the item into the first free place with a short touch.
        drag(lesson, "10");
        check(lesson);

        lesson = openLesson(course, "Strings");
        tap(lesson, "\"42\"");
        check(lesson);
        drag(lesson, "name");
        drag(lesson, "+");
        check(lesson);
        // After the last right answer of Strings, the lesson activity is expected to be finishing.
        assertTrue(lesson.isFinishing());
    }

    @Test
    public void finishingALessonSavesProgressAndUnlocksTheNext() {
        // signUp returns the account's email, which is used to read the user's xp from StubServer
        // state after the first lesson is finished.
        String email = AppRun.signUp("Done");
        Activity course = openCourse("Python Basics");
        assertEquals("Lesson locked", tapForDialog(course, "Comments"));
        finishFirstLesson(course);

        assertTrue(StubServer.start().getState().findByEmail(email).getXp() > 0);
        openLesson(course, "Comments");

        // A new launch checks that the unlock was stored: Comments opens on a quiz with a check
        // button.
        Activity again = learnTab(AppRun.launch());
        assertTrue(openLesson(again, "Comments").findViewById(R.id.quiz_check_button) != null);
    }

    @Test
    public void leavingALessonMidwayAsksFirstAndResettingACourseRelocksItsLessons() {
        AppRun.signUp("Reset");
        Activity course = openCourse("Python Basics");
        Activity lesson = openLesson(course, "Your First Program");
        // The lesson asks before leaving once ten seconds have passed on the wall clock.
        try {
            // Sleeps 10.5 s of real time, just past the ten seconds.
            Thread.sleep(10_500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        lesson.onBackPressed();
        AppRun.settle();
        // Turned while it asks, the lesson still asks, and ending leaves it.
        lesson.recreate();
        AppRun.settle();
        lesson = AppRun.top();
        // After recreate, the quit dialog is looked up in the parent manager of the new top
        // activity's shown page, and its title must be the version-1 text.
        LessonQuitDialogFragment quit = (LessonQuitDialogFragment) shownDialog(AppRun.shown(lesson).getParentFragmentManager());
        assertNotNull(AppRun.find(quit.getView(), lesson.getString(R.string.lesson_quit_dialog_title_text_version_1)));
        quit.getView().findViewById(R.id.lesson_quit_end_button).performClick();
        // The 300 ms idle lets the end button's close run before isFinishing is checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AppRun.settle();
        assertTrue(lesson.isFinishing());

        finishFirstLesson(course);
        course = learnTab(AppRun.launch());
        assertTrue(shadowOf(course).clickMenuItem(R.id.action_reset_course));
        AppRun.settle();
        String resetTitle = course.getString(R.string.profile_reset_title);
        // The reset confirmation is picked among all shown dialogs by its title, since earlier
        // dialogs stay in that list.
        Dialog confirm = ShadowDialog.getShownDialogs().stream()
                .filter(shown -> AppRun.find(shown.getWindow().getDecorView(), resetTitle) != null)
                .findFirst().orElseThrow(() -> new AssertionError(String.valueOf(ShadowDialog.getShownDialogs())));
        confirm.findViewById(android.R.id.button1).performClick();
        AppRun.settle();
        Activity again = learnTab(AppRun.launch());
        assertEquals("Lesson locked", tapForDialog(again, "Comments"));
    }

    @Test
    public void aGuestWhoFinishesTheOnboardingLessonIsAskedToSignUp() {
        // A server that runs no onboarding experiment: Get started signs the guest in at once.
        JsonArray flows = StubServer.start().getState().getFlows();
        // A deep copy is kept because the server's own flows array is then emptied in place.
        JsonArray served = flows.deepCopy();
        while (flows.size() > 0) {
            flows.remove(0);
        }
        try {
            Activity start = AppRun.launch();
            tap(start, "Get started");
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Activity courses = AppRun.follow(start);
            // Presses back until the course list is the shown page, leaving any pages Get started
            // opened above it.
            while (!(AppRun.shown(courses) instanceof CourseListFragment)) {
                courses.onBackPressed();
                AppRun.settle();
            }
            tap(courses, "Python Basics");
            Activity lesson = AppRun.follow(courses);
            // Up to ten one-second rounds. A learn goal page, if one shows, is answered with the
            // second goal, and follow on the top activity picks up each next page until a
            // LessonTabFragment shows.
            for (int i = 0; i < 10 && !(AppRun.shown(lesson) instanceof LessonTabFragment); i++) {
                if (AppRun.shown(lesson) instanceof SetLearnGoalFragment) {
                    lesson.findViewById(R.id.text_goal_two).performClick();
                    lesson.findViewById(R.id.button_set_goal).performClick();
                }
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                lesson = AppRun.follow(AppRun.top());
            }
            press(lesson, R.id.btn_text_continue);
            // A hint needs an account: the guest is asked to sign up, and declining returns to the quiz.
            press(lesson, R.id.quiz_hint_button);
            // The first DialogFragment of the lesson's manager is taken as the sign-up popup, and
            // its title text is checked.
            Dialog signUp = shownDialog(((FragmentActivity) lesson).getSupportFragmentManager()).getDialog();
            assertTrue(AppRun.textsOf(signUp.getWindow().getDecorView()), AppRun.textsOf(signUp.getWindow().getDecorView()).contains(lesson.getString(R.string.sign_up_popup_title)));
            // The negative button declines, after which the same quiz must still take its right
            // answer.
            signUp.findViewById(R.id.negative_action_button).performClick();
            AppRun.settle();
            tap(lesson, "print(\"Hello\")");
            check(lesson);
            press(lesson, R.id.btn_text_continue);
            type(lesson, "print");
            check(lesson);

            Activity prompt = AppRun.follow(lesson);
            assertTrue(String.valueOf(AppRun.shown(prompt)), AppRun.shown(prompt) instanceof ForceSignUpFragment);
        } finally {
            // Restores the served flows into the same array, so later tests see them as before.
            flows.addAll(served);
        }
    }

    /** The dialog fragment the manager shows. */
    private static DialogFragment shownDialog(FragmentManager manager) {
        // Returns the first DialogFragment in the manager's order, whether or not its dialog is
        // showing.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment) {
                return (DialogFragment) fragment;
            }
        }
        throw new AssertionError("No dialog in " + manager.getFragments());
    }

    /** Answers the first lesson's two quizzes right, which ends the lesson. */
    private static void finishFirstLesson(Activity course) {
        Activity lesson = openLesson(course, "Your First Program");
        press(lesson, R.id.btn_text_continue);
        tap(lesson, "print(\"Hello\")");
        check(lesson);
        press(lesson, R.id.btn_text_continue);
        type(lesson, "print");
        check(lesson);
        assertTrue(lesson.isFinishing());
        AppRun.settle();
    }

    private static Activity openLesson(Activity course, String name) {
        // Pages the app opened on its own meanwhile (e.g. a module's coding task) are left unvisited.
        while (shadowOf(course).getNextStartedActivity() != null) {
            AppRun.settle();
        }
        tap(course, name);
        Activity lesson = AppRun.follow(course);
        assertTrue(String.valueOf(AppRun.shown(lesson)), AppRun.shown(lesson) instanceof LessonTabFragment);
        return lesson;
    }

    /** Checks the answer, expects it right and goes on. */
    private static void check(Activity lesson) {
        // The first press checks the answer; the second presses the same button, now reading
        // Continue.
        press(lesson, R.id.quiz_check_button);
        assertResult(lesson, "Correct", "Continue");
        press(lesson, R.id.quiz_check_button);
    }

    private static void assertResult(Activity lesson, String result, String button) {
        // result must be a visible, on-screen text, and the check button must read button, e.g.
        // "Wrong" with "Retry".
        String texts = AppRun.texts(lesson);
        assertNotNull(texts, find(lesson.getWindow().getDecorView(), result));
        assertEquals(texts, button, ((TextView) shownById(lesson.getWindow().getDecorView(), R.id.quiz_check_button)).getText().toString());
    }

    /** Drags the item to the first free place, as a tap on it does. */
    private static void drag(Activity lesson, String item) {
        View view = find(lesson.getWindow().getDecorView(), item);
        assertNotNull(item + " in\n" + AppRun.texts(lesson), view);
        // A down at event time 0 and an up at 50 ms on the same point, (1,1) in the view's own
        // coordinates, with no move in between.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        animate(lesson);
    }

    /** Clicks the shown view of that id (the current page's, where pages sit side by side). */
    private static void press(Activity activity, int id) {
        // Only a visible view at an on-screen x is clicked, so a pager's neighbouring page with
        // the same id is skipped.
        View view = shownById(activity.getWindow().getDecorView(), id);
        assertNotNull(AppRun.texts(activity), view);
        view.performClick();
        animate(activity);
    }

    /** Types the texts into the shown answer fields, in order. */
    private static void type(Activity activity, String... texts) {
        java.util.List<android.widget.EditText> fields = new java.util.ArrayList<>();
        collectFields(activity.getWindow().getDecorView(), fields);
        // The number of texts must match the number of shown fields; e.g. the two-blank Comments
        // quiz takes ("#", "print").
        assertEquals(AppRun.texts(activity), texts.length, fields.size());
        for (int i = 0; i < texts.length; i++) {
            // Each field gets focus before its text is set, as a user typing into it would.
            fields.get(i).requestFocus();
            fields.get(i).setText(texts[i]);
        }
        AppRun.settle();
    }

    private static void collectFields(View view, java.util.List<android.widget.EditText> fields) {
        // Unlike collect in LearnExtrasJobsTest, this walk stops at any view that is not visible,
        // so fields under a hidden parent are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.EditText && onScreen(view)) {
            fields.add((android.widget.EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    private static View shownById(View view, int id) {
        // Depth-first search that returns the first visible, on-screen view with the id, or null.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id && onScreen(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** False for views of pages scrolled aside, e.g. the lesson's other pages. */
    private static boolean onScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Only x is checked: with a 480-wide root, a page at x 480 or -480 is excluded, while a
        // view scrolled off vertically still counts.
        return location[0] >= 0 && location[0] < view.getRootView().getWidth();
    }

    /**
     * Lets the app's animations run out: the clock moves on, and pagers scroll as drawing would
     * make them (nothing draws here).
     */
    private static void animate(Activity activity) {
        // Ten rounds of 300 ms give 3 s of looper time per call, with computeScroll on every view
        // after each round.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            computeScrolls(activity.getWindow().getDecorView());
        }
        AppRun.settle();
    }

    private static void computeScrolls(View view) {
        // computeScroll is what drawing would call. Calling it here lets a pager's Scroller move
        // the page on.
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScrolls(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Activity learnTab(Activity home) {
        // learnTab requires a HomeActivity and selects bottom navigation item 0.
        assertEquals(HomeActivity.class, home.getClass());
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(0);
        AppRun.settle();
        return home;
    }

    /** From the signed-in start, opens the course from the learn tab's course list. */
    private static Activity openCourse(String name) {
        Activity home = learnTab(AppRun.launch());
        tap(home, name);
        Activity course = AppRun.follow(home);
        // The opened page must show a CourseFragment, or the assertion prints what was shown.
        assertTrue(String.valueOf(AppRun.shown(course)), AppRun.shown(course) instanceof CourseFragment);
        return course;
    }

    /** Taps the text and returns the title of the dialog that the tap opened, which is then closed. */
    private static String tapForDialog(Activity activity, String text) {
        // The count taken before the tap marks where new dialogs start, so shown.get(before) is
        // the first one the tap opened. Its title is the first non-empty TextView found
        // depth-first.
        int before = ShadowDialog.getShownDialogs().size();
        tap(activity, text);
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(text + " opened no dialog", shown.size() > before);
        Dialog dialog = shown.get(before);
        String title = String.valueOf(((TextView) firstText(dialog.getWindow().getDecorView())).getText());
        dialog.dismiss();
        AppRun.settle();
        return title;
    }

    private static View firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the item of the shown list or screen that holds the given text. */
    private static void tap(Activity activity, String text) {
        View view = scrollTo(activity, text);
        assertNotNull(text + " in\n" + AppRun.texts(activity), view);
        // Climbs from the text to its nearest clickable ancestor, stopping at the root, whose
        // parent is not a View.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        animate(activity);
    }

    /** Taps the text in a window other than the activity's, e.g. a dialog's. */
    private static void tap(View root, String text, Activity activity) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        animate(activity);
    }

    /** The list item holding the view. */
    private static View itemOf(View view) {
        // Climbs until the parent is a RecyclerView, so the view must sit inside a list item.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Finds the shown text, scrolling the screen's lists down to it as a user would. */
    private static View scrollTo(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        View view = find(root, text);
        // Up to ten rounds, each scrolling every visible list by half its height. The result is
        // null if the text never shows.
        for (int i = 0; i < 10 && view == null; i++) {
            scrollLists(root);
            AppRun.settle();
            view = find(root, text);
        }
        return view;
    }

    private static void scrollLists(View view) {
        if (view instanceof RecyclerView && view.getVisibility() == View.VISIBLE) {
            // Recursion stops at the first RecyclerView, so a list nested inside another list is
            // not scrolled.
            view.scrollBy(0, view.getHeight() / 2);
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollLists(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Picks the item of the popup menu shown last. */
    private static void clickPopupItem(String title) {
        // Takes the application's latest popup window and climbs from the title to its ListView
        // row. The item click is then performed at that row's position with the list's item id.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        View row = find(popup.getContentView(), title);
        assertNotNull(title, row);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The shown view whose text is the given one. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals needs the whole text to match, so "Tags" does not match "HTML Tags". The
        // match must also be on screen.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && onScreen(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
