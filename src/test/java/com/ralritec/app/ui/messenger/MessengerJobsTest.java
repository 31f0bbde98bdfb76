/*
 * Robolectric tests run the messenger screens against an in-process stub server and check both
 * what the screens show and what the server stored. Each test starts the server, signs up through
 * AppRun, seeds accounts and messages through the server State, then opens screens, clicks views
 * and settles queued work before asserting. The private helpers below handle multi-step UI work:
 * opening a conversation's settings, picking people by search, tapping popup items, following the
 * messenger deep link and building list arguments.
 */
package com.ralritec.app.ui.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.ui.deeplink.MessengerHandler;
import com.ralritec.app.ui.notifications.AppGcmListenerService;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The messenger jobs: the conversation list, messages, message requests, groups, search and the lock. */
@RunWith(RobolectricTestRunner.class)
public class MessengerJobsTest {

    @Test
    public void listsMyConversationsWithTheUnreadOneMarkedAndKeepsThemStored() throws Exception {
        // Each test starts its own stub server and seeds it directly through its State, without
        // going through the app's UI.
        State state = StubServer.start().getState();
        // signUp returns the new user's email, which is used here only to look up the account id
        // the server assigned.
        int me = state.findByEmail(AppRun.signUp("Ada")).getId();
        int bea = account(state, "Bea Quill");
        int cal = account(state, "Cal Rowe");
        state.messenger.send(state, me, bea, "Are you coming to the meetup?");
        // The last message with the first partner comes from that partner, so that conversation is
        // unread for me. The last message with the second partner is mine, so that one is read.
        state.messenger.send(state, bea, me, "Yes, see you there");
        state.messenger.send(state, me, cal, "Thanks for the review");

        Activity list = AppRun.open(AppRun.launch(), ConversationListFragment.class, new Bundle());
        String shown = AppRun.texts(list);
        assertTrue(shown, shown.contains("Bea Quill") && shown.contains("Yes, see you there"));
        assertTrue(shown, shown.contains("Cal Rowe") && shown.contains("Thanks for the review"));
        // The unread row is marked by a bold name, and isBold reads that style off the row.
        assertTrue(isBold(AppRun.row(list, "Bea Quill")));
        assertFalse(isBold(AppRun.row(list, "Cal Rowe")));

        // The future completes with -1 on failure, so a failed load shows up as a wrong value
        // instead of an empty result. getNow(null) after settle yields null if neither callback
        // has run yet.
        CompletableFuture<Integer> unread = new CompletableFuture<>();
        App.getInstance().getMessengerManager().loadUnreadCount(new MessengerManager.RepositoryCallback<Integer>() {
            @Override
            public void onSuccess(Integer data) {
                unread.complete(data);
            }

            @Override
            public void onFailure() {
                unread.complete(-1);
            }
        });
        AppRun.settle();
        // Only the conversation whose last message came from the partner counts as unread, which
        // gives 1.
        assertEquals(Integer.valueOf(1), unread.getNow(null));

        // get() blocks the test until the query finishes on the single-thread executor.
        List<Conversation> stored = Executors.newSingleThreadExecutor()
                .submit(() -> App.getInstance().getDatabase().getConversationDao().getAllConversations()).get();
        // Counting only conversations that have me as a participant leaves out stored rows for
        // other users. Two remain, one for each partner.
        assertEquals(2, stored.stream().filter(conversation -> conversation.getParticipant(me) != null).count());
    }

    @Test
    public void scrollingToTheEndWhileAPageLoadsLoadsTheNextPageAfterIt() {
        State state = StubServer.start().getState();
        int me = state.findByEmail(AppRun.signUp("Ola")).getId();
        Set<String> mine = new HashSet<>();
        // send returns the conversation id, so the set holds the 45 ids this user should end up
        // seeing.
        for (int i = 0; i < 45; i++) {
            mine.add(state.messenger.send(state, me, account(state, "Pen Pal " + i), "Hello " + i));
        }
        Activity list = AppRun.open(AppRun.launch(), ConversationListFragment.class, new Bundle());
        RecyclerView conversations = AppRun.visibleList(AppRun.shown(list).getView());
        // The user keeps scrolling to the end of the first page while the second one loads.
        for (int i = 0; i < 200; i++) {
            conversations.scrollBy(0, 20);
        }
        // The two settles let the pending page finish and then the page requested after it.
        AppRun.settle();
        AppRun.settle();
        long shown = ((ConversationListAdapter) conversations.getAdapter()).getConversations().stream()
                .filter(conversation -> mine.contains(conversation.getId())).count();
        // All 45 ids must be in the adapter, so no page was dropped or skipped while another was
        // loading.
        assertEquals(45, shown);
    }

