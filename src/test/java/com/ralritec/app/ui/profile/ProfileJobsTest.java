package com.ralritec.app.ui.profile;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.profile.bio.EditBioFragment;
import com.ralritec.app.ui.profile.overview.OverviewFragment;
import com.ralritec.stubserver.StubServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The profile jobs: overview, about, background, projects, skills, wizard, connected accounts. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void opensMyProfileAndAnotherAccounts() {
        String otherEmail = AppRun.signUp("Olga");
        int other = StubServer.start().getState().findByEmail(otherEmail).getId();
        AppRun.signUp("Paula");
        Activity home = AppRun.launch();

        String mine = AppRun.texts(open(home, ProfileFragment.class, new Bundle()));
        Bundle otherArgs = new Bundle();
        otherArgs.putInt("id", other);
        String theirs = AppRun.texts(open(home, ProfileFragment.class, otherArgs));
        Bundle overviewArgs = new Bundle();
        overviewArgs.putInt("profile_id", other);
        Activity overview = open(home, OverviewFragment.class, overviewArgs);
        RecyclerView badges = overview.findViewById(R.id.badges_container).findViewById(R.id.recycler_view);

        assertTrue(mine, mine.contains("Paula") && mine.contains("Certificates"));
        assertTrue(theirs, theirs.contains("Olga") && !theirs.contains("Paula"));
        String texts = AppRun.texts(overview);
        assertTrue(texts, texts.contains("Olga") && texts.contains("XP chart level 1"));
        assertTrue(badges.getAdapter().getItemCount() > 0);
    }

    @Test
    public void editsBio() {
        AppRun.signUp("Bea");
        Activity home = AppRun.launch();
        String bio = "Backend developer " + System.nanoTime();

        Activity editor = open(home, EditBioFragment.class, new Bundle());
        ((EditText) editor.findViewById(R.id.post_edit_text)).setText(bio);
        // The save button takes one click a second, counted from the device's boot.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        editor.findViewById(R.id.save_button).performClick();
        AppRun.settle();

        String profile = AppRun.texts(open(home, ProfileFragment.class, new Bundle()));
        assertTrue(profile, profile.contains(bio));
    }

    private static Activity open(Activity from, Class<?> screen, Bundle args) {
        ((BaseActivity) from).openFragmentWithArgs(screen, args);
        AppRun.settle();
        Activity shown = AppRun.follow(from);
        AppRun.settle();
        System.out.println("SCREEN " + screen.getSimpleName() + "\n" + AppRun.texts(shown) + "----");
        return shown;
    }
}
