/*
 * Tests the home feed and post features against the stub server: the feed of followed accounts,
 * creating posts, comments and votes on a post, the pinned quiz and jobs cards, impression timing,
 * and the dashboard cards. Setup a user would do on other screens, such as following or creating
 * posts, goes straight through the app's web service via request. request waits for the callback
 * by settling in a loop. Results are checked on screen and, where the screen is not enough, by
 * asking the service or reading events the stub server recorded. Screens opened for a result are
 * closed with returnTo, which hands the finished page's result to home before home is read.
 */
package com.ralritec.app.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.jobs.JobListFragment;
import com.ralritec.app.ui.learn.DailyQuizFragment;
import com.ralritec.app.ui.post.CreatePostFragment;
import com.ralritec.app.ui.post.UserPostFragment;
import com.ralritec.app.views.FeedTrackerRelativeLayout;
import com.ralritec.app.views.PostEditText;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.LessonComment;
import com.ralritec.core.models.UserPost;
import com.ralritec.core.web.FeedPostResult;
import com.ralritec.core.web.FeedResult;
import com.ralritec.core.web.LessonCommentResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.UserPostResult;
import com.ralritec.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The feed jobs: the activity feed of followed accounts, user posts and the dashboard cards. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /**
     * The followed account's email, which follow looks up in the stub server's state to get its
     * id.
     */
    private static final String NOOR = "noor@feed.example";
    /** A one-pixel GIF. */
    private static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0,
            0, 2, 2, 0x44, 1, 0, 0x3b};

    /**
     * The newest followed post sits below the pinned cards, so row scrolls to it. The oldest post
     * shows only after repeated scrolling loads more pages. A second launch with no network must
     * still show cached posts.
     */
    @Test
    public void feedShowsFollowedAccountsActionsLoadsMoreOnScrollAndCachesForOffline() {
        AppRun.signUp("Fay");
        follow(NOOR);
        Activity home = AppRun.launch();
        assertTrue(String.valueOf(AppRun.shown(home)), AppRun.shown(home) instanceof FeedFragment);
        // The pinned items and the jobs card come first: the newest post is a scroll down.
        String row = AppRun.textsOf(AppRun.row(home, "Day 24 of learning to code"));
        assertTrue(row, row.contains("Noor Haddad"));
        String first = AppRun.texts(home);
        assertTrue(first, first.contains("Day 24 of learning to code"));
        assertFalse(first, first.contains("Day 1 of learning to code"));

        RecyclerView list = AppRun.visibleList(home.getWindow().getDecorView());
        // Each pass scrolls one full list height and settles so a page fetched near the end can
        // arrive; it gives up after twenty passes.
        for (int i = 0; i < 20 && !AppRun.texts(home).contains("Day 1 of learning to code"); i++) {
            list.scrollBy(0, list.getHeight());
            AppRun.settle();
        }
        assertTrue(AppRun.texts(home), AppRun.texts(home).contains("Day 1 of learning to code"));

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the next launch see no connection, so the feed it
        // shows must come from the app's cache.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity offline = AppRun.launch();
        AppRun.layout(offline);
        String cached = AppRun.texts(offline);
        assertTrue(cached, cached.contains("Day 24 of learning to code"));
    }

    /**
     * Checks that blank text keeps the post button off, then posts text with a chosen background
     * and posts an image. A GIF over the size limit is dropped while its post still goes out.
     */
    @Test
    public void createsAPostWithTextAndABackgroundRefusesAnEmptyOneAndPostsOneWithAnImage() throws IOException {
        AppRun.signUp("Cai");
        Activity home = AppRun.launch();
        Activity page = openCreatePost(home);
        Button post = page.findViewById(R.id.write_page_post_btn);
        PostEditText text = page.findViewById(R.id.post_text);
        // The button starts disabled and stays so for whitespace-only text.
        assertFalse(post.isEnabled());
        text.setText("   ");
        assertFalse(post.isEnabled());

        String message = "My first loop ran " + System.nanoTime();
        text.setText(message);
        AppRun.layout(page);
        RecyclerView picker = page.findViewById(R.id.background_recycler_view);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // Four entries: one for no background plus three backgrounds served by the stub server.
        assertEquals("no background and the stand-in's three", 4, picker.getAdapter().getItemCount());
        // Picks adapter position 2; the stored post's background id is then expected to be 2.
        picker.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.drawee_view).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.post_background).getVisibility());
        // Two seconds of looper time pass so the app takes the post click.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        post.performClick();
        AppRun.settle();
        returnTo(home, page);
        assertTrue(AppRun.texts(home), AppRun.texts(home).contains(message));
        assertEquals(2, myPost(message).getBackground().getId());

        page = openCreatePost(home);
        // Storage permission is granted on the shadow application before add_image is tapped.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File gif = File.createTempFile("loop", ".gif");
        Files.write(gif.toPath(), GIF);
        page.findViewById(R.id.add_image).performClick();
        // add_image starts a chooser for a result; the test answers it with the GIF's file URI, as
        // a gallery would.
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        AppRun.settle();
        post = page.findViewById(R.id.write_page_post_btn);
        // A picked image alone enables the button, before any text is typed.
        assertTrue(post.isEnabled());
        String captioned = "My loop, drawn " + System.nanoTime();
        ((PostEditText) page.findViewById(R.id.post_text)).setText(captioned);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        post.performClick();
        AppRun.settle();
        returnTo(home, page);
        UserPost withImage = myPost(captioned);
        assertNull(withImage.getBackground());
        // The stored image URL ends with the temp file's name, and the post carries no background.
        assertTrue(String.valueOf(withImage.getImageUrl()), withImage.getImageUrl().endsWith(gif.getName()));

        // A GIF over the 1,000,000-byte limit is refused: the post goes out without it.
        shadowOf(home).getNextStartedActivity(); // the last pick's gallery chooser, already answered
        page = openCreatePost(home);
        File big = File.createTempFile("big", ".gif");
        // Arrays.copyOf keeps the GIF's bytes at the start and pads with zeros to 1,000,001 bytes,
        // one byte over the limit.
        Files.write(big.toPath(), Arrays.copyOf(GIF, 1_000_001));
        page.findViewById(R.id.add_image).performClick();
        chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        AppRun.settle();
        String tooBig = "Too big to attach " + System.nanoTime();
        ((PostEditText) page.findViewById(R.id.post_text)).setText(tooBig);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        page.findViewById(R.id.write_page_post_btn).performClick();
        AppRun.settle();
        returnTo(home, page);
        // The post is stored but has no image URL, so the oversized file was dropped.
        assertNull(myPost(tooBig).getImageUrl());
    }

    /**
     * Creates a post through the service, opens it from the feed, then comments, replies, votes on
     * the comment and deletes the reply. It then votes on the post, opens its voters, and deletes
     * the post, checking each step against the server.
     */
    @Test
    public void opensAPostCommentsRepliesVotesDeletesMyCommentVotesOnThePostAndDeletesIt() {
        AppRun.signUp("Dan");
        String message = "Loops are fun " + System.nanoTime();
        // The post id is kept so comments and votes can be queried directly from the service.
        int postId = request(FeedPostResult.class, "Profile/CreatePost", ParamMap.create().add("message", message))
                .getPost().getUserPost().getId();
        Activity home = AppRun.launch();
        AppRun.layout(home);
        AppRun.row(home, message).performClick();
        Activity page = AppRun.follow(home);
        assertTrue(String.valueOf(AppRun.shown(page)), AppRun.shown(page) instanceof UserPostFragment);
        AppRun.layout(page);

        // The input appears after the fragment's fab is pressed. The same input sends the comment
        // and, after reply_button, a reply to it.
        AppRun.shown(page).getView().findViewById(R.id.fab).performClick();
        TextView input = page.findViewById(R.id.input_post);
        input.setText("Which loop?");
        page.findViewById(R.id.post_button).performClick();
        AppRun.settle();
        AppRun.row(page, "Which loop?").findViewById(R.id.reply_button).performClick();
        input.setText("The for loop");
        page.findViewById(R.id.post_button).performClick();
        AppRun.settle();
        // Top-level comments are fetched with parentId 0. A count of 1 shows the reply was stored
        // under its parent and not beside it.
        List<LessonComment> comments = comments(postId, 0);
        assertEquals(1, comments.size());
        int parentId = comments.get(0).getId();
        assertEquals("The for loop", comments(postId, parentId).get(0).getMessage());

        AppRun.row(page, "Which loop?").findViewById(R.id.vote_up).performClick();
        AppRun.settle();
        assertEquals(1, comments(postId, 0).get(0).getVotes());

        // Deleting the reply must remove it on screen and leave the parent's replies empty on the
        // server.
        AppRun.row(page, "The for loop").findViewById(R.id.menu_button).performClick();
        AppRun.choosePopupItem(page.getString(R.string.action_delete));
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppRun.texts(page), AppRun.texts(page).contains("The for loop"));
        assertTrue(comments(postId, parentId).isEmpty());

        AppRun.row(page, message).findViewById(R.id.vote_up).performClick();
        AppRun.settle();
        assertEquals(1, request(UserPostResult.class, "Profile/GetPost", ParamMap.create().add("id", postId)).getPost().getVotes());
        // Tapping the vote count opens the voters list, which must include the signed-in user.
        AppRun.row(page, message).findViewById(R.id.votes_parent).performClick();
        Activity voters = AppRun.follow(page);
        AppRun.layout(voters);
        assertTrue(AppRun.texts(voters), AppRun.textsOf(AppRun.visibleList(voters.getWindow().getDecorView())).contains("Dan"));

        AppRun.row(page, message).findViewById(R.id.btn_more).performClick();
        AppRun.choosePopupItem(page.getString(R.string.action_delete));
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        // answer is used instead of request because looking up a deleted post is expected to fail.
        assertFalse(answer(UserPostResult.class, "Profile/GetPost", ParamMap.create().add("id", postId)).isSuccessful());
    }

    /**
     * The action on the pinned daily quiz row must open DailyQuizFragment with its buttons
     * visible.
     */
    @Test
    public void thePinnedDailyQuizOpensTheDaysQuiz() {
        AppRun.signUp("Quin");
        Activity home = AppRun.launch();
        AppRun.layout(home);
        AppRun.row(home, "Daily quiz").findViewById(R.id.feed_action).performClick();
        Activity quiz = AppRun.follow(home);
        assertTrue(String.valueOf(AppRun.shown(quiz)), AppRun.shown(quiz) instanceof DailyQuizFragment);
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.button_container).getVisibility());
    }

    /**
     * The jobs card is found by its title string and must open JobListFragment listing a seeded
     * job.
     */
    @Test
    public void theJobsCardOpensTheOpenJobs() {
        AppRun.signUp("Jon");
        follow(NOOR);
        Activity home = AppRun.launch();
        AppRun.layout(home);
        AppRun.row(home, home.getString(R.string.job_suggestions_title)).performClick();
        Activity jobs = AppRun.follow(home);
        assertTrue(String.valueOf(AppRun.shown(jobs)), AppRun.shown(jobs) instanceof JobListFragment);
        assertTrue(AppRun.texts(jobs), AppRun.texts(jobs).contains("Junior Android Developer"));
    }

    /** A post row counts as seen after two seconds on screen; a row reused for another post times it afresh. */
    @Test
    public void aPostRowSendsItsImpressionAfterTwoSecondsOnScreenAlsoWhenReusedForAnotherPost() throws InterruptedException {
        // Two posts are created so a second id exists for the reused-row check.
        AppRun.signUp("Ivy");
        String message = "Seen on screen " + System.nanoTime();
        int postId = request(FeedPostResult.class, "Profile/CreatePost", ParamMap.create().add("message", message))
                .getPost().getUserPost().getId();
        int nextId = request(FeedPostResult.class, "Profile/CreatePost", ParamMap.create().add("message", "Seen next"))
                .getPost().getUserPost().getId();
        Activity home = AppRun.launch();
        AppRun.layout(home);
        View row = AppRun.row(home, message);
        // Scrolling by the row's top brings the row to the top of the list, so it stays on screen
        // while time passes.
        AppRun.visibleList(home.getWindow().getDecorView()).scrollBy(0, row.getTop());
        AppRun.settle();
        // Three seconds is past the two-second threshold, so exactly one impression event is
        // expected.
        onScreen(3);
        assertEquals(1, impressions(postId));

        // The row's holder binds the next post, as the list does when it reuses a row.
        FeedTrackerRelativeLayout tracker = row.findViewById(R.id.item_container);
        // Setting the tracker's id is the test's way of rebinding the row; one second later
        // nothing is due for the new post.
        tracker.setId(nextId);
        onScreen(1);
        assertEquals(0, impressions(nextId));
        // Bound again while its check is waiting, as when the list refreshes the row: still one impression.
        tracker.setId(nextId);
        // After three more seconds there is exactly one event for nextId, so the second bind did
        // not add another.
        onScreen(3);
        assertEquals(1, impressions(nextId));
    }

    /** A tall phone, so the profile screen's header leaves its tabs room to show the feed. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void dashboardCardsShowTheStreakTheGoalChartAndCompletenessFromTheStandIn() {
        // Tracks learning yesterday and today, each reaching its goal, and expects the feed card
        // to read a 2/2 streak, 2 days in total and 100%. It then checks the goal chart on the
        // profile's feed tab for two days with bars.
        AppRun.signUp("Gus");
        follow(NOOR);
        // Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000, used to date the first tracked
        // day to yesterday.
        long day = 86400000L;
        request(ServiceResult.class, "Profile/AddTrackedTimes", ParamMap.create().add("trackedTimes",
                Arrays.asList(learned(new Date(System.currentTimeMillis() - day)), learned(new Date()))));
        Activity home = AppRun.launch();
        AppRun.layout(home);
        String card = AppRun.textsOf(AppRun.row(home, "2/2 day streak"));
        assertTrue(card, card.contains("2 days in total"));
        assertTrue(card, card.contains("100%"));

        // The profile card opens the profile screen. Its feed is inside a child fragment, so the
        // FeedFragment tab is found among the shown fragment's children.
        AppRun.row(home, home.getString(R.string.feed_profile_discover_peers_button)).findViewById(R.id.profile_card).performClick();
        Activity profile = AppRun.follow(home);
        RecyclerView feed = null;
        for (Fragment tab : AppRun.shown(profile).getChildFragmentManager().getFragments()) {
            if (tab instanceof FeedFragment) {
                feed = tab.getView().findViewById(R.id.recycler_view);
            }
        }
        String highlights = AppRun.textsOf(feed);
        assertTrue(highlights, highlights.contains("Profile strength: Beginner"));
        BarChart chart = null;
        // The chart row may not be bound until it is scrolled to, so the loop scrolls one position
        // at a time until findViewById finds it.
        for (int i = 0; chart == null && i < feed.getAdapter().getItemCount(); i++) {
            feed.scrollToPosition(i);
            AppRun.settle();
            chart = feed.findViewById(R.id.dashboard_goal_chart);
        }
        int learnedDays = 0;
        // Counts entries in the first data set with a value above zero; only the two tracked days
        // should have one.
        for (int i = 0; i < chart.getData().getDataSetByIndex(0).getEntryCount(); i++) {
            learnedDays += chart.getData().getDataSetByIndex(0).getEntryForIndex(i).getY() > 0 ? 1 : 0;
        }
        assertEquals(2, learnedDays);
    }

    /** A day on which ten minutes of lessons reached a ten-minute goal, as the app's time tracker sends it. */
    private static Map<String, Object> learned(Date date) {
        // Per the doc, 600 under "learn" is ten minutes, which meets the goal of 10.
        Map<String, Object> day = new HashMap<>();
        day.put("date", date);
        day.put("goal", 10);
        day.put("times", Collections.singletonMap("learn", 600));
        return day;
    }

    /** Keeps the screen as it is for the seconds, on the clock and on the app's timer. */
    private static void onScreen(int seconds) throws InterruptedException {
        // Each step sleeps a real second and idles a looper second, covering a check that reads
        // the wall clock and tasks posted on the main looper.
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        AppRun.settle();
    }

    /** The impressions of the post that the stand-in got. */
    private static long impressions(int postId) {
        // Counts recorded AddPostImpression events for this post id, so a duplicate shows as a
        // count above one.
        return StubServer.start().getState().getEvents().stream().filter(event -> "Profile/AddPostImpression"
                .equals(event.get("action").getAsString()) && event.get("postId").getAsInt() == postId).count();
    }

    /** The post's comments (parentId 0) or one comment's replies, as the stand-in keeps them. */
    private static List<LessonComment> comments(int postId, int parentId) {
        // Fetches up to 20 comments from index 0; parentId 0 selects top-level comments, and a
        // comment id selects its replies.
        return request(LessonCommentResult.class, "Discussion/GetPostComments", ParamMap.create()
                .add("postid", postId).add("parentId", parentId).add("index", 0).add("count", 20)).getComments();
    }

    /** Opens the post form from the feed's header, as its "write a post" button does; returns its screen. */
    private static Activity openCreatePost(Activity home) {
        AppRun.layout(home);
        // The form opens through the leaderboard_button view inside the header row, which is found
        // by its discover-peers text.
        AppRun.row(home, home.getString(R.string.feed_profile_discover_peers_button)).findViewById(R.id.leaderboard_button).performClick();
        Activity page = AppRun.follow(home);
        assertTrue(String.valueOf(AppRun.shown(page)), AppRun.shown(page) instanceof CreatePostFragment);
        AppRun.layout(page);
        return page;
    }

    /** The page has finished: Android hands its result to the screen that opened it. */
    private static void returnTo(Activity home, Activity page) {
        assertTrue(page.isFinishing());
        // Takes home's pending started-for-result intent and hands it the page's result code and
        // data. It then idles and lays home out so the refreshed feed can be read.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppRun.settle();
        AppRun.layout(home);
    }

    /** The signed-in account's post with the message, as the stand-in keeps it. */
    private static UserPost myPost(String message) {
        // Fetches up to 50 of the signed-in user's feed posts and matches the message exactly; the
        // nanoTime suffixes keep messages unique.
        FeedResult result = request(FeedResult.class, "Profile/GetFeedPosts", ParamMap.create()
                .add("profileId", App.getInstance().getUserManager().getUserId()).add("count", 50));
        for (FeedItem item : result.getFeed()) {
            if (item.getUserPost().getMessage().equals(message)) {
                return item.getUserPost();
            }
        }
        throw new AssertionError("No post " + message);
    }

    /** Follows the account through the app's web service, as the follow button does. */
    private static void follow(String email) {
        // Looks up the account's id in the stub server's state, then follows it through the
        // service.
        int id = StubServer.start().getState().findByEmail(email).getId();
        request(ServiceResult.class, "Profile/Follow", ParamMap.create().add("id", id));
    }

    /** A successful answer of the action, asked through the app's web service. */
    private static <T extends ServiceResult> T request(Class<T> type, String action, ParamMap params) {
        // Fails with the action name as the message when the service reports an error.
        T result = answer(type, action, params);
        assertTrue(action, result.isSuccessful());
        return result;
    }

    private static <T extends ServiceResult> T answer(Class<T> type, String action, ParamMap params) {
        // The service answers through a callback that completes the future. Settling up to 50
        // times lets the app's queued work deliver it, and join then returns the result.
        CompletableFuture<T> done = new CompletableFuture<>();
        App.getInstance().getWebService().request(type, action, params, done::complete);
        for (int i = 0; i < 50 && !done.isDone(); i++) {
            AppRun.settle();
        }
        return done.join();
    }
}
