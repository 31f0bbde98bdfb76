/*
 * Robolectric tests that drive the learn extras from a signed-up launch: lesson comments,
 * glossary, bookmarks, collections with author lessons and search, the learn hub, daily quiz,
 * certificate sharing and the learn goal congratulation. Each test signs up, launches home, then
 * opens pages with open, which calls BaseActivity.openFragmentWithArgs, follows the started
 * activity and lays it out. The file's settle is called after nearly every click, so the main
 * looper gets a 300 ms idle between two AppRun.settle calls before anything is asserted. Popup
 * menu items and dialog buttons are reached through their own windows or fragment managers,
 * because they are not under the activity's decor view.
 */
package com.ralritec.app.ui.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.discussion.LessonCommentFragment;
import com.ralritec.app.ui.experiment.learngoal.LearnGoalCongratsDialog;
import com.ralritec.app.ui.experiment.learngoal.SetLearnGoalFragment;
import com.ralritec.app.ui.factory.lesson.LessonFactoryFragment;
import com.ralritec.app.ui.judge.LearnJudgeTasksFragment;
import com.ralritec.core.models.Lesson;
import com.ralritec.core.models.Module;
import com.ralritec.core.models.Quiz;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.courses.CourseProgressTracker;
import app.courses.CourseSession;

/** Learn extras: lesson comments, glossary, bookmarks, collections, daily quiz, certificate, learn goal. */
@RunWith(RobolectricTestRunner.class)
public class LearnExtrasJobsTest {

    /**
     * Posts a comment, votes it up, replies and edits the reply. It then opens fresh lesson pages
     * to check what comes back: 2 comments (post plus reply), a vote count of +1 and 1 reply.
     * Deleting the reply brings the count down to 1 comment.
     */
    @Test
    public void lessonCommentsPostReplyEditVoteDeleteAndCountOnTheLesson() {
        AppRun.signUp("Cora");
        Activity home = AppRun.launch();

        Activity lesson = openLesson(home, 5001, "Loops Explained");
        // A new lesson page starts at 0 comments, so the later counts reflect only what this test
        // posts.
        assertTrue(AppRun.texts(lesson), AppRun.texts(lesson).contains("0 comments"));
        lesson.findViewById(R.id.quiz_comments_button).performClick();
        settle();
        LessonCommentFragment comments = comments(lesson);

        // The fab is clicked before post, which then fills input_post and clicks post_button.
        comments.getView().findViewById(R.id.fab).performClick();
        settle();
        post(comments, "Loops are neat");
        // row climbs from the shown text to the RecyclerView child, so vote_up and reply_button
        // are looked up only inside this comment's row.
        View row = row(lesson, "Loops are neat");
        row.findViewById(R.id.vote_up).performClick();
        settle();
        // The reply button on the first comment comes right before the next post, which the
        // reopened page is expected to count as "1 reply".
        row.findViewById(R.id.reply_button).performClick();
        settle();
        post(comments, "Thanks, they are");
        row = row(lesson, "Thanks, they are");
        row.findViewById(R.id.menu_button).performClick();
        clickPopupItem(R.id.action_edit);
        // The edit box is located through its save button. The loop climbs parents until one holds
        // a post_message, so the text goes into the field beside that button.
        AppRun.layout(lesson);
        View editor = findWithId(lesson.getWindow().getDecorView(), R.id.save_button);
        View editRow = (View) editor.getParent();
        while (editRow.findViewById(R.id.post_message) == null) {
            editRow = (View) editRow.getParent();
        }
        ((EditText) editRow.findViewById(R.id.post_message)).setText("Thanks, they are great");
        editor.performClick();
        settle();

        // A fresh lesson page reads everything back from the server.
        Activity again = openLesson(home, 5001, "Loops Explained");
        assertTrue(AppRun.texts(again), AppRun.texts(again).contains("2 comments"));
        again.findViewById(R.id.quiz_comments_button).performClick();
        settle();
        String shown = AppRun.texts(again);
        assertTrue(shown, shown.contains("Loops are neat"));
        assertTrue(shown, shown.contains("1 reply"));
        row = row(again, "Loops are neat");
        assertEquals("+1", ((TextView) row.findViewById(R.id.vote_count)).getText().toString());
        // The edited reply text is asserted only after show_replies_button is clicked on the
        // parent row.
        row.findViewById(R.id.show_replies_button).performClick();
        settle();
        assertTrue(AppRun.texts(again), AppRun.texts(again).contains("Thanks, they are great"));

        row(again, "Thanks, they are great").findViewById(R.id.menu_button).performClick();
        clickPopupItem(R.id.action_delete);
        // The delete confirmation lives in the comments fragment's child manager; button1 is the
        // dialog's positive button.
        clickDialogButton(comments(again).getChildFragmentManager(), android.R.id.button1);
        settle();

        // A third fresh page checks that the deletion reached the server: one comment left.
        Activity third = openLesson(home, 5001, "Loops Explained");
        assertTrue(AppRun.texts(third), AppRun.texts(third).contains("1 comment"));
    }

