package com.ralritec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.launcher.LauncherActivity;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app from its start as Android would under Robolectric: launches LauncherActivity against the server
 * stand-in and follows the activities the app starts. Shared by the job tests.
 */
public final class AppRun {
    /** The activities of the running test; a new launch ends those of the test before it. */
    private static final List<ActivityController<? extends Activity>> RUNNING = new ArrayList<>();

    private AppRun() {
    }

    /** Launches LauncherActivity and returns the activity the app has reached once it is idle. */
    public static Activity launch() {
        StubServer.start();
        forgetEarlierApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return follow(start(LauncherActivity.class, intent));
    }

    /**
     * Android has one Application a process; Robolectric makes one a test, but the view model factory, the file
     * provider and the shortcut publisher keep what the first left.
     */
    private static void forgetEarlierApplication() {
        try {
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
            // The file provider keeps the first application's folders.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            // So does the shortcut publisher's queue of shortcut batches waiting for their icons.
            Field batches = Class.forName("com.ralritec.app.ui.shortcuts.ShortcutPublisher$ShortcutBatch").getDeclaredField("pending");
            batches.setAccessible(true);
            ((List<?>) batches.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Activity start(Class<? extends Activity> type, Intent intent) {
        if (RUNNING.size() > 0 && RUNNING.get(0).get().getApplication() != RuntimeEnvironment.getApplication()) {
            for (ActivityController<? extends Activity> controller : RUNNING) {
                try {
                    controller.pause().stop().destroy();
                } catch (RuntimeException ended) {
                    // already paused, stopped or destroyed by the app
                }
            }
            RUNNING.clear();
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // started by the test before this one
            }
        }
        // The device's part, as a phone has it: a keyboard is set (the code editor asks which).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        RUNNING.add(controller);
        return controller.setup().visible().get();
    }

    /**
     * Follows each activity that the given one starts, until none is started, and returns the last. The launcher
     * always moves on, so it is waited for.
     */
    public static Activity follow(Activity activity) {
        for (int wait = 0; wait < 20; wait++) {
            settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    activity = start(type, next);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else if (!(activity instanceof LauncherActivity)) {
                break;
            }
        }
        return activity;
    }

    /** The newest activity of the test that is not finishing: the one that Back returns to. */
    public static Activity top() {
        for (int i = RUNNING.size() - 1; i >= 0; i--) {
            if (!RUNNING.get(i).get().isFinishing()) {
                return RUNNING.get(i).get();
            }
        }
        throw new AssertionError("Every activity has finished");
    }

    /** Comes back to the activity as Android does once the screens opened over it have gone: it stops and restarts. */
    public static void restart(Activity activity) {
        for (ActivityController<? extends Activity> controller : RUNNING) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().resume();
            }
        }
        settle();
    }

    /** The subscription is applied on the server; the app then fetches the user, as ApplySubscriptionFragment does. */
    public static void becomePro(State.Account account) {
        account.setPro(true);
        App.getInstance().getUserManager().fetchUser(null);
        settle();
    }

    /** The JVM host has none of Fresco's native libraries: its image pipeline keeps bytes on the Java heap here. */
    public static void javaHeapImages() {
        Fresco.shutDown();
        Fresco.initialize(App.getInstance(), ImagePipelineConfig.newBuilder(App.getInstance())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }

    /** Runs the main looper while the app waits on the server stand-in. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Signs a new account up through the app's own user manager and loads its session (profile and courses) as the
     * app does after signing in, so the next launch starts signed in. Returns the account's email.
     */
    public static String signUp(String name) {
        StubServer.start();
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        CompletableFuture<Object> done = new CompletableFuture<>();
        App.getInstance().getUserManager().register(email, name, "secret123", done::complete);
        await(done);
        CompletableFuture<Object> loaded = new CompletableFuture<>();
        App.getInstance().refreshSession(new App.OutcomeCallback() {
            @Override
            public void onError() {
                loaded.completeExceptionally(new AssertionError("session not loaded"));
            }

            @Override
            public void onSuccess() {
                loaded.complete(true);
            }
        });
        await(loaded);
        loaded.join();
        return email;
    }

    private static void await(CompletableFuture<?> future) {
        for (int i = 0; i < 100 && !future.isDone(); i++) {
            settle();
        }
    }

    /** The fragment shown in the activity's main container. */
    public static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Every visible text of the activity's window, one per line. */
    public static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Opens the page as the app does from the home screen and returns the activity showing it. */
    public static Activity open(Activity home, Class<?> page, Bundle args) {
        ((BaseActivity) home).openFragmentWithArgs(page, args);
        return follow(home);
    }

    /** The list row showing the text, scrolling the screen's list as a user would. */
    public static View row(Activity activity, String text) {
        RecyclerView list = visibleList(activity.getWindow().getDecorView());
        for (int page = 0; page < 30 && list != null; page++) {
            if (page == 0) {
                list.scrollToPosition(0);
                settle();
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (textsOf(child).contains(text)) {
                    return child;
                }
            }
            list.scrollBy(0, Math.max(1, list.getHeight() / 2));
            settle();
        }
        throw new AssertionError("No row with " + text + " in\n" + texts(activity));
    }

    /** The first visible list in the view's tree, leaving out the placeholder list of a screen still loading. */
    public static RecyclerView visibleList(View view) {
        if (view.getVisibility() != View.VISIBLE || view instanceof LoadingView) {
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

    /** Every text of the view's tree, one per line. */
    public static String textsOf(View view) {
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

    /** Lays the window out at phone size, so lists bind their rows. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
        settle();
    }

    /** Taps the button (DialogInterface.BUTTON_*) of the alert dialog that is showing. */
    public static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        settle();
    }

    /**
     * Posts the action to the server stand-in as another device of the session's account (null: signed out) and
     * returns its answer, which must not be an error.
     */
    public static JsonObject call(String session, String action, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.start().getServiceHost() + action).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Client-Id", "other-device");
            if (session != null) {
                connection.setRequestProperty("X-Session-Id", session);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (answer.has("error")) {
                    throw new AssertionError(action + " " + answer);
                }
                return answer;
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown text view whose text is the given one. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /** The first list view in the view's tree, e.g. a popup menu's. */
    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the item of the popup menu that is showing. */
    public static void choosePopupItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null) {
            throw new AssertionError("No popup menu");
        }
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** Finds the shown text, scrolling the screen's lists down to it as a user would. */
    public static View scrollTo(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        View view = find(root, text);
        for (int i = 0; i < 10 && view == null; i++) {
            scrollLists(root);
            settle();
            view = find(root, text);
        }
        return view;
    }

    private static void scrollLists(View view) {
        if (view instanceof RecyclerView && view.getVisibility() == View.VISIBLE) {
            view.scrollBy(0, view.getHeight() / 2);
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollLists(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Taps the shown view with the given text, or the clickable view holding it. */
    public static void tap(Activity activity, String text) {
        View view = scrollTo(activity, text);
        if (view == null) {
            throw new AssertionError(text + " in\n" + texts(activity));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }
}
