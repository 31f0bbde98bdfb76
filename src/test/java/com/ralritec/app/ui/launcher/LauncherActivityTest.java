/*
 * Robolectric tests that start the app through AppRun and check where a launch lands. With no
 * account, the launch is expected to show GenericActivity holding one of two onboarding fragments,
 * with the toolbar gone. After AppRun.signUp, the launch is expected to show HomeActivity with the
 * signed-up name. A third test checks how the analytics tracker's stored actions split around an
 * upload.
 */
package com.ralritec.app.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.chips.TrackingManager;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.common.GenericActivity;
import com.ralritec.app.ui.onboarding.DynamicOnboardingFragment;
import com.ralritec.app.ui.onboarding.OnboardingFragment;
import com.ralritec.core.models.TrackedAction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: where LauncherActivity takes a first launch and a signed-in one. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void firstLaunchOpensOnboarding() {
        Activity activity = AppRun.launch();

        assertEquals(GenericActivity.class, activity.getClass());
        Object shown = AppRun.shown(activity);
        // Either onboarding fragment passes, so the test holds whichever of the two the launch
        // picks. The message prints what was actually shown.
        assertTrue(String.valueOf(shown), shown instanceof OnboardingFragment || shown instanceof DynamicOnboardingFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void signedInLaunchOpensHomeWithTheServersProfile() {
        // The sign-up comes before the launch, so this launch starts with an account, unlike the
        // first test.
        AppRun.signUp("Ann");

        Activity activity = AppRun.launch();

        assertEquals(HomeActivity.class, activity.getClass());
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("Ann"));
    }

    @Test
    public void anActionTrackedWhileAnUploadRunsIsKeptForTheNextUpload() {
        AppRun.launch();
        TrackingManager tracker = App.getInstance().getAnalyticsTracker();
        tracker.trackAction("first_action");
        // The order is the point of the test: first_action is tracked before uploadNow and
        // second_action after it. Only the later one is expected to remain stored once everything
        // settles.
        tracker.uploadNow();
        tracker.trackAction("second_action");
        AppRun.settle();

        List<String> kept = new ArrayList<>();
        // Only the action names are compared, so each assertion message prints the whole kept
        // list.
        for (TrackedAction action : App.getInstance().getSettings().getTrackedActions()) {
            kept.add(action.getAction());
        }
        assertTrue(kept.toString(), kept.contains("second_action"));
        assertFalse(kept.toString(), kept.contains("first_action"));
    }
}
