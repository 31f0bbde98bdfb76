/*
 * Robolectric tests drive the app through sign-up, launch and deep links against a stub server,
 * then check both the screen and what the stub server recorded for the account. Learning time
 * comes from idling the main looper while a lesson page is open (spend). It is then read back from
 * the app database off the main thread and compared with the goals screen's bar chart and info
 * text. Helpers open each screen, choose a level in the goal picker dialog and poll the dashboard
 * statistics for a streak. Tests that need an empty device store clear tracked time first, since
 * picker and chart behaviour depend on it.
 */
package com.ralritec.app.ui.goals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.campaigns.goal.ChooseAnnualGoalFragment;
import com.ralritec.app.ui.campaigns.goal.PostAnnualGoalFragment;
import com.ralritec.app.ui.campaigns.goal.ShareAnnualGoalFragment;
import com.ralritec.app.ui.deeplink.DeepLinkRouter;
import com.ralritec.app.ui.factory.lesson.CreateLessonPreviewFragment;
import com.ralritec.app.ui.player.PlayerViewModel;
import com.ralritec.core.models.ProfileDashboardStatistics;
import com.ralritec.core.models.TimeSpent;
import com.ralritec.core.models.TrackedData;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.web.XAuth;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The goals jobs: tracked learning time, the daily goal and streak, the annual goal campaign, popups and video. */
@RunWith(RobolectricTestRunner.class)
public class GoalsJobsTest {

    @Test
    public void learningTimeIsTrackedSentAndChartedAgainstTheGoal() {
        // The stub server's record for the new email. Later assertions read what the app uploaded
        // from it, such as tracked times.
        State.Account account = account(AppRun.signUp("Time"));
        Activity home = AppRun.launch();
        AppRun.becomePro(account);

        Activity lesson = openLesson(home);
        // spend also idles 31 more seconds before the lesson is finished, so the stored learn time
        // can exceed 60. That is why only a lower bound is asserted.
        spend(60);
        lesson.finish();
        // The day key is formatted the same way for the DAO lookup and for the account's uploaded
        // map, so both are found with one string.
        String today = TimeSpent.Util.formatDate(new Date());
        TrackedData day = trackedDay(today);
        assertTrue("learn seconds " + day.getLearnSeconds(), day.getLearnSeconds() >= 60);
        Map<String, Integer> sent = account.getTrackedTimes().get(today);
        assertNotNull(sent);
        // The upload is taken at some point while tracking runs, so it must be positive but can
        // lag behind the local count, never above it.
        assertTrue(sent + " of " + day.getLearnSeconds(), sent.get("learn") > 0 && sent.get("learn") <= day.getLearnSeconds());

        Activity goals = openGoals(home);
        pick(goals, "Casual");
        day = trackedDay(today);
        BarChart chart = goals.findViewById(R.id.goal_statistics_bar_chart);
        // Entry 6 is the bar the test matches against today's tracked data.
        BarEntry bar = chart.getBarData().getDataSets().get(0).getEntryForIndex(6);
        // Bar height is the day's total visual seconds in minutes, for example 90 s gives 1.5.
        assertEquals(day.getTotalVisualSeconds() / 60f, bar.getY(), 0.01f);
        // The Casual level stores a goal of 5, the same 5 the info text shows as minutes.
        assertEquals(Integer.valueOf(5), ((TrackedData) bar.getData()).getGoal());
        String info = ((TextView) goals.findViewById(R.id.goal_info_text_view)).getText().toString();
        // The text rounds learn seconds to whole minutes, for example 150 s gives 2.5, which
        // Math.round makes "3 of 5 min".
        assertEquals(Math.round(day.getLearnSeconds() / 60f) + " of 5 min", info);
    }

