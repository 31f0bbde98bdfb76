package com.ralritec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.ralritec.app.App;
import com.ralritec.app.ui.launcher.LauncherActivity;
import com.ralritec.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
     * Android has one Application a process; Robolectric makes one a test, but the view model factory keeps the
     * first it saw.
     */
    private static void forgetEarlierApplication() {
        try {
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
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
}
