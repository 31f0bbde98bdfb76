package com.ralritec.app.ui.feed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.AppRun;
import com.ralritec.app.App;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.stubserver.StubServer;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed jobs: the activity feed of followed accounts, user posts and the dashboard cards. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    private static final String NOOR = "noor@feed.example";

    @Test
    public void feedShowsFollowedAccountsActionsLoadsMoreOnScrollAndCachesForOffline() {
        AppRun.signUp("Fay");
        follow(NOOR);
        Activity home = AppRun.launch();
        assertTrue(String.valueOf(AppRun.shown(home)), AppRun.shown(home) instanceof FeedFragment);
        String first = AppRun.texts(home);
        assertTrue(first, first.contains("Day 24 of learning to code"));
        assertFalse(first, first.contains("Day 1 of learning to code"));

        RecyclerView list = list(home.getWindow().getDecorView());
        for (int i = 0; i < 12 && !AppRun.texts(home).contains("Day 1 of learning to code"); i++) {
            list.scrollBy(0, list.getHeight());
            AppRun.settle();
        }
        assertTrue(AppRun.texts(home), AppRun.texts(home).contains("Day 1 of learning to code"));

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity offline = AppRun.launch();
        String cached = AppRun.texts(offline);
        assertTrue(cached, cached.contains("Day 24 of learning to code"));
    }

    /** Follows the account through the app's web service, as the follow button does. */
    private static void follow(String email) {
        int id = StubServer.start().getState().findByEmail(email).getId();
        CompletableFuture<ServiceResult> done = new CompletableFuture<>();
        App.getInstance().getWebService().request(ServiceResult.class, "Profile/Follow", ParamMap.create().add("id", id), done::complete);
        for (int i = 0; i < 50 && !done.isDone(); i++) {
            AppRun.settle();
        }
        assertTrue(done.join().isSuccessful());
    }

    private static RecyclerView list(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
