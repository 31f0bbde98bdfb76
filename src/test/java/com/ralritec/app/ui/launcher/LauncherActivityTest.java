package com.ralritec.app.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.common.GenericActivity;
import com.ralritec.app.ui.onboarding.DynamicOnboardingFragment;
import com.ralritec.app.ui.onboarding.OnboardingFragment;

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
        assertTrue(String.valueOf(shown), shown instanceof OnboardingFragment || shown instanceof DynamicOnboardingFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void signedInLaunchOpensHomeWithTheServersProfile() {
        AppRun.signUp("Ann");

        Activity activity = AppRun.launch();

        assertEquals(HomeActivity.class, activity.getClass());
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("Ann"));
    }
}