    @Test
    public void startsAConversationSendsAMessageAndSeesTheReplyArrive() {
        State state = StubServer.start().getState();
        int me = state.findByEmail(AppRun.signUp("Dan")).getId();
        int eve = account(state, "Eve Stone");

        Activity chat = AppRun.open(AppRun.launch(), MessagingFragment.class, MessagingFragment.createArgs(new int[]{eve}, "Eve Stone"));
        TextView input = chat.findViewById(R.id.messenger_input_text);
        // Whitespace-only input must not send anything, so the server still holds no texts for the
        // pair.
        input.setText("   ");
        click(chat, R.id.send_imageButton);
        assertEquals(Collections.emptyList(), state.messenger.texts(state, me, eve));

        input.setText("Hi Eve, lunch today?");
        click(chat, R.id.send_imageButton);
        assertEquals(Collections.singletonList("Hi Eve, lunch today?"), state.messenger.texts(state, me, eve));
        assertTrue(AppRun.texts(chat), AppRun.texts(chat).contains("Hi Eve, lunch today?"));

        // The reply is stored on the server first, so the push that follows only tells the app to
        // fetch it.
        String conversationId = state.messenger.send(state, eve, me, "Sure, at noon");
        // The push data names the action and the conversation id, which is the shape
        // AppGcmListenerService reads here.
        Map<String, String> push = new HashMap<>();
        push.put("action", "send message");
        push.put("actionId", conversationId);
        Robolectric.setupService(AppGcmListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("messenger@gcm.googleapis.com").setData(push).build());
        // The two settles let the push handling and the fetch it starts both finish before the
        // screen is read.
        AppRun.settle();
        AppRun.settle();
        assertTrue(AppRun.texts(chat), AppRun.texts(chat).contains("Sure, at noon"));

        input.setText("Great, see you");
        click(chat, R.id.send_imageButton);
        assertTrue(AppRun.texts(chat), AppRun.texts(chat).contains("Sure, at noon") && AppRun.texts(chat).contains("Great, see you"));
        // The server keeps the messages in the order they were sent, whichever side sent each one.
        assertEquals(Arrays.asList("Hi Eve, lunch today?", "Sure, at noon", "Great, see you"), state.messenger.texts(state, me, eve));
    }

