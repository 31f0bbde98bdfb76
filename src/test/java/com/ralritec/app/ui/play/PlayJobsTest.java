/*
 * Drives the app's play screens under Robolectric: each test sets up contests through the app's
 * own web service as the signed-in account, switches accounts with AppRun.signUp or signIn, then
 * opens HomeActivity's play tab and taps through dialogs, game rounds and settings. call() turns
 * the callback-based WebService.request into a direct result by settling the app until the
 * callback fires, while press, animate and find step through timed animations and locate visible
 * buttons. Because create and answer act as whichever account is signed in, the order of sign-ups
 * and sign-ins decides who challenges whom and whose rounds get answered.
 */
package com.ralritec.app.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.core.models.Answer;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.challenge.Challenge;
import com.ralritec.core.models.challenge.Contest;
import com.ralritec.core.web.GetFeedResult;
import com.ralritec.core.web.GetPracticeResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ProfileResult;
import com.ralritec.core.web.ServiceResult;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The play jobs: code challenges against other accounts, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    /**
     * Course id passed with every created contest and looked for in the profile's challenge
     * skills.
     */
    private static final int PYTHON = 1;

    @Test
    public void challengeListShowsOngoingAndFinishedChallengesWithScores() {
        // Each signUp leaves the new account signed in, so after Bob's sign-up the next two
        // contests are Bob's challenges to Ann.
        String ann = AppRun.signUp("Ann");
        int annId = App.getInstance().getUserManager().getUserId();
        AppRun.signUp("Bob");
        int bobId = App.getInstance().getUserManager().getUserId();
        int finished = create(annId);
        // Bob gets 3 of 5 rounds right in the first contest; after signIn Ann gets 1 of 5, so from
        // Ann's side it reads "1 : 3" and is lost.
        answer(finished, true, true, true, false, false);
        create(annId);
        signIn(ann);
        answer(finished, true, false, false, false, false);
        // Ann, now signed in, challenges Bob, so the list also holds a contest Ann started.
        create(bobId);

        Activity home = AppRun.launch();
        playTab(home);
        String texts = AppRun.texts(home);
        assertTrue(texts, texts.contains("Bob challenged you") && texts.contains("Ongoing") && texts.contains("Your turn"));
        // The completed contest may sit below the visible rows, so the list is scrolled until its
        // score text appears.
        assertNotNull(texts, AppRun.scrollTo(home, "1 : 3"));
        texts = AppRun.texts(home);
        assertTrue(texts, texts.contains("Completed") && texts.contains("You lost"));
    }

    @Test
    public void startsARandomChallengePlaysItsRoundsAndSeesTheResult() {
        // Dee is signed in last, and Cyd's account exists so that a random opponent can be found.
        AppRun.signUp("Cyd");
        AppRun.signUp("Dee");
        Activity home = AppRun.launch();
        OnePlayFragment play = playTab(home);
        // The start button shows a language dialog, and picking Python opens the opponent screen.
        play.getView().findViewById(R.id.start_challenge).performClick();
        AppRun.settle();
        pickItem("Python");
        Activity opponents = AppRun.follow(home);
        opponents.findViewById(R.id.random_player).performClick();
        Activity game = AppRun.follow(opponents);
        animate();

        List<Contest> feed = feed();
        // Exactly one contest exists, and the player and opponent status codes are checked as the
        // server returns them right after creation.
        assertEquals(1, feed.size());
        Contest contest = feed.get(0);
        assertEquals(4, contest.getPlayer().getStatus());
        assertEquals(3, contest.getOpponent().getStatus());
        String texts = AppRun.texts(game);
        assertTrue(texts, texts.contains(contest.getOpponent().getName()));

        press(game, R.id.continue_button);
        Challenge[] rounds = contest.getChallenges();
        // The rounds are played right, right, time out, wrong, then right for any round after
        // that; with five rounds three are right, matching the score of 3 checked below.
        for (int i = 0; i < rounds.length; i++) {
            if (i == 2) {
                // The clock moves a second at a time, so the next round can't start and run out too.
                for (int s = 0; s < 40 && !AppRun.texts(game).contains("Time out"); s++) {
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                }
                assertTrue(AppRun.texts(game).contains("Time out"));
                animate();
                continue;
            }
            // Round 3 is answered wrong on purpose; every other round taps its correct answer.
            AppRun.tap(game, i == 3 ? wrongAnswer(rounds[i]) : rightAnswer(rounds[i]));
            press(game, R.id.answer_button);
        }

        Contest played = feed().get(0);
        assertEquals(3, played.getPlayer().getScore());
        assertEquals(5, played.getPlayer().getStatus());
        texts = AppRun.texts(game);
        // The opponent has not played yet, so the score reads "3 : 0" with the game waiting for
        // the opponent.
        assertTrue(texts, texts.contains("Waiting for opponent") && texts.contains("3 : 0"));
    }

    @Test
    public void declinesOneInvitationAcceptsAnotherAndReviewsTheFinishedRounds() {
        // Gus and Eli each challenge Fay right after signing up; Eli then answers right, right,
        // wrong, right, wrong, so Eli scores 3.
        String fay = AppRun.signUp("Fay");
        int fayId = App.getInstance().getUserManager().getUserId();
        AppRun.signUp("Gus");
        int declined = create(fayId);
        AppRun.signUp("Eli");
        int accepted = create(fayId);
        answer(accepted, true, true, false, true, false);
        signIn(fay);

        Activity home = AppRun.launch();
        playTab(home);
        AppRun.tap(home, "Gus challenged you");
        Activity invitation = AppRun.follow(home);
        animate();
        press(invitation, R.id.decline_button);
        // Declining must change Fay's status in that contest to 6 on the server.
        assertEquals(6, contest(declined).getPlayer().getStatus());

        AppRun.tap(home, "Eli challenged you");
        Activity game = AppRun.follow(home);
        animate();
        press(game, R.id.accept_button);
        Challenge[] rounds = contest(accepted).getChallenges();
        // Fay answers every round right, so with five rounds the result reads "5 : 3" against
        // Eli's 3.
        for (Challenge round : rounds) {
            AppRun.tap(game, rightAnswer(round));
            press(game, R.id.answer_button);
        }
        String texts = AppRun.texts(game);
        assertTrue(texts, texts.contains("You won") && texts.contains("5 : 3"));
        assertEquals(1, contest(accepted).getPlayer().getStatus());

        press(game, R.id.review_rounds_button);
        Activity review = AppRun.follow(game);
        animate();
        texts = AppRun.texts(review);
        // The review screen must show the first round's question and mark it correct.
        assertTrue(texts, texts.contains(rounds[0].getQuestion()) && texts.contains("Correct"));
    }

    @Test
    public void challengeSettingsTurnACourseOffOnTheServer() {
        AppRun.signUp("Ida");
        Activity home = AppRun.launch();
        OnePlayFragment play = playTab(home);
        play.getView().findViewById(R.id.start_challenge).performClick();
        AppRun.settle();
        // The dialog shown by the start button holds the button that opens the challenge settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.manage_weapons_button).performClick();
        Activity settings = AppRun.follow(home);
        animate();
        // A new account plays Python before anything is changed, so the tap below is what turns it
        // off.
        assertTrue(playsPython());

        AppRun.tap(settings, "Python");
        assertFalse(playsPython());
        // The Python toggle found by its text must also show as unchecked, as well as the server
        // dropping the course.
        assertFalse(((CompoundButton) AppRun.find(settings.getWindow().getDecorView(), "Python")).isChecked());
    }

    private static OnePlayFragment playTab(Activity home) {
        ((HomeActivity) home).selectTab(1);
        AppRun.settle();
        return (OnePlayFragment) AppRun.shown(home);
    }

    /** Starts a challenge as the signed-in account, as the app's play screen asks the server to. */
    private static int create(int opponentId) {
        // CreateContest pits the signed-in account against opponentId in the Python course and
        // returns the new contest's id.
        GetPracticeResult result = call(GetPracticeResult.class, "Challenge/CreateContest", ParamMap.create()
                .add("opponentId", opponentId).add("courseId", PYTHON));
        return result.getContest().getId();
    }

    /** Plays the signed-in account's rounds of the contest, right or wrong by round. */
    private static void answer(int contestId, boolean... right) {
        // The contest is fetched for its rounds, then a result is pushed for each flag in order;
        // flags map to rounds by position, so there may not be more flags than rounds.
        Challenge[] rounds = call(GetPracticeResult.class, "Challenge/GetContest", ParamMap.create()
                .add("id", contestId)).getContest().getChallenges();
        for (int i = 0; i < right.length; i++) {
            call(GetPracticeResult.class, "Challenge/PushContestResult", ParamMap.create().add("contestId", contestId)
                    .add("challengeId", rounds[i].getId()).add("isCompleted", right[i]));
        }
    }

    private static Contest contest(int id) {
        return call(GetPracticeResult.class, "Challenge/GetContest", ParamMap.create().add("id", id)).getContest();
    }

    /** Whether the signed-in account's profile lists Python among the courses it takes challenges in. */
    private static boolean playsPython() {
        // GetProfile is called without parameters and so reads the signed-in account's profile.
        for (CourseInfo course : call(ProfileResult.class, "Profile/GetProfile", null).getProfile().getChallengeSkills()) {
            if (course.getId() == PYTHON) {
                return true;
            }
        }
        return false;
    }

    private static List<Contest> feed() {
        return call(GetFeedResult.class, "Challenge/GetContestFeed", null).getFeed();
    }

    /**
     * The request's callback completes the future; the app is settled up to 50 times while
     * waiting, then the result must report success, with the action name as the failure message.
     */
    private static <T extends ServiceResult> T call(Class<T> type, String action, ParamMap params) {
        CompletableFuture<T> done = new CompletableFuture<>();
        App.getInstance().getWebService().request(type, action, params, done::complete);
        for (int i = 0; i < 50 && !done.isDone(); i++) {
            AppRun.settle();
        }
        assertTrue(action, done.join().isSuccessful());
        return done.join();
    }

    /** Signs an existing account in through the app's user manager and loads its session. */
    private static void signIn(String email) {
        CompletableFuture<Object> done = new CompletableFuture<>();
        // Login waits the same way, and refreshSession then loads the new account's session before
        // the test goes on.
        App.getInstance().getUserManager().login(email, "secret123", done::complete);
        for (int i = 0; i < 50 && !done.isDone(); i++) {
            AppRun.settle();
        }
        CompletableFuture<Object> loaded = new CompletableFuture<>();
        App.getInstance().refreshSession(new App.OutcomeCallback() {
            @Override
            public void onError() {
                // An error completes the future exceptionally, so the join below throws and fails
                // the test.
                loaded.completeExceptionally(new AssertionError("session not loaded"));
            }

            @Override
            public void onSuccess() {
                loaded.complete(true);
            }
        });
        for (int i = 0; i < 50 && !loaded.isDone(); i++) {
            AppRun.settle();
        }
        loaded.join();
    }

    private static String rightAnswer(Challenge quiz) {
        // The first correct answer's text is returned; a round with none fails with its question
        // as the message.
        for (Answer answer : quiz.getAnswers()) {
            if (answer.isCorrect()) {
                return answer.getText();
            }
        }
        throw new AssertionError(quiz.getQuestion());
    }

    private static String wrongAnswer(Challenge quiz) {
        // The first incorrect answer's text is returned; a round where every answer is correct
        // fails with its question.
        for (Answer answer : quiz.getAnswers()) {
            if (!answer.isCorrect()) {
                return answer.getText();
            }
        }
        throw new AssertionError(quiz.getQuestion());
    }

    /** Lets the screen's timed animations run. */
    private static void animate() {
        // Four one-second steps of the main looper, each followed by a settle, let delayed UI
        // steps run.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AppRun.settle();
        }
    }

    private static void press(Activity activity, int id) {
        // The button is looked up by id among visible views only, then clicked, settled and
        // animated.
        View view = find(activity.getWindow().getDecorView(), id);
        assertNotNull(AppRun.texts(activity), view);
        view.performClick();
        AppRun.settle();
        animate();
    }

    private static View find(View view, int id) {
        // A view that is not VISIBLE is skipped with its whole subtree, so a hidden view sharing
        // the id is never returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first and returns the first match in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the row of the shown list dialog that holds the given text. */
    private static void pickItem(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter instead of read from the ListView, so items that
            // have not been laid out can still be matched by text.
            View row = list.getAdapter().getView(i, null, list);
            if (AppRun.find(row, text) != null) {
                // performItemClick passes the row, position and adapter id, as a user's tap on
                // that item would.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("No " + text);
    }

}