    @Test
    public void glossaryOfACourseListsItsTerms() {
        AppRun.signUp("Gil");
        Activity home = AppRun.launch();
        // The course id goes under "course_id". The assertions expect a section heading, a term,
        // its exact definition and another term.
        Bundle args = new Bundle();
        args.putInt("course_id", 1);

        Activity glossary = open(home, GlossaryFragment.class, args);

        assertTrue(AppRun.shown(glossary) instanceof GlossaryFragment);
        String shown = AppRun.texts(glossary);
        assertTrue(shown, shown.contains("Basics"));
        assertTrue(shown, shown.contains("Variable"));
        assertTrue(shown, shown.contains("A name that refers to a value, such as x = 5."));
        assertTrue(shown, shown.contains("print"));
    }

    @Test
    public void bookmarkALessonSeeItInBookmarksAndRemoveIt() {
        AppRun.signUp("Bea");
        Activity home = AppRun.launch();

        Activity lesson = openLesson(home, 5002, "Working With Lists");
        // The bookmark is set through the lesson's options menu item rather than a view click.
        shadowOf(lesson).clickMenuItem(R.id.action_bookmark);
        settle();

        Activity bookmarks = open(home, BookmarksFragment.class, null);
        assertTrue(AppRun.texts(bookmarks), AppRun.texts(bookmarks).contains("Working With Lists"));

        // The row's own popup menu removes the bookmark, and the open list must drop it at once.
        row(bookmarks, "Working With Lists").findViewById(R.id.menu_button).performClick();
        clickPopupItem(R.id.action_remove);
        settle();
        assertFalse(AppRun.texts(bookmarks), AppRun.texts(bookmarks).contains("Working With Lists"));

        // A freshly opened Bookmarks page checks that the removal was stored and not only taken
        // off the shown list.
        Activity reopened = open(home, BookmarksFragment.class, null);
        assertFalse(AppRun.texts(reopened), AppRun.texts(reopened).contains("Working With Lists"));
    }

    @Test
    public void collectionOpensItsLessonsAuthorLessonsAndSearch() {
        AppRun.signUp("Col");
        Activity home = AppRun.launch();
        Bundle args = new Bundle();
        // Collection 11 is opened with its name passed along under "collection_name".
        args.putInt("collection_id", 11);
        args.putString("collection_name", "Python Lessons");

        Activity collection = open(home, CollectionFragment.class, args);
        String shown = AppRun.texts(collection);
        assertTrue(shown, shown.contains("Loops Explained"));
        assertTrue(shown, shown.contains("Python Tips and Tricks"));

        row(collection, "Loops Explained").performClick();
        Activity lesson = AppRun.follow(collection);
        assertTrue(AppRun.shown(lesson) instanceof LessonFragment);
        assertTrue(AppRun.texts(lesson), AppRun.texts(lesson).contains("A loop repeats a block of code."));

        // The author page must list only that author's lessons: Working With Lists is there,
        // Semantic HTML is not.
        lesson.findViewById(R.id.author_more_button).performClick();
        Activity author = AppRun.follow(lesson);
        assertTrue(AppRun.shown(author) instanceof AuthorLessonsFragment);
        shown = AppRun.texts(author);
        assertTrue(shown, shown.contains("Working With Lists"));
        assertFalse(shown, shown.contains("Semantic HTML"));

        CollectionFragment search = (CollectionFragment) AppRun.shown(open(home, CollectionFragment.class, args));
        // Both listener calls are made directly, as a SearchView would deliver them while typing
        // and on submit. The results replace the collection's own lessons, so Loops Explained must
        // be absent.
        search.onQueryTextChange("html");
        search.onQueryTextSubmit("html");
        settle();
        shown = AppRun.texts(search.getActivity());
        assertTrue(shown, shown.contains("Semantic HTML"));
        assertTrue(shown, shown.contains("HTML Forms"));
        assertFalse(shown, shown.contains("Loops Explained"));

        // A fresh collection page is opened, because the searched page now lists only the html
        // results.
        Activity courses = open(home, CollectionFragment.class, args);
        row(courses, "Python Tips and Tricks").performClick();
        TextView moreBy = AppRun.follow(courses).findViewById(R.id.more_author_title);
        assertEquals("More by author: Ada Writer", moreBy.getText().toString());
    }

