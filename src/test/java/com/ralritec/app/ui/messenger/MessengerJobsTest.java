package com.ralritec.app.ui.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.notifications.AppGcmListenerService;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The messenger jobs: the conversation list, sending and receiving messages. */
@RunWith(RobolectricTestRunner.class)
public class MessengerJobsTest {

    @Test
    public void listsMyConversationsWithTheUnreadOneMarkedAndKeepsThemStored() throws Exception {
        State state = StubServer.start().getState();
        int me = state.findByEmail(AppRun.signUp("Ada")).getId();
        int bea = account(state, "Bea Quill");
        int cal = account(state, "Cal Rowe");
        state.messenger.send(state, me, bea, "Are you coming to the meetup?");
        state.messenger.send(state, bea, me, "Yes, see you there");
        state.messenger.send(state, me, cal, "Thanks for the review");

        Activity list = open(ConversationListFragment.class, new Bundle());
        String shown = AppRun.texts(list);
        assertTrue(shown, shown.contains("Bea Quill") && shown.contains("Yes, see you there"));
        assertTrue(shown, shown.contains("Cal Rowe") && shown.contains("Thanks for the review"));
        assertTrue(isBold(row(list, "Bea Quill")));
        assertFalse(isBold(row(list, "Cal Rowe")));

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
        assertEquals(Integer.valueOf(1), unread.getNow(null));

        List<Conversation> stored = Executors.newSingleThreadExecutor()
                .submit(() -> App.getInstance().getDatabase().getCompletionDao().getAllConversations()).get();
        assertEquals(2, stored.stream().filter(conversation -> conversation.getParticipant(me) != null).count());
    }

    @Test
    public void startsAConversationSendsAMessageAndSeesTheReplyArrive() {
        State state = StubServer.start().getState();
        int me = state.findByEmail(AppRun.signUp("Dan")).getId();
        int eve = account(state, "Eve Stone");

        Activity chat = open(MessagingFragment.class, MessagingFragment.createArgs(new int[]{eve}, "Eve Stone"));
        TextView input = chat.findViewById(R.id.messenger_input_text);
        input.setText("   ");
        click(chat, R.id.send_imageButton);
        assertEquals(Collections.emptyList(), state.messenger.texts(state, me, eve));

        input.setText("Hi Eve, lunch today?");
        click(chat, R.id.send_imageButton);
        assertEquals(Collections.singletonList("Hi Eve, lunch today?"), state.messenger.texts(state, me, eve));
        assertTrue(AppRun.texts(chat), AppRun.texts(chat).contains("Hi Eve, lunch today?"));

        String conversationId = state.messenger.send(state, eve, me, "Sure, at noon");
        Map<String, String> push = new HashMap<>();
        push.put("action", "send message");
        push.put("actionId", conversationId);
        Robolectric.setupService(AppGcmListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("messenger@gcm.googleapis.com").setData(push).build());
        AppRun.settle();
        AppRun.settle();
        assertTrue(AppRun.texts(chat), AppRun.texts(chat).contains("Sure, at noon"));
        assertEquals(Arrays.asList("Hi Eve, lunch today?", "Sure, at noon"), state.messenger.texts(state, me, eve));
    }

    private static int account(State state, String name) {
        String email = name.replace(" ", ".").toLowerCase() + System.nanoTime() + "@example.com";
        return state.createAccount(email, name, "secret123").getId();
    }

    /** Launches the signed-in app and opens the messenger screen from the home screen. */
    private static Activity open(Class<?> screen, Bundle args) {
        Activity home = AppRun.launch();
        ((BaseActivity) home).openFragmentWithArgs(screen, args);
        return AppRun.follow(home);
    }

    private static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppRun.settle();
        return activity;
    }

    private static boolean isBold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.user_name_text_view)).getTypeface();
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    /** The list row showing the text. */
    private static View row(Activity activity, String text) {
        RecyclerView list = visibleList(activity.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (textsOf(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text + " in\n" + AppRun.texts(activity));
    }

    private static RecyclerView visibleList(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = visibleList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textsOf(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