    @Test
    public void timeTrackedOnAnotherDeviceComesDownAtTheStart() {
        String email = AppRun.signUp("Device");
        // The database outlives each test's app here: time that earlier tests tracked is not this device's.
        CompletableFuture.runAsync(() -> {
            // Both the tracked-time rows and their sections are removed. Only the server's entry
            // can then reach the chart.
            App.getInstance().getDatabase().getTrackedTimeDao().deleteAllTrackedTime();
            App.getInstance().getDatabase().getTrackedTimeDao().clearTrackedTimeSections();
        }).join();
        String today = TimeSpent.Util.formatDate(new Date());
        // Uploaded with a fresh session before launch, so the data is already on the server when
        // the app starts: 600 learn plus 130 play, with a goal of 10.
        AppRun.call(session(email), "Profile/AddTrackedTimes",
                "{\"trackedTimes\":[{\"date\":\"" + today + "\",\"goal\":10,\"times\":{\"learn\":600,\"play\":130}}]}");
        Activity home = AppRun.launch();
        AppRun.becomePro(account(email));

        Activity goals = openGoals(home);
        BarEntry bar = ((BarChart) goals.findViewById(R.id.goal_statistics_bar_chart)).getBarData().getDataSets().get(0).getEntryForIndex(6);
        // 600 + 130 = 730 s, about 12.17 min for the bar. The text rounds the same total to 12
        // against the server's goal of 10.
        assertEquals(730 / 60f, bar.getY(), 0.01f);
        assertEquals("12 of 10 min", ((TextView) goals.findViewById(R.id.goal_info_text_view)).getText().toString());
    }

    @Test
    public void dailyGoalLevelIsSetAndTheStreakCountsTheDayThatMetIt() {
        State.Account account = account(AppRun.signUp("Streak"));
        Activity home = AppRun.launch();
        AppRun.becomePro(account);

        Activity goals = openGoals(home);
        pick(goals, "Regular");
        Button level = goals.findViewById(R.id.goal_challenge_level_button);
        assertEquals("Regular", level.getText().toString());
        // Opened again, the picker shows the chosen level checked once its list is measured and laid out.
        level.performClick();
        AppRun.settle();
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // An exact 1080 px width and at most 4000 px height give the dialog's list real rows.
        // Without them AppRun.find would have no laid-out label to locate.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, 1080, window.getMeasuredHeight());
        // The radio button is looked up from the label's parent, so it is the one in the same row
        // as "Regular".
        assertTrue(((RadioButton) ((View) AppRun.find(window, "Regular").getParent())
                .findViewById(R.id.daily_goal_level_radio_button)).isChecked());
        pick(goals, "Casual");
        assertEquals("Casual", level.getText().toString());
        Activity again = AppRun.launch();
        // After relaunch, with no lesson time tracked yet, the statistics must show a zero streak.
        assertEquals(0, streak(0));

        openLesson(again);
        // 5 × 60 + 20 = 320 s, above the 5 minutes the Casual level set just before.
        spend(5 * 60 + 20);
        AppRun.launch();
        // The relaunch loads statistics again; the failure message prints the server's tracked
        // times, to show what was uploaded.
        assertEquals(account.getTrackedTimes().toString(), 1, streak(1));
    }

