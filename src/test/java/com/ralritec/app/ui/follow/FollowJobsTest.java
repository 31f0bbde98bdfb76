/*
 * Robolectric tests that drive the app's people screens against a stub server and check what their
 * lists show. Each test signs up an account through AppRun, seeds other accounts in the stub's
 * State or acts for them through AppRun.call with their own sessions, launches the home activity,
 * and then opens fragments with argument Bundles. listed() scrolls the visible RecyclerView and
 * joins its rows' texts in adapter order. Assertions check whether a name is present in that
 * joined text, and compare indexOf positions to check ranking order. Names carry a
 * System.nanoTime() suffix so each run creates accounts whose names no earlier account shares.
 */
package com.ralritec.app.ui.follow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.profile.ProfileFragment;
import com.ralritec.app.ui.social.InviteFriendsFragment;
import com.ralritec.app.ui.social.LeaderboardFragment;
import com.ralritec.app.views.SearchViewInterop;
import com.ralritec.core.web.XAuth;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/** People: following, search, visitors, voters, blocking, invites, nearby learners and the leaderboard. */
@RunWith(RobolectricTestRunner.class)
public class FollowJobsTest {

    /** Lets requests still running finish inside the test that made them. */
    @After
    public void drain() {
        // Settling, idling the main looper, then settling again also completes work that callbacks
        // post while the looper idles.
        AppRun.settle();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AppRun.settle();
    }

    @Test
    public void followAndUnfollowChangeTheFollowersAndFollowingLists() {
        // The suffix makes the name unique, so a contains() check on a list matches this account
        // only.
        String me = "Finn" + System.nanoTime();
        AppRun.signUp(me);
        String zora = "Zora" + System.nanoTime();
        State.Account other = person(zora);
        Activity home = AppRun.launch();

        Activity search = AppRun.open(home, SearchFollowFragment.class, new Bundle());
        search(search, zora);
        // The follow button on the searched row issues the follow, and settling lets that request
        // finish before any list is read.
        AppRun.row(search, zora).findViewById(R.id.user_follow_button).performClick();
        AppRun.settle();

        // With profile id 0 and mode 2 the screen is expected to list whom the signed-in user
        // follows; mode 1 with Zora's id lists her followers.
        Activity following = AppRun.open(home, FollowersFragment.class, followArgs(0, 2));
        // The failure message is the listed text itself, so a failing run shows what the screen
        // held.
        assertTrue(listed(following), listed(following).contains(zora));
        Activity followers = AppRun.open(home, FollowersFragment.class, followArgs(other.getId(), 1));
        assertTrue(listed(followers), listed(followers).contains(me));

        // Each list is reopened rather than reused so it reloads from the server; the same button
        // on a followed row unfollows.
        following = AppRun.open(home, FollowersFragment.class, followArgs(0, 2));
        AppRun.row(following, zora).findViewById(R.id.user_follow_button).performClick();
        AppRun.settle();
        followers = AppRun.open(home, FollowersFragment.class, followArgs(other.getId(), 1));
        assertFalse(listed(followers), listed(followers).contains(me));
        following = AppRun.open(home, FollowersFragment.class, followArgs(0, 2));
        assertFalse(listed(following), listed(following).contains(zora));
    }

