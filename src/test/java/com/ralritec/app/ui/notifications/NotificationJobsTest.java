/*
 * Runs the app's notification features end to end under Robolectric, with the device's own account
 * made by AppRun.signUp and other accounts made by the Other helper, which calls the same server
 * under their own sessions. Each test has the others act (follow, post, start a conversation),
 * then drives the app's screens through AppRun and checks both what is shown and what the server's
 * State recorded for the device's account. Where a test checks what the app loads on start, the
 * other accounts act before AppRun.launch. The openLink and rowWith helpers turn a link or a list
 * row into the next screen, which AppRun.follow returns.
 */
package com.ralritec.app.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.ui.launcher.LauncherActivity;
import com.ralritec.app.ui.messenger.ConversationListFragment;
import com.ralritec.app.ui.post.CreatePostFragment;
import com.ralritec.app.ui.survey.QuickResponseActivity;
import com.ralritec.core.web.XAuth;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notification jobs: the list and badge, push messages, deep links, app shortcuts, quick response. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    @Test
    public void theListShowsWhatOtherAccountsDidMarksThemReadAndTheBadgeFollows() {
        // account() looks the returned email up in the server's State, so the later loops can read
        // each notification record's isSeen and isClicked flags directly.
        State.Account nora = account(AppRun.signUp("Nora"));
        Other otto = Other.signUp("Otto");
        Other pia = Other.signUp("Pia");
        // Two follows give two unseen records, which is where the badge count of 2 expected right
        // after launch comes from.
        otto.follow(nora);
        pia.follow(nora);

        Activity home = AppRun.launch();
        NotificationsController notifications = App.getInstance().getNotifications();
        assertEquals(2, notifications.getBadgeCount());

        ((BaseActivity) home).openFragment(NotificationsFragment.class);
        Activity screen = AppRun.follow(home);
        String texts = AppRun.texts(screen);
        assertTrue(texts, texts.contains("Otto started following you") && texts.contains("Pia started following you"));
        for (JsonObject item : state().getNotifications(nora)) {
            assertTrue(item.toString(), item.get("isSeen").getAsBoolean());
        }

        // Only the record whose actionUserId equals Otto's id should become clicked; for Pia's
        // record the equality compares false with false, so the same assertion checks both cases.
        rowWith(screen, "Otto").performClick();
        Activity profile = AppRun.follow(screen);
        assertTrue(AppRun.texts(profile), AppRun.texts(profile).contains("Otto"));
        for (JsonObject item : state().getNotifications(nora)) {
            assertEquals(item.toString(), item.get("actionUserId").getAsInt() == otto.id, item.get("isClicked").getAsBoolean());
        }

        // The badge is read from a fresh launch; with both records seen it must drop from 2 to 0.
        AppRun.launch();
        assertEquals(0, App.getInstance().getNotifications().getBadgeCount());
    }

    @Test
    public void theHomeToolbarShowsTheUnseenCountAndOpensNotificationsThenMessages() {
        State.Account hana = account(AppRun.signUp("Hana"));
        Other ivo = Other.signUp("Ivo");
        ivo.follow(hana);

        Activity home = AppRun.launch();
        // The toolbar label carries the unseen count, so finding the text "Notifications 1" also
        // checks that Ivo's single follow was counted.
        AppRun.tap(home, "Notifications 1");
        Activity tabs = AppRun.follow(home);
        AppRun.layout(tabs);
        assertTrue(AppRun.texts(tabs), AppRun.texts(tabs).contains("Ivo started following you"));
        // Turning the phone rebuilds the screen; the list loaded before shows again.
        tabs.recreate();
        AppRun.settle();
        // recreate() replaces the activity instance, so the reference is taken again from
        // AppRun.top() before the texts are read.
        tabs = AppRun.top();
        AppRun.layout(tabs);
        assertTrue(AppRun.texts(tabs), AppRun.texts(tabs).contains("Ivo started following you"));

        AppRun.tap(tabs, "Messages");
        TabFragment pages = (TabFragment) AppRun.shown(tabs);
        // Messages is the second tab: index 1 must be current and must hold a
        // ConversationListFragment.
        assertEquals(1, pages.getCurrentItemIndex());
        assertTrue(String.valueOf(pages.getFragmentAt(1)), pages.getFragmentAt(1) instanceof ConversationListFragment);
    }

    @Test
    public void aPushBecomesASystemNotificationAndTappingItOpensTheScreenItNames() {
        State.Account nina = account(AppRun.signUp("Nina"));
        Other omar = Other.signUp("Omar");
        Activity home = AppRun.launch();

        // setupService creates the messaging service directly, so its token and message callbacks
        // can be called without any real push delivery.
        AppGcmListenerService service = Robolectric.setupService(AppGcmListenerService.class);
        // System.nanoTime keeps the token distinct from tokens that earlier tests registered on
        // the same server, so the contains check can only pass for this registration.
        String token = "push-" + System.nanoTime();
        service.onNewToken(token);
        AppRun.settle();
        assertTrue(nina.getPushIds().contains(token));

        omar.follow(nina);
        // The last record for Nina is the one Omar's follow just created; its id goes in as
        // referenceId, and the final check expects that same record to be marked clicked.
        List<JsonObject> sent = state().getNotifications(nina);
        Map<String, String> data = new HashMap<>();
        data.put("action", "LoadProfile");
        data.put("actionId", String.valueOf(omar.id));
        data.put("referenceId", sent.get(sent.size() - 1).get("id").getAsString());
        data.put("title", "New follower");
        data.put("text", "Omar started following you");
        // The data map carries the action, its target id, the record reference, title and text;
        // the service turns it into a system notification.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").setData(data).build());
        AppRun.settle();

        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        StringBuilder shown = new StringBuilder();
        // Every posted notification is scanned; shown collects "title: text" lines as the failure
        // message, and the last one whose text names Omar's follow is kept.
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            CharSequence text = posted.extras.getCharSequence(Notification.EXTRA_TEXT);
            shown.append(posted.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(text).append('\n');
            if (String.valueOf(text).contains("Omar started following you")) {
                notification = posted;
            }
        }
        assertNotNull(shown.toString(), notification);

        // getSavedIntent unwraps the PendingIntent, and building LauncherActivity with that intent
        // replays the user's tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity opened = AppRun.follow(Robolectric.buildActivity(LauncherActivity.class, tap).setup().get());
        assertTrue(AppRun.texts(opened), AppRun.texts(opened).contains("Omar"));
        // The records are read again after the tap, because the list read earlier holds the flags
        // as they were before it.
        sent = state().getNotifications(nina);
        assertTrue(sent.get(sent.size() - 1).get("isClicked").getAsBoolean());
    }

    @Test
    public void eachDeepLinkRouteOpensItsScreen() {
        AppRun.signUp("Lina");
        Other olga = Other.signUp("Olga");
        AppRun.launch();

        // LinkedHashMap keeps insertion order, so expected and reached print their routes in the
        // same order and can be compared as whole strings, which shows every route's result in one
        // failure.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("/profile/" + olga.id, "ProfileFragment");
        JsonObject message = new JsonObject();
        message.addProperty("message", "Hello from Olga");
        // The post is created as Olga through Profile/CreatePost, and its id, read from the
        // response's post object, forms the /post/ route.
        int post = Other.post(olga.session, "Profile/CreatePost", message).getAsJsonObject("post").get("id").getAsInt();
        expected.put("/post/" + post, "UserPostFragment");
        expected.put("/get-pro", "ChooseSubscriptionFragment");
        expected.put("/discuss", "DiscussionFragment");
        expected.put("/discuss/1", "DiscussionThreadFragment");
        expected.put("https://code.learnapp.example/abcdefghijkl", "CodeEditorFragment");
        expected.put("/playground", "CodesFragment");
        expected.put("/learn", "LearnFragment");
        expected.put("/jobs", "JobListFragment");
        expected.put("/leaderboard/global", "ComposedTabFragment");
        expected.put("/messenger", "ComposedTabFragment");
        expected.put("/play", "OnePlayFragment");
        expected.put("/coach", "LearnJudgeTasksFragment");
        expected.put("/linkedin", "UrlConnectAccountFragment");
        expected.put("/github", "ConnectSocialAccountFragment");
        // Goals and profile visits are Pro screens: a free account gets their Pro placeholder.
        expected.put("/goal", "ProPlaceholderFragment");
        expected.put("/visits", "ProPlaceholderFragment");

        Map<String, String> reached = new LinkedHashMap<>();
        for (String link : expected.keySet()) {
            // Entries beginning with "/" are paths and get the site's origin put in front; the
            // code link is already a full URL and passes unchanged.
            String url = link.startsWith("/") ? "https://www.learnapp.example" + link : link;
            try {
                Activity activity = openLink(url);
                Fragment shown = AppRun.shown(activity);
                // The simple name of the shown fragment is recorded, or the activity's class name
                // when no fragment is shown.
                reached.put(link, shown != null ? shown.getClass().getSimpleName() : activity.getClass().getSimpleName());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reached.put(link, String.valueOf(e));
            }
        }
        assertEquals(expected.toString(), reached.toString());
    }

    @Test
    public void dynamicShortcutsArePublishedForTheAccountAndOpenTheirScreens() {
        AppRun.signUp("Rita");
        Other oscar = Other.signUp("Oscar");
        // The database outlives each test's app here: usage recorded by earlier tests is not this device's.
        CompletableFuture.runAsync(() -> App.getInstance().getDatabase().getAppUsageDao().deleteOlderThan(Long.MAX_VALUE)).join();
        AppRun.launch();
        // Visiting Oscar's profile gives the refresh a profile the open-profile shortcut below is
        // expected to point to.
        openLink("https://www.learnapp.example/profile/" + oscar.id);

        App.getInstance().getContentCache().refreshDynamicShortcuts();
        ShortcutManager manager = App.getInstance().getSystemService(ShortcutManager.class);
        // The publisher builds them on its own thread.
        for (int i = 0; i < 20 && manager.getDynamicShortcuts().isEmpty(); i++) {
            AppRun.settle();
        }
        ShortcutInfo profileShortcut = null;
        ShortcutInfo postShortcut = null;
        StringBuilder labels = new StringBuilder();
        // Shortcuts are matched by id prefix; labels lists each id and short label for the failure
        // messages.
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            labels.append(shortcut.getId()).append('=').append(shortcut.getShortLabel()).append('\n');
            if (shortcut.getId().startsWith("open-profile")) {
                profileShortcut = shortcut;
            } else if (shortcut.getId().startsWith("new-post")) {
                postShortcut = shortcut;
            }
        }
        assertNotNull(labels.toString(), profileShortcut);
        assertNotNull(labels.toString(), postShortcut);

        Intent launch = profileShortcut.getIntent();
        // Each shortcut's intent is handed to LauncherActivity as the launcher would; the profile
        // one must show Oscar and the post one must show CreatePostFragment.
        Activity opened = AppRun.follow(Robolectric.buildActivity(LauncherActivity.class, launch).setup().get());
        assertTrue(AppRun.texts(opened), AppRun.texts(opened).contains("Oscar"));
        Activity writing = AppRun.follow(Robolectric.buildActivity(LauncherActivity.class, postShortcut.getIntent()).setup().get());
        assertTrue(String.valueOf(AppRun.shown(writing)), AppRun.shown(writing) instanceof CreatePostFragment);
    }

    @Test
    public void theQuickResponseWindowAnswersAMessageNotificationAndSendsIt() {
        State.Account tara = account(AppRun.signUp("Tara"));
        Other omid = Other.signUp("Omid");
        // Omid starts a conversation that invites Tara with the first message "Lunch?", sent
        // URL-encoded as %3F, and the response's id names the conversation.
        String conversation = omid.rest("POST", "conversations?invitedUserIds=" + tara.getId() + "&message=Lunch%3F")
                .getAsJsonObject().get("id").getAsString();
        AppRun.launch();

        // The extras give the window what a message notification holds: the message, the sender as
        // title, a notification id of 7 and the conversation id.
        Intent intent = new Intent(App.getInstance(), QuickResponseActivity.class);
        intent.putExtra("extra_message", "Lunch?");
        intent.putExtra("extra_title", "Omid");
        intent.putExtra("extra_notif_id", 7);
        intent.putExtra("extra_conversation_id", conversation);
        QuickResponseActivity quick = Robolectric.buildActivity(QuickResponseActivity.class, intent).setup().get();
        assertTrue(AppRun.texts(quick), AppRun.texts(quick).contains("Lunch?"));
        ((EditText) quick.findViewById(R.id.messenger_input_text)).setText("  On my way  ");
        quick.findViewById(R.id.send_imageButton).performClick();
        AppRun.settle();

        // Sending closes the window, so the activity must be finishing once the work has settled.
        assertTrue(quick.isFinishing());
        // The conversation's messages are read back as Omid through the REST service.
        String messages = omid.rest("GET", "conversations/" + conversation + "/messages").toString();
        assertTrue(messages, messages.contains("\"On my way\""));
    }

    // Helpers

    private static State state() {
        // Each call goes through StubServer.start() and returns its State, which the tests read
        // accounts and notification records from.
        return StubServer.start().getState();
    }

    private static State.Account account(String email) {
        return state().findByEmail(email);
    }

    /** Gives LauncherActivity a link as the system does when one is opened, and returns the screen reached. */
    private static Activity openLink(String url) {
        // Resolving the browsable VIEW intent checks that the manifest's filters route this link
        // to LauncherActivity before the activity is built.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo opener = App.getInstance().getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(LauncherActivity.class.getName(), opener.name);
        // The resolved class name makes the intent explicit, as the system's is once it has picked
        // the activity.
        view.setClassName(opener.packageName, opener.name);
        return AppRun.follow(Robolectric.buildActivity(LauncherActivity.class, view).setup().get());
    }

    /** The list row whose text names the given account. */
    private static View rowWith(Activity screen, String name) {
        // Only attached children are searched, so a row that has not been laid out on screen is
        // not found.
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.notification_text);
            if (text != null && text.getText().toString().contains(name)) {
                return row;
            }
        }
        // The failure lists all texts on the screen, showing which rows were there.
        throw new AssertionError("No row names " + name + ":\n" + AppRun.texts(screen));
    }

    /** Another account, acting from its own device against the server stand-in. */
    private static final class Other {
        /**
         * id and session are fixed at sign-up; follow and post act under session, and the tests
         * compare id with notification records.
         */
        final int id;
        final String session;
        /**
         * Fetched on the first rest() call and reused for every later one.
         */
        private String token;

        private Other(int id, String session) {
            this.id = id;
            this.session = session;
        }

        static Other signUp(String name) {
            // Register needs a session, so an anonymous one is first taken from Authenticate with
            // empty parameters.
            String anonymous = post(null, "Authenticate", new JsonObject()).get("sessionId").getAsString();
            JsonObject params = new JsonObject();
            // The lower-cased name plus System.nanoTime keeps each email new, so repeated sign-ups
            // of the same name never collide.
            params.addProperty("email", name.toLowerCase() + System.nanoTime() + "@example.com");
            params.addProperty("name", name);
            params.addProperty("password", XAuth.hashPassword("secret123"));
            JsonObject result = post(anonymous, "Register", params);
            return new Other(result.getAsJsonObject("user").get("id").getAsInt(), result.get("sessionId").getAsString());
        }

        /** A call to the messenger's REST service with this account's access token. */
        JsonElement rest(String method, String path) {
            if (token == null) {
                // The messenger service takes a bearer token, got once through the account's
                // session.
                token = post(session, "GetMessengerAccessToken", new JsonObject()).get("accessToken").getAsString();
            }
            try {
                // The request goes to the loopback address on the port StubServer reports, with
                // the path appended after "/".
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                        + StubServer.start().getPort() + "/" + path).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                return JsonParser.parseString(read(connection));
            } catch (IOException e) {
                // An IOException, which HttpURLConnection also raises for an error status when the
                // body is read, becomes an AssertionError so the test fails with its cause.
                throw new AssertionError(e);
            }
        }

        void follow(State.Account account) {
            JsonObject params = new JsonObject();
            params.addProperty("id", account.getId());
            post(session, "Profile/Follow", params);
        }

        private static JsonObject post(String session, String action, JsonObject params) {
            // The parameters are sent as a JSON string; a null session, as in signUp, makes the
            // call anonymous.
            return AppRun.call(session, action, params.toString());
        }

        private static String read(HttpURLConnection connection) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // The whole body is copied before the stream closes and is then decoded as UTF-8.
                in.transferTo(body);
            }
            return body.toString(StandardCharsets.UTF_8);
        }
    }
}