    @Test
    public void theGoalScreenTurnedBeforeItsLookupsReturnStillAsksForTheLevel() {
        State.Account account = account(AppRun.signUp("Turn"));
        Activity home = AppRun.launch();
        AppRun.becomePro(account);
        // With no goal stored, the picker opens by itself, which is the state this test turns the
        // screen in.
        clearTrackedTime();
        // The disk is slow: the first screen's lookups return only after the phone was turned.
        CountDownLatch disk = new CountDownLatch(1);
        // The queued task holds the disk executor until the latch is counted down, so the goals
        // screen's lookups cannot finish before the recreate.
        App.getInstance().getDbProvider().getDiskExecutor().execute(() -> {
            try {
                disk.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Activity goals = openGoals(home);
        // The order matters: recreate first, then release the disk. The first instance's lookups
        // then return after it has been replaced.
        goals.recreate();
        disk.countDown();
        AppRun.settle();
        // The activity reference from before recreate is stale, so the test uses the top activity,
        // the one now showing.
        goals = AppRun.top();
        pick(goals, "Casual");
        assertEquals("Casual", ((Button) goals.findViewById(R.id.goal_challenge_level_button)).getText().toString());
    }

    @Test
    public void theGoalPickerShowingWhenThePhoneTurnsComesBackWorking() {
        State.Account account = account(AppRun.signUp("Rotate"));
        Activity home = AppRun.launch();
        AppRun.becomePro(account);
        clearTrackedTime();
        Activity goals = openGoals(home);
        // No goal is stored, so the picker is already showing without a tap on the level button.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        goals.recreate();
        AppRun.settle();
        goals = AppRun.top();
        // After the turn, exactly one showing dialog is allowed. A second showing dialog would
        // fail this check.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        pick(goals, "Casual");
        assertEquals("Casual", ((Button) goals.findViewById(R.id.goal_challenge_level_button)).getText().toString());
    }

    @Test
    public void annualGoalIsChosenPostedAndShared() {
        State.Account account = account(AppRun.signUp("Annual"));
        Activity home = AppRun.launch();
        Activity campaign = openCampaign(home);

        GridView goals = campaign.findViewById(R.id.goal_list_view);
        assertEquals(3, goals.getAdapter().getCount());
        assertEquals("Build my own app", goals.getAdapter().getItem(1).toString());
        // Position 1 is the "Build my own app" item checked just above.
        goals.performItemClick(null, 1, 1);
        campaign.findViewById(R.id.button_continue).performClick();
        Activity post = AppRun.follow(campaign);
        // The choice reaches the server as poll answer 72 under key 7.
        assertEquals(Integer.valueOf(72), account.getPollAnswers().get(7));
        assertTrue(String.valueOf(AppRun.shown(post)), AppRun.shown(post) instanceof PostAnnualGoalFragment);
        assertTrue(AppRun.texts(post), AppRun.texts(post).contains("This year I will build my own app!"));

        post.findViewById(R.id.button_post).performClick();
        Activity share = AppRun.follow(post);
        assertTrue(String.valueOf(AppRun.shown(share)), AppRun.shown(share) instanceof ShareAnnualGoalFragment);
        AppRun.javaHeapImages();
        share.findViewById(R.id.share_button_other).performClick();
        // The share chooser starts only after some settles. The loop retries up to 50 times,
        // asking the current activity for its next started intent each time.
        Intent chooser = null;
        for (int i = 0; i < 50 && chooser == null; i++) {
            AppRun.settle();
            chooser = shadowOf(App.getInstance().getCurrentActivity()).getNextStartedActivity();
        }
        assertNotNull("no share chooser", chooser);
        // The chooser wraps the actual send intent in EXTRA_INTENT. Its type, text and stream are
        // checked there.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", sent.getType());
        assertEquals("This year I will build my own app!", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void launchPopupTheServerNamesShowsAndItsAnswerIsSent() {
        State.Account account = account(AppRun.signUp("Popup"));
        Activity home = AppRun.launch();
        // The "2020-goal" flag is on at start, so the campaign screen shows its main content.
        assertTrue(App.getInstance().getAuthCache().isEnabled("2020-goal"));

        Activity campaign = openCampaign(home);
        assertEquals(View.VISIBLE, campaign.findViewById(R.id.main_content).getVisibility());
        campaign.findViewById(R.id.button_skip).performClick();
        AppRun.settle();
        // Skipping is recorded on the server as popup action 0 under key 20.
        assertEquals(Integer.valueOf(0), account.getPopupActions().get(20));

        // Refreshing the auth cache reads the flag again; after the skip it comes back off. The
        // screen then shows the goal-set layout and hides the main content.
        App.getInstance().getAuthCache().refresh();
        AppRun.settle();
        assertFalse(App.getInstance().getAuthCache().isEnabled("2020-goal"));
        Activity again = openCampaign(home);
        assertEquals(View.VISIBLE, again.findViewById(R.id.goal_set_layout).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void lessonVideoPlaysInTheFullScreenPlayer() {
        AppRun.signUp("Video");
        Activity home = AppRun.launch();
        UserLesson lesson = new UserLesson();
        lesson.setName("Video lesson");
        // The lesson content embeds a video tag whose URL points at the stub server's media path.
        lesson.setContent("Watch this first:\n[video url=\"" + StubServer.start().getServiceHost() + "media/intro.mp4\"][/video]");
        Bundle args = new Bundle();
        args.putParcelable("argLesson", lesson);
        Activity page = AppRun.open(home, CreateLessonPreviewFragment.class, args);
        Fragment fragment = AppRun.shown(page);
        assertTrue(String.valueOf(fragment), fragment instanceof CreateLessonPreviewFragment);
        AppRun.layout(page);
        // The view model is scoped to the fragment, so this is the instance the fragment's player
        // views use.
        PlayerViewModel viewModel = ViewModelProviders.of(fragment).get(PlayerViewModel.class);
        assertNotNull(viewModel.getPlayer());
        PlayerView inline = page.findViewById(R.id.video_view);
        assertSame(viewModel.getPlayer(), inline.getPlayer());

        float volume = viewModel.getPlayer().getVolume();
        page.findViewById(R.id.mute).performClick();
        AppRun.settle();
        // Mute toggles the volume, and 1 - volume matches for a start of either 0 or 1.
        assertEquals(1f - volume, viewModel.getPlayer().getVolume(), 0f);

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        page.findViewById(R.id.min_max_button).performClick();
        AppRun.settle();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        PlayerView big = full.findViewById(R.id.video_player);
        assertSame(viewModel.getPlayer(), big.getPlayer());
        assertEquals(View.VISIBLE, full.findViewById(R.id.player_container).getVisibility());

        full.findViewById(R.id.mute).performClick();
        AppRun.settle();
        assertEquals(volume, viewModel.getPlayer().getVolume(), 0f);
        SeekBar seek = full.findViewById(R.id.position_seek_bar);
        // The listener is called directly with fromUser true and 4000. The player's position is
        // then expected to be exactly 4000.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 4000, true);
        AppRun.settle();
        assertEquals(4000, viewModel.getPlayer().getCurrentPosition());

        full.findViewById(R.id.min_max_button).performClick();
        AppRun.settle();
        assertFalse(full.isShowing());
        assertSame(viewModel.getPlayer(), inline.getPlayer());
        // Closing full screen gives the player back to the inline view, and the full-screen view
        // no longer holds it.
        assertNotSame(viewModel.getPlayer(), big.getPlayer());
    }

    private static String session(String email) {
        // The stub server's session id for this email, from an Authenticate call that carries the
        // hashed password.
        return AppRun.call(null, "Authenticate", "{\"email\":\"" + email + "\",\"password\":\""
                + XAuth.hashPassword("secret123") + "\"}").get("sessionId").getAsString();
    }

    private static State.Account account(String email) {
        return StubServer.start().getState().findByEmail(email);
    }

    /** From the learn tab, opens the first lesson of the first course, whose page tracks learning time. */
    private static Activity openLesson(Activity home) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(0);
        // Item 0 of the bottom navigation is selected before the course row is tapped.
        AppRun.settle();
        tap(home, "Python Basics");
        Activity course = AppRun.follow(home);
        tap(course, "Your First Program");
        return AppRun.follow(course);
    }

    /**
     * Stays on the current page for the seconds, then lets the upload that waits out the tracker's 30 s between
     * uploads (by the wall clock, which runs at its own pace here) go.
     */
    private static void spend(int seconds) {
        long start = System.nanoTime();
        // Integer division drops any remainder, for example 65 gives 6 steps of 10 s, so 60 s of
        // looper time.
        for (int i = 0; i < seconds / 10; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            AppRun.settle();
        }
        // 31 s of wall clock must pass from the start. If the loop took 4 s of real time, the
        // thread sleeps the remaining 27 s.
        long left = 31_000 - (System.nanoTime() - start) / 1_000_000;
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The looper is then idled a further 31 s, so timers set by looper time also run past the
        // 30 s gap.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        AppRun.settle();
        AppRun.settle();
    }

    private static Activity openGoals(Activity home) {
        // The "/goal" path routes from the home activity to the screen showing GoalsFragment.
        new DeepLinkRouter((BaseActivity) home).open("/goal");
        Activity goals = AppRun.follow(home);
        assertTrue(String.valueOf(AppRun.shown(goals)), AppRun.shown(goals) instanceof GoalsFragment);
        return goals;
    }

    private static Activity openCampaign(Activity home) {
        new DeepLinkRouter((BaseActivity) home).open("/stayhome");
        Activity campaign = AppRun.follow(home);
        assertTrue(String.valueOf(AppRun.shown(campaign)), AppRun.shown(campaign) instanceof ChooseAnnualGoalFragment);
        AppRun.settle();
        return campaign;
    }

    /**
     * Picks the level in the goal picker, which opens by itself while no goal is stored on the device, else from the
     * level button; closes the confirmation that may follow.
     */
    private static void pick(Activity goals, String level) {
        // The level button is tapped only when the latest dialog is not a showing AlertDialog,
        // that is, when the picker has not opened by itself.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            goals.findViewById(R.id.goal_challenge_level_button).performClick();
            AppRun.settle();
        }
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
            // The picker's adapter items are android.util.Pair objects whose first element is the
            // level label.
            if (level.equals(((android.util.Pair<?, ?>) picker.getListView().getAdapter().getItem(i)).first)) {
                // Every row whose label matches is clicked. With no match nothing is clicked, and
                // the level button keeps its old text.
                picker.getListView().performItemClick(null, i, i);
            }
        }
        AppRun.settle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // A showing dialog other than the picker after the click is taken as the confirmation and
        // accepted with its positive button.
        if (latest != picker && latest.isShowing()) {
            ((AlertDialog) latest).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        AppRun.settle();
    }

    /** The streak of the dashboard statistics the app loaded at its start, once it shows the expected one. */
    private static int streak(int expected) {
        AtomicReference<ProfileDashboardStatistics> seen = new AtomicReference<>();
        // Up to 20 rounds, each observing the statistics LiveData across one settle and then
        // removing the observer, until the streak equals the expected value.
        for (int i = 0; i < 20 && (seen.get() == null || seen.get().getStreak().getStreak() != expected); i++) {
            LiveData<ProfileDashboardStatistics> statistics = App.getInstance().getDatabase().getStatisticsDao().getStatistics();
            Observer<ProfileDashboardStatistics> observer = seen::set;
            statistics.observeForever(observer);
            AppRun.settle();
            statistics.removeObserver(observer);
        }
        // After 20 rounds the last seen streak is returned even if it differs. Callers compare it
        // against the expected value.
        assertNotNull("no dashboard statistics", seen.get());
        return seen.get().getStreak().getStreak();
    }

    /** No goal stored on the device: the goals screen then opens its level picker by itself. */
    private static void clearTrackedTime() {
        // Run on a common-pool thread and joined, so the deletion is finished before the test goes
        // on.
        CompletableFuture.runAsync(() -> App.getInstance().getDatabase().getTrackedTimeDao().deleteAllTrackedTime()).join();
    }

    private static TrackedData trackedDay(String date) {
        // Read off the main thread the same way; the join blocks until the row, or null for a day
        // with no row, is returned.
        return CompletableFuture.supplyAsync(() -> App.getInstance().getDatabase().getTrackedTimeDao().findTrackedData(date)).join();
    }

    private static void tap(Activity activity, String text) {
        // The activity is laid out first so AppRun.row can find the row by its text.
        AppRun.layout(activity);
        View view = AppRun.row(activity, text);
        View found = AppRun.find(view, text);
        // Climbs from the text view to its first clickable ancestor. If none is clickable, the
        // topmost view reached is clicked.
        while (found != null && !found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        // Fails with the text when the row has no view showing it.
        assertNotNull(text, found);
        found.performClick();
        AppRun.settle();
    }
}