    @Test
    public void searchesPeopleSeesMyProfileVisitorsAndWhoVotedUpAndDownOnAPost() {
        State state = StubServer.start().getState();
        // signUp returns the new account's email, which is used to find that account in the stub
        // state.
        State.Account mine = state.findByEmail(AppRun.signUp("Vic"));
        String uma = "Uma" + System.nanoTime();
        // Uma and Dov each get their own session, so their votes and profile view count as coming
        // from other users.
        String upSession = session(person(uma));
        String dov = "Dov" + System.nanoTime();
        String downSession = session(person(dov));
        // The post is created as Vic, and its id is read from the response's post.id field for the
        // vote calls.
        int post = AppRun.call(session(mine), "Discussion/CreatePost", "{\"title\":\"Why does my loop print 3 three times?\","
                + "\"message\":\"for (var i = 0; i < 3; i++) setTimeout(() => console.log(i));\",\"tags\":[\"javascript\"]}")
                .getAsJsonObject("post").get("id").getAsInt();
        AppRun.call(upSession, "Discussion/VotePost", "{\"id\":" + post + ",\"vote\":1}");
        AppRun.call(downSession, "Discussion/VotePost", "{\"id\":" + post + ",\"vote\":-1}");
        // Only Uma fetches Vic's profile, so only she is expected among the visitors.
        AppRun.call(upSession, "Profile/GetProfile", "{\"id\":" + mine.getId() + "}");
        Activity home = AppRun.launch();
        AppRun.becomePro(mine);

        Activity search = AppRun.open(home, SearchFollowFragment.class, new Bundle());
        search(search, uma);
        assertTrue(listed(search), listed(search).contains(uma));
        assertFalse(listed(search), listed(search).contains(dov));

        Activity visitors = navigate(home, ProfileVisitorsFragment.DESTINATION.resolveFragment());
        assertTrue(listed(visitors), listed(visitors).contains(uma));
        assertFalse(listed(visitors), listed(visitors).contains(dov));

        // The upvote page is built by the fragment's own factory, while the downvote page gets a
        // hand-made Bundle with the post id and mode 2.
        Activity upvotes = navigate(home, UpvotesFragment.createVotesPage(post, 2, false));
        assertTrue(listed(upvotes), listed(upvotes).contains(uma) && !listed(upvotes).contains(dov));
        Bundle votes = new Bundle();
        votes.putInt("id", post);
        votes.putInt("mode", 2);
        Activity downvotes = AppRun.open(home, DownvotesFragment.class, votes);
        assertTrue(listed(downvotes), listed(downvotes).contains(dov) && !listed(downvotes).contains(uma));
    }

    @Test
    public void blocksAnAccountAndUnblocksItFromTheBlockedList() {
        AppRun.signUp("Bea");
        String ned = "Ned" + System.nanoTime();
        State.Account other = person(ned);
        Activity home = AppRun.launch();

        Bundle theirs = new Bundle();
        theirs.putInt("id", other.getId());
        Activity profile = AppRun.open(home, ProfileFragment.class, theirs);
        // Choosing Block from the profile menu leads to two dialogs, each confirmed with the
        // positive button after the settle.
        shadowOf(profile).clickMenuItem(R.id.action_block);
        AppRun.settle();
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.texts(profile), AppRun.texts(profile).contains("This account is blocked"));

        Activity search = AppRun.open(home, SearchFollowFragment.class, new Bundle());
        search(search, ned);
        // A blocked account is expected to drop out of search results until it is unblocked below.
        assertFalse(listed(search), listed(search).contains(ned));
        Activity blocked = AppRun.open(home, BlockedUsersFragment.class, new Bundle());
        // On the blocked list the block button on a row unblocks that account.
        AppRun.row(blocked, ned).findViewById(R.id.user_block_button).performClick();
        AppRun.settle();