    @Test
    public void theLearnHubOpensFromTheLearnTabAndLeadsToBookmarksTheCodeCoachTheCourseCatalogueAndTheLessonFactory() {
        AppRun.signUp("Hub");
        Activity home = AppRun.launch();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(0);
        settle();
        home.findViewById(R.id.action_store).performClick();
        Activity hub = AppRun.follow(home);
        AppRun.layout(hub);
        assertTrue(String.valueOf(AppRun.shown(hub)), AppRun.shown(hub) instanceof StoreFragment);
        assertTrue(AppRun.textsOf(AppRun.row(hub, "Python Lessons")).contains("Loops Explained"));
        assertTrue(AppRun.textsOf(AppRun.row(hub, "Code Coach")).contains("Sum of Two"));

        RecyclerView lessons = AppRun.row(hub, "Python Lessons").findViewById(R.id.inner_recycler_view);
        View factoryCard = null;
        // The lesson factory card sits past the first cards of the horizontal row. The row is
        // scrolled one full width at a time, up to ten times, until a view with the lf_page_title
        // text shows; the assertion then prints the row's texts.
        for (int i = 0; i < 10 && factoryCard == null; i++) {
            lessons.scrollBy(lessons.getWidth(), 0);
            settle();
            factoryCard = AppRun.find(lessons, hub.getString(R.string.lf_page_title));
        }
        assertNotNull(AppRun.textsOf(lessons), factoryCard);
        AppRun.tap(hub, hub.getString(R.string.lf_page_title));
        Activity factory = AppRun.follow(hub);
        assertTrue(String.valueOf(AppRun.shown(factory)), AppRun.shown(factory) instanceof LessonFactoryFragment);

        // With no courses of their own, My Courses shows its empty text and must be shorter than
        // its parent list.
        View myCourses = AppRun.row(hub, "My Courses");
        assertTrue(AppRun.textsOf(myCourses).contains(hub.getString(R.string.store_my_courses_empty)));
        assertTrue(myCourses.getHeight() < ((View) myCourses.getParent()).getHeight());
        assertEquals(View.GONE, AppRun.row(hub, "Python Lessons").findViewById(R.id.tap_to_unlock_button).getVisibility());
        // Each button starts a new activity that follow picks up from hub, so the next row is
        // still read from the same hub activity.
        myCourses.findViewById(R.id.bookmarks_button).performClick();
        Activity bookmarks = AppRun.follow(hub);
        assertTrue(String.valueOf(AppRun.shown(bookmarks)), AppRun.shown(bookmarks) instanceof BookmarksFragment);
        myCourses.findViewById(R.id.empty_list_button).performClick();
        Activity catalogue = AppRun.follow(hub);
        assertTrue(String.valueOf(AppRun.shown(catalogue)), AppRun.shown(catalogue) instanceof CourseListFragment);
        AppRun.row(hub, "Code Coach").findViewById(R.id.more_button).performClick();
        Activity coach = AppRun.follow(hub);
        assertTrue(String.valueOf(AppRun.shown(coach)), AppRun.shown(coach) instanceof LearnJudgeTasksFragment);
        AppRun.layout(coach);
        assertTrue(AppRun.texts(coach), AppRun.texts(coach).contains("Sum of Two"));
    }