    @Test
    public void acceptsOneMessageRequestAndDeclinesAnother() {
        State state = StubServer.start().getState();
        int me = state.findByEmail(AppRun.signUp("Mia")).getId();
        // A nanoTime suffix keeps each name unique, so text matching cannot hit rows left by other
        // tests.
        String rex = "Rex" + System.nanoTime();
        String sue = "Sue" + System.nanoTime();
        String rexChat = state.messenger.send(state, account(state, rex), me, "Want to pair on the quiz?");
        String sueChat = state.messenger.send(state, account(state, sue), me, "Follow me back?");
        Activity home = AppRun.launch();

        Activity tabs = messenger(home);
        AppRun.layout(tabs);
        RecyclerView conversations = AppRun.visibleList(messagesTab(tabs).getView());
        // Adapter position 0 is the requests header, not a conversation. It may name either
        // sender, so the check accepts both.
        View header = conversations.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(AppRun.textsOf(header), AppRun.textsOf(header).contains(sue) || AppRun.textsOf(header).contains(rex));
        header.performClick();
        Activity requests = AppRun.follow(tabs);
        AppRun.row(requests, rex).performClick();
        Activity chat = AppRun.follow(requests);
        // An unaccepted request shows the request container. After accepting, the status for that
        // conversation is 0 and the input container is shown.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.request_container).getVisibility());
        click(chat, R.id.accept_button);
        assertEquals(Integer.valueOf(0), state.messenger.statuses(state, me).get(rexChat));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.input_container).getVisibility());

        // Reopening the requests list is how the test confirms that an accepted request drops out
        // of it.
        requests = AppRun.open(home, ConversationListFragment.class, requestsArgs());
        assertFalse(AppRun.texts(requests), AppRun.texts(requests).contains(rex));
        AppRun.row(requests, sue).performClick();
        chat = AppRun.follow(requests);
        click(chat, R.id.decline_button);
        // Declining removes the conversation from my statuses completely.
        assertFalse(state.messenger.statuses(state, me).containsKey(sueChat));
        requests = AppRun.open(home, ConversationListFragment.class, requestsArgs());
        assertFalse(AppRun.texts(requests), AppRun.texts(requests).contains(sue));
        Activity accepted = AppRun.open(home, ConversationListFragment.class, new Bundle());
        // The accepted request now appears in the regular list, together with its first message.
        assertTrue(AppRun.textsOf(AppRun.row(accepted, rex)).contains("Want to pair on the quiz?"));
    }

    @Test
    public void aLockedAccountSeesTheLockedPageAndOnceActivatedSearchesPeopleToReachAConversation() {
        State state = StubServer.start().getState();
        State.Account mine = state.findByEmail(AppRun.signUp("Noa"));
        String quinn = "Quinn" + System.nanoTime();
        state.messenger.send(state, mine.getId(), account(state, quinn), "See you at the hackathon");
        // Changing the server flag alone has no effect until the app reloads the profile.
        mine.setActivated(false);
        reloadProfile();
        Activity home = AppRun.launch();
        Fragment locked = messagesTab(messenger(home));
        // While the account is not activated, the messages tab holds a LockedUserFragment in place
        // of the list.
        assertTrue(String.valueOf(locked), locked instanceof LockedUserFragment);

        mine.setActivated(true);
        reloadProfile();
        Activity tabs = messenger(home);
        Fragment list = messagesTab(tabs);
        assertTrue(String.valueOf(list), list instanceof ConversationListFragment);
        list.getView().findViewById(R.id.fab).performClick();
        Activity create = AppRun.follow(tabs);
        ((TextView) ((CreateConversationFragment) AppRun.shown(create)).getToolbarView()).setText(quinn);
        // Idling the main looper for 300 ms lets work posted with a delay up to that long run,
        // such as the search started by the typed text.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AppRun.settle();
        AppRun.layout(create);
        // Choosing a person who already has a conversation with me leads to that conversation, so
        // its earlier message is shown.
        AppRun.row(create, quinn).performClick();
        AppRun.settle();
        AppRun.layout(create);
        assertTrue(AppRun.texts(create), AppRun.texts(create).contains("See you at the hackathon"));
    }

    @Test
    public void createsAGroupRenamesItAddsAndRemovesPeopleLeavesItAndDeletesAConversation() throws Exception {
        State state = StubServer.start().getState();
        int me = state.findByEmail(AppRun.signUp("Gil")).getId();
        String bo = "Bo" + System.nanoTime();
        String cy = "Cy" + System.nanoTime();
        String dee = "Dee" + System.nanoTime();
        int boId = account(state, bo);
        int cyId = account(state, cy);
        int deeId = account(state, dee);
        // The direct conversation's id is kept for the delete step at the end.
        String direct = state.messenger.send(state, me, boId, "Shall we start a study group?");
        Activity home = AppRun.launch();

        Activity settings = settings(AppRun.open(home, MessagingFragment.class, MessagingFragment.newInstance(new int[]{boId}, direct)));
        settings.findViewById(R.id.create_group_textView).performClick();
        Activity create = AppRun.follow(settings);
        pick(create, cy);
        // The done button only shows once enough people are selected, so its visibility tells
        // whether Bo was preselected.
        if (create.findViewById(R.id.done_fab).getVisibility() != View.VISIBLE) {
            // Bo is preselected only when the conversation loads before the list of people.
            pick(create, bo);
        }
        assertEquals(View.VISIBLE, create.findViewById(R.id.done_fab).getVisibility());
        String group = "Study" + System.nanoTime();
        ((TextView) create.findViewById(R.id.group_name_EditText)).setText(group);
        click(create, R.id.done_fab);
        Activity chat = AppRun.follow(create);
        // The status map is looked up by the group name here. The creator gets 0, and each person
        // added gets 1.
        assertEquals(Integer.valueOf(0), state.messenger.statuses(state, me).get(group));
        assertEquals(Integer.valueOf(1), state.messenger.statuses(state, boId).get(group));
        assertEquals(Integer.valueOf(1), state.messenger.statuses(state, cyId).get(group));

        settings = settings(chat);
        settings.findViewById(R.id.rename_group_textView).performClick();
        AppRun.settle();
        String renamed = "Closures" + System.nanoTime();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input_text)).setText(renamed);
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(state.messenger.statuses(state, cyId).containsKey(renamed));
        assertEquals(renamed, ((TextView) settings.findViewById(R.id.group_name_textView)).getText().toString());

        settings.findViewById(R.id.add_people_textView).performClick();
        create = AppRun.follow(settings);
        pick(create, dee);
        click(create, R.id.done_fab);
        // Adding a person gives that person a status entry under the group's current, renamed
        // name.
        assertTrue(state.messenger.statuses(state, deeId).containsKey(renamed));

        // Settings are opened again from the chat so the member list shows the person just added.
        settings = settings(chat);
        AppRun.row(settings, dee).findViewById(R.id.user_menu_button).performClick();
        AppRun.settle();
        // Removing one member must leave the others' entries in place.
        clickPopupItem("Remove");
        assertFalse(state.messenger.statuses(state, deeId).containsKey(renamed));
        assertTrue(state.messenger.statuses(state, cyId).containsKey(renamed));

        settings.findViewById(R.id.leave_group_textView).performClick();
        AppRun.settle();
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        // Leaving removes only my entry. The group stays for the others.
        assertFalse(state.messenger.statuses(state, me).containsKey(renamed));
        assertTrue(state.messenger.statuses(state, boId).containsKey(renamed));

        settings = settings(AppRun.open(home, MessagingFragment.class, MessagingFragment.newInstance(new int[]{boId}, direct)));
        settings.findViewById(R.id.delete_conversation_textView).performClick();
        AppRun.settle();
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting a conversation removes it only from my statuses, while the partner keeps it.
        assertFalse(state.messenger.statuses(state, me).containsKey(direct));
        assertTrue(state.messenger.statuses(state, boId).containsKey(direct));
    }

    /** Opens the conversation's settings from its menu. */
    private static Activity settings(Activity chat) {
        // Clicking the menu item on the shadow starts the settings screen. follow picks up that
        // screen, and layout measures it so views can be found by id.
        shadowOf(chat).clickMenuItem(R.id.action_settings);
        Activity settings = AppRun.follow(chat);
        AppRun.layout(settings);
        return settings;
    }

    /** Searches the group screen's people for the name and selects the one found. */
    private static void pick(Activity create, String name) {
        // The search menu item must be expanded before its action view takes a query.
        MenuItem item = ((Toolbar) create.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        AppRun.settle();
        ((SearchView) item.getActionView()).setQuery(name, false);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AppRun.settle();
        AppRun.layout(create);
        // AppRun.row finds the row with the name among the filtered results, and clicking it
        // selects that person.
        AppRun.row(create, name).performClick();
        AppRun.settle();
    }

    /** Taps the item of the popup menu showing on screen. */
    private static void clickPopupItem(String title) throws ReflectiveOperationException {
        // WindowManagerGlobal is a hidden platform class. Its mViews field lists the root view of
        // every window that is attached.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> windows = (List<?>) views.get(global);
        // The last root view added is taken to be the popup that is showing, and its ListView
        // holds the menu items.
        ListView menu = findList((View) windows.get(windows.size() - 1));
        // If no ListView is found or no child has the title, the loop ends and the AssertionError
        // reports the missing item.
        for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
            if (AppRun.textsOf(menu.getChildAt(i)).contains(title)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("No popup item " + title);
    }

    /**
     * Searches depth-first and returns the first ListView in the tree, or null when there is none.
     * Views that are not ViewGroups end the search along that branch.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Follows the app's messenger deep link, which opens the messages tab of the notification tabs. */
    private static Activity messenger(Activity home) {
        // The handler receives the deep link's path segments, here the single segment "messenger",
        // and starts the tabs screen from home.
        new MessengerHandler().handle(Collections.singletonList("messenger"), (BaseActivity) home);
        Activity tabs = AppRun.follow(home);
        AppRun.layout(tabs);
        return tabs;
    }

    private static Fragment messagesTab(Activity tabs) {
        // The tab at index 1 is the one these tests treat as the messages tab. It may be the list
        // or the locked page.
        return ((TabFragment) AppRun.shown(tabs)).getFragmentAt(1);
    }

    private static Bundle requestsArgs() {
        Bundle args = new Bundle();
        // A mode_messenger value of 0 is what these tests pass to open the message requests list.
        // An empty Bundle opens the regular list.
        args.putInt("mode_messenger", 0);
        return args;
    }

    /** The app loads the signed-in user's profile, with its badges, again. */
    private static void reloadProfile() {
        // No callback is passed. The settle waits for the reload so later screens see the new
        // activation state.
        App.getInstance().getUserManager().reloadProfile(null);
        AppRun.settle();
    }

    private static int account(State state, String name) {
        // For example, "Bo Lin" becomes "bo.lin" followed by the nanoTime value and
        // "@example.com". The suffix lets the same name be reused without the emails colliding.
        String email = name.replace(" ", ".").toLowerCase() + System.nanoTime() + "@example.com";
        return state.createAccount(email, name, "secret123").getId();
    }

    private static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Settling after each click lets the server call and the screen updates finish before the
        // caller asserts. The activity is returned so calls can be chained.
        AppRun.settle();
        return activity;
    }

    private static boolean isBold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.user_name_text_view)).getTypeface();
        // getTypeface can return null for the default face. Testing only the BOLD bit means bold
        // italic also counts as bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }
}