        blocked = AppRun.open(home, BlockedUsersFragment.class, new Bundle());
        assertFalse(listed(blocked), listed(blocked).contains(ned));
        search = AppRun.open(home, SearchFollowFragment.class, new Bundle());
        search(search, ned);
        assertTrue(listed(search), listed(search).contains(ned));
    }

    @Test
    public void invitesContactsByEmailAndSmsFindsFriendsFromContactsAndNearbyLearners() {
        State state = StubServer.start().getState();
        String me = "Ike" + System.nanoTime();
        State.Account mine = state.findByEmail(AppRun.signUp(me));
        String cora = "Cora" + System.nanoTime();
        State.Account friend = person(cora);
        String ivy = "ivy" + System.nanoTime() + "@example.com";
        // Three contacts cover each path: Cora's email belongs to an existing account, Ivy's email
        // belongs to none, and Sam has only a phone number.
        ContactsProvider contacts = new ContactsProvider();
        contacts.add(1, "Cora", "Friend", friend.getEmail(), null);
        contacts.add(2, "Ivy", "Stone", ivy, null);
        contacts.add(3, "Sam", "Reyes", null, "5550001");
        // Registering under the contacts authority routes the app's contact queries to this
        // provider, and the granted permission lets those queries run.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The location is set for Vic's session before launch; the nearby screen is then expected
        // to list Ada Quinn and Ben Carter but not Omar Haddad.
        AppRun.call(session(mine), "SetDeviceLocation", "{\"latitude\":40.75,\"longitude\":-73.98}");
        Activity home = AppRun.launch();
        AppRun.becomePro(mine);

        Activity invite = AppRun.open(home, InviteFriendsFragment.class, new Bundle());
        invite.findViewById(R.id.invite_email).performClick();
        Activity email = AppRun.follow(invite);
        email.findViewById(R.id.access_contacts_button).performClick();
        AppRun.settle();
        // Either the contact's name or the matched account's name is accepted for Cora's row.
        assertTrue(listed(email), listed(email).contains("Cora Friend") || listed(email).contains(cora));
        // On the email screen the row button sends an invite, checked through the invited emails
        // recorded on Vic's account.
        AppRun.row(email, "Ivy Stone").findViewById(R.id.user_follow_button).performClick();
        AppRun.settle();
        assertTrue(mine.getInvitedEmails().toString(), mine.getInvitedEmails().contains(ivy));
        invite = AppRun.open(home, InviteFriendsFragment.class, new Bundle());
        invite.findViewById(R.id.invite_sms).performClick();
        Activity sms = AppRun.follow(invite);
        sms.findViewById(R.id.access_contacts_button).performClick();
        AppRun.settle();
        // On the SMS screen the row button hands off to another app: an ACTION_VIEW intent with an
        // sms: URI of Sam's number and an sms_body extra.
        AppRun.row(sms, "Sam Reyes").findViewById(R.id.user_follow_button).performClick();
        Intent handedOff = shadowOf(sms).getNextStartedActivity();
        assertTrue(String.valueOf(handedOff), handedOff != null && Intent.ACTION_VIEW.equals(handedOff.getAction())
                && "sms:5550001".equals(handedOff.getDataString()) && handedOff.getStringExtra("sms_body") != null);

        Activity nearby = navigate(home, NearbyLearnersFragment.DESTINATION.resolveFragment());
        String near = listed(nearby);
        assertTrue(near, near.contains("Ada Quinn") && near.contains("Ben Carter"));
        assertFalse(near, near.contains("Omar Haddad"));
    }

    /** The device's address book: phone, email and structured-name rows of each contact. */
    private static final class ContactsProvider extends ContentProvider {
        /**
         * Each entry is {id, first name, last name, email, phone}; email or phone may be null.
         */
        private final List<Object[]> people = new ArrayList<>();

        void add(int id, String first, String last, String email, String phone) {
            people.add(new Object[]{id, first, last, email, phone});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the requested columns; selection, arguments and sort order
            // are ignored, so rows come back in the order add() stored them.
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            boolean emails = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            for (Object[] person : people) {
                // Any URI other than the phone or email URI is answered with name rows. The
                // placeholder value keeps every contact in those rows. On the phone URI a contact
                // without a phone is skipped, and on the email URI a contact without an email is
                // skipped. For example, Sam gives no email row, and his phone row has DATA1
                // "5550001".
                Object value = phones ? person[4] : emails ? person[3] : "name";
                if (value == null) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case ContactsContract.Data.CONTACT_ID:
                            row[i] = person[0];
                            break;
                        case ContactsContract.Data.DISPLAY_NAME:
                            row[i] = person[1] + " " + person[2];
                            break;
                        case ContactsContract.Data.DATA1:
                            row[i] = value;
                            break;
                        case ContactsContract.Data.DATA2:
                            // In phone and email rows DATA2 holds type 1; in name rows DATA2 and
                            // DATA3 hold the given and family names.
                            row[i] = phones || emails ? 1 : person[1];
                            break;
                        case ContactsContract.Data.DATA3:
                            row[i] = phones || emails ? null : person[2];
                            break;
                        case ContactsContract.Data.IS_PRIMARY:
                            row[i] = 1;
                            break;
                        default:
                            row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as ready; the write methods below change
            // nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void leaderboardRanksByXpInEachFilterAndShowsMyRank() {
        State state = StubServer.start().getState();
        String me = "Lia" + System.nanoTime();
        State.Account mine = state.findByEmail(AppRun.signUp(me));
        String friend = "Gus" + System.nanoTime();
        State.Account followed = person(friend);
        String mySession = session(mine);
        // Vic's country is set to US and he follows the seeded Omar Haddad, which shapes the
        // country and following boards below.
        AppRun.call(mySession, "UpdateProfile", "{\"countryCode\":\"US\"}");
        AppRun.call(mySession, "Profile/Follow", "{\"id\":" + state.findByEmail("omar.haddad@learners.example.com").getId() + "}");
        Activity home = AppRun.launch();

        Activity global = AppRun.open(home, LeaderboardFragment.class, board(mine, 0, null));
        String week = listed(global);
        // The first load should rank Omar above Ada above Kenji; the overall and month filters
        // expect other orders, so each reload is told apart by its order.
        assertTrue(week, week.indexOf("Omar Haddad") >= 0 && week.indexOf("Omar Haddad") < week.indexOf("Ada Quinn")
                && week.indexOf("Ada Quinn") < week.indexOf("Kenji Sato"));
        ((Spinner) global.findViewById(R.id.filter_spinner)).setSelection(0);
        AppRun.settle();
        String overall = listed(global);
        assertTrue(overall, overall.indexOf("Ada Quinn") >= 0 && overall.indexOf("Ada Quinn") < overall.indexOf("Kenji Sato")
                && overall.indexOf("Kenji Sato") < overall.indexOf("Omar Haddad"));
        ((Spinner) global.findViewById(R.id.filter_spinner)).setSelection(2);
        AppRun.settle();
        String month = listed(global);
        assertTrue(month, month.indexOf("Kenji Sato") >= 0 && month.indexOf("Kenji Sato") < month.indexOf("Ada Quinn"));
        // Back to this week and, before that answer comes, to this month again: the month shows.
        synchronized (state) {
            ((Spinner) global.findViewById(R.id.filter_spinner)).setSelection(1);
            AppRun.settle();
            ((Spinner) global.findViewById(R.id.filter_spinner)).setSelection(2);
            AppRun.settle();
        }
        // This settle lets the requests held back by the monitor complete before the list is read,
        // and the month order must be the one left showing.
        AppRun.settle();
        month = listed(global);
        assertTrue(month, month.indexOf("Kenji Sato") >= 0 && month.indexOf("Kenji Sato") < month.indexOf("Ada Quinn"));

        Activity social = AppRun.open(home, LeaderboardFragment.class, board(mine, 1, null));
        String following = listed(social);
        assertTrue(following, following.indexOf("Omar Haddad") >= 0 && following.indexOf("Omar Haddad") < following.indexOf(me));
        assertFalse(following, following.contains("Ada Quinn"));
        // Under the following filter Vic ranks below Omar, so his row's rank text should read 2.
        assertTrue(following, rankOf(social, me).equals("2"));

        Activity local = AppRun.open(home, LeaderboardFragment.class, board(mine, 2, "US"));
        String country = listed(local);
        assertTrue(country, country.indexOf("Ada Quinn") >= 0 && country.indexOf("Ada Quinn") < country.indexOf("Ben Carter"));
        assertFalse(country, country.contains("Omar Haddad"));
        assertTrue(country, country.contains(me));
    }

    private static State.Account person(String name) {
        // The email is the lowercased name at example.com, and the stored password is the hash of
        // the same fixed password that session() sends.
        return StubServer.start().getState().createAccount(name.toLowerCase() + "@example.com", name, XAuth.hashPassword("secret123"));
    }

    /** The leaderboard tab's arguments as TabbedDestination.leaderboardTabs gives them. */
    private static Bundle board(State.Account user, int mode, String countryCode) {
        Bundle args = new Bundle();
        args.putInt("user_id", user.getId());
        args.putInt("mode", mode);
        // The country code is added only when given, matching the global and following tabs that
        // pass null.
        if (countryCode != null) {
            args.putString("country_code", countryCode);
        }
        return args;
    }

    /** The rank shown on the leaderboard row of the named user. */
    private static String rankOf(Activity activity, String name) {
        return ((TextView) AppRun.row(activity, name).findViewById(R.id.leaderboard_item_rank)).getText().toString();
    }

    /** Signs the account in as another device would and returns its session. */
    private static String session(State.Account account) {
        // Authenticate is called with no session, and the sessionId field of its response is
        // returned.
        return AppRun.call(null, "Authenticate", "{\"email\":\"" + account.getEmail() + "\",\"password\":\""
                + XAuth.hashPassword("secret123") + "\"}").get("sessionId").getAsString();
    }

    /** Goes to the destination as the app does and returns the activity showing it. */
    private static Activity navigate(Activity home, Destination destination) {
        ((BaseActivity) home).navigateTo(destination);
        // navigateTo starts another activity, and AppRun.follow returns that started activity.
        return AppRun.follow(home);
    }

    private static Bundle followArgs(int profileId, int mode) {
        Bundle args = new Bundle();
        args.putInt("profile_id", profileId);
        args.putInt("mode", mode);
        return args;
    }

    /** Opens the toolbar's search and submits the query. */
    private static void search(Activity activity, String query) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search action view is expanded and settled first so its view is ready before the
        // query is set; passing true submits the query.
        item.expandActionView();
        AppRun.settle();
        ((SearchViewInterop) item.getActionView()).setQuery(query, true);
        AppRun.settle();
    }

    /** The texts of the screen's list, row by row, scrolling through it as a user would. */
    private static String listed(Activity activity) {
        RecyclerView list = AppRun.visibleList(activity.getWindow().getDecorView());
        // A screen with no visible list yields an empty string, so contains checks on it fail.
        if (list == null) {
            return "";
        }
        list.scrollToPosition(0);
        AppRun.settle();
        // Keying by adapter position joins rows in list order, and putIfAbsent keeps the first
        // text seen when half-page scrolls show a row again.
        TreeMap<Integer, String> rows = new TreeMap<>();
        for (int step = 0; step < 30; step++) {
            int before = rows.size();
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                rows.putIfAbsent(list.getChildAdapterPosition(child), AppRun.textsOf(child));
            }
            // The loop ends when a step after the first adds no new position, or after 30 steps.
            // For example, if every row fits on screen, step 0 collects them all, the scroll moves
            // nothing, and step 1 breaks.
            if (step > 0 && rows.size() == before) {
                break;
            }
            // Scrolling half a height keeps an overlap between steps; the minimum of 1 still
            // scrolls a list whose height reads 0.
            list.scrollBy(0, Math.max(1, list.getHeight() / 2));
            AppRun.settle();
        }
        list.scrollToPosition(0);
        AppRun.settle();
        // Rows are joined with no separator, so indexOf positions give row order, but a match may
        // span two adjacent rows.
        return String.join("", rows.values());
    }
}