    @Test
    public void dailyQuizIsAnsweredAndShowsTheResult() {
        AppRun.signUp("Dan");
        Activity home = AppRun.launch();

        Activity quiz = open(home, DailyQuizFragment.class, new Bundle());
        TextView result = quiz.findViewById(R.id.quiz_result_text);
        // The quiz needs more than one option, so the loop below has at least one wrong answer to
        // try.
        int tries = options(quiz).size();
        assertTrue(AppRun.texts(quiz), tries > 1);

        List<String> tried = new ArrayList<>();
        // The loop allows as many checks as there are options, one untried option each. For
        // example, with 4 options and the right one third, two wrong rounds end with try again and
        // the third round breaks out.
        for (int i = 0; i < tries; i++) {
            // Options are collected again each round and matched by their text, so the loop does
            // not depend on the same views surviving try again.
            for (CompoundButton option : options(quiz)) {
                if (!tried.contains(option.getText().toString())) {
                    tried.add(option.getText().toString());
                    option.performClick();
                    break;
                }
            }
            quiz.findViewById(R.id.quiz_check_button).performClick();
            settle();
            assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_result).getVisibility());
            if (result.getText().toString().equals(quiz.getString(R.string.quiz_correct_text))) {
                break;
            }
            assertEquals(quiz.getString(R.string.quiz_wrong_text), result.getText().toString());
            quiz.findViewById(R.id.try_again_button).performClick();
            settle();
        }
        // If every option was checked and each was wrong, this assertion fails after the loop.
        assertEquals(quiz.getString(R.string.quiz_correct_text), result.getText().toString());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.open_course_button).getVisibility());
    }

    @Test
    public void certificateOfAFinishedCourseOpensAndIsShared() {
        AppRun.signUp("Cert");
        Activity home = AppRun.launch();
        // Course 1's session is loaded, and every quiz of every lesson is recorded as answered
        // right, with 5 as the last argument, before the certificate opens.
        CourseSession session = App.getInstance().getAdManager().getCourseSession(1);
        session.load(null);
        settle();
        CourseProgressTracker tracker = session.getProgressTracker();
        for (Module module : session.getCourse().getModules()) {
            for (Lesson lesson : module.getLessons()) {
                for (Quiz quiz : lesson.getQuizzes()) {
                    tracker.recordAnswer(lesson.getId(), quiz.getId(), true, 5);
                    // Settling after each answer lets each recorded answer be handled before the
                    // next is recorded.
                    settle();
                }
            }
        }
        Bundle args = new Bundle();
        args.putInt("course_id", 1);

        Activity certificate = open(home, CertificateFragment.class, args);

        assertEquals(View.VISIBLE, certificate.findViewById(R.id.certificate_buttons_container).getVisibility());
        // A delta of 0 requires the image's alpha to be exactly 1.
        assertEquals(1f, certificate.findViewById(R.id.certificate_image).getAlpha(), 0f);
        certificate.findViewById(R.id.certificate_share_button).performClick();
        settle();
        // The started activity is a chooser, and the actual send intent is nested in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(certificate).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void learnGoalIsSetAndTheCongratulationShowsWhenItIsMet() {
        AppRun.signUp("Gwen");
        Activity home = AppRun.launch();

        Activity goal = open(home, SetLearnGoalFragment.class, null);
        // The first goal option is expected to store 300 as the daily goal.
        goal.findViewById(R.id.text_goal_one).performClick();
        goal.findViewById(R.id.button_set_goal).performClick();
        settle();
        assertEquals(300, App.getInstance().getSettings().getDailyGoal());

        // Six minutes on a lesson, then a finished lesson of a course.
        Activity lesson = openLesson(home, 5001, "Loops Explained");
        // idleFor advances the main looper's clock by six minutes instead of waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        settle();
        CourseSession session = App.getInstance().getAdManager().getCourseSession(1);
        session.load(null);
        settle();
        Lesson first = session.getCourse().getModules().get(0).getLessons().get(0);
        for (Quiz quiz : first.getQuizzes()) {
            // Only the first lesson of the first module is answered, each quiz right, with 20 as
            // the last argument.
            session.getProgressTracker().recordAnswer(first.getId(), quiz.getId(), true, 20);
            settle();
        }
        settle();

        View dialogView = congratsView(lesson);
        assertNotNull(AppRun.find(dialogView, lesson.getString(R.string.learn_goal_congrats_dialog_title)));
        // The message string is formatted with 5L, so the dialog must show that message with this
        // number filled in.
        assertNotNull(AppRun.find(dialogView, lesson.getString(R.string.learn_goal_congrats_dialog_message, 5L)));

        // Turned while it shows, the lesson comes back with the same congratulation.
        lesson.recreate();
        settle();
        // recreate replaces the activity instance, so the lesson is fetched again with AppRun.top
        // before the dialog is searched.
        lesson = AppRun.top();
        dialogView = congratsView(lesson);
        assertNotNull(AppRun.find(dialogView, lesson.getString(R.string.learn_goal_congrats_dialog_message, 5L)));
    }

    // Helpers

    private static void settle() {
        // The first settle runs what is queued, the 300 ms idle lets delayed posts within that
        // span fire, and the second settle catches work those posts queue.
        AppRun.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppRun.settle();
    }

    /**
     * from is cast to BaseActivity, so it must be one. args may be null, as the bookmarks and
     * learn goal tests pass.
     */
    private static Activity open(Activity from, Class<?> page, Bundle args) {
        ((BaseActivity) from).openFragmentWithArgs(page, args);
        Activity opened = AppRun.follow(from);
        settle();
        AppRun.layout(opened);
        return opened;
    }

    private static Activity openLesson(Activity from, int id, String name) {
        Bundle args = new Bundle();
        // A lesson page is identified by the "lesson_id" and "lesson_name" keys.
        args.putInt("lesson_id", id);
        args.putString("lesson_name", name);
        return open(from, LessonFragment.class, args);
    }

    private static LessonCommentFragment comments(Activity lesson) {
        Fragment page = AppRun.shown(lesson);
        // The comments fragment is a child of the shown page in the quiz_comments container. The
        // assertion fails clearly if the comments button did not add it.
        Fragment comments = page.getChildFragmentManager().findFragmentById(R.id.quiz_comments);
        assertNotNull(comments);
        AppRun.layout(lesson);
        return (LessonCommentFragment) comments;
    }

    private static void post(LessonCommentFragment comments, String text) {
        ((EditText) comments.getView().findViewById(R.id.input_post)).setText(text);
        comments.getView().findViewById(R.id.post_button).performClick();
        settle();
        AppRun.layout(comments.getActivity());
    }

    /** The list row (a direct child of a RecyclerView) showing the text. */
    private static View row(Activity activity, String text) {
        AppRun.layout(activity);
        View found = AppRun.find(activity.getWindow().getDecorView(), text);
        assertNotNull(AppRun.texts(activity), found);
        View row = found;
        // Climbs from the found text until the parent is a RecyclerView, so the text must sit
        // inside a list row.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * The assertion turns a missing id into a clear failure rather than a NullPointerException in
     * the caller.
     */
    private static View findWithId(View view, int id) {
        View found = view.findViewById(id);
        assertNotNull(found);
        return found;
    }

    private static List<CompoundButton> options(Activity activity) {
        List<CompoundButton> options = new ArrayList<>();
        // Gathers the visible CompoundButtons under quiz_selector in child order.
        collect(activity.findViewById(R.id.quiz_selector), CompoundButton.class, options);
        return options;
    }

    private static <T> void collect(View view, Class<T> type, List<T> into) {
        // Only the view's own visibility flag is checked, and the children of a hidden group are
        // still visited. The walk is depth-first, so results come in layout order.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    /** Clicks the item of the open popup menu, as a tap on its row would. */
    private static void clickPopupItem(int itemId) {
        settle();
        List<View> roots = new ArrayList<>();
        try {
            // WindowManagerGlobal is a hidden platform class reached by reflection to list every
            // window's root view. The popup menu's list lives in its own window, and any
            // reflection failure becomes an AssertionError.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            for (String name : (String[]) global.getClass().getMethod("getViewRootNames").invoke(global)) {
                roots.add((View) global.getClass().getMethod("getRootView", String.class).invoke(global, name));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Roots are walked in reverse of the order getViewRootNames returns, so later windows are
        // searched first.
        for (int r = roots.size() - 1; r >= 0; r--) {
            List<ListView> lists = new ArrayList<>();
            collect(roots.get(r), ListView.class, lists);
            for (ListView list : lists) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    // Items are matched on MenuItemImpl's item id rather than its title, so the
                    // test does not depend on the menu's wording.
                    if (item instanceof MenuItemImpl && ((MenuItemImpl) item).getItemId() == itemId) {
                        AdapterView.OnItemClickListener listener = list.getOnItemClickListener();
                        // The item click listener is called directly with a null view and the
                        // adapter's item id, as a tap on that row would.
                        listener.onItemClick(list, null, i, list.getAdapter().getItemId(i));
                        settle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("No popup menu item " + itemId);
    }

    /** The window of the learn goal congratulation that the lesson shows. */
    private static View congratsView(Activity lesson) {
        LearnGoalCongratsDialog congrats = null;
        // If several congratulation dialogs are held, the last one in the manager's list is used.
        for (Fragment fragment : ((FragmentActivity) lesson).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LearnGoalCongratsDialog) {
                congrats = (LearnGoalCongratsDialog) fragment;
            }
        }
        assertNotNull(congrats);
        // The decor view of the dialog's own window is where find looks for its title and message.
        return congrats.getDialog().getWindow().getDecorView();
    }

    private static void clickDialogButton(FragmentManager manager, int buttonId) {
        settle();
        // The first DialogFragment whose dialog exists gets the click. If none exists, the test
        // fails with "No dialog shown".
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                dialog.findViewById(buttonId).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("No dialog shown");
    }
}
