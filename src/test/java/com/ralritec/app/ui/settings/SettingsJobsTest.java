/*
 * Robolectric tests run the settings screens end to end against a stub server. Each test signs up
 * an account through AppRun, launches the app, moves to a page, acts on it, and then checks both
 * the views and the server-side State.Account. Navigation goes through openSettings, openLesson
 * and await, which follow whichever activity ends up on top and idle the main looper so fragments
 * finish loading. The dialog helpers read either the most recently shown dialog or a page's child
 * fragments, and drain runs after every test.
 */
package com.ralritec.app.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.dialog.TextSizeDialog;
import com.ralritec.app.ui.common.dialog.ThemeColorDialog;
import com.ralritec.app.ui.learn.LessonFragment;
import com.ralritec.app.ui.profile.connections.CountrySpinnerAdapter;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;
import com.yalantis.ucrop.UCropActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings from the start: language, theme, text size, sound, profile, push and feed settings, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Lets requests still running finish inside the test that made them; the next test starts in English. */
    @After
    public void drain() {
        // Settling both before and after idling the main looper for up to three seconds lets work
        // that the idle itself queues finish too.
        AppRun.settle();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AppRun.settle();
        Locale.setDefault(Locale.US);
    }

    @Test
    public void theAppLanguageChangesAndTheAppsTextsFollowIt() {
        State state = StubServer.start().getState();
        // signUp returns the new email, and State.findByEmail maps it back to the server account
        // that becomePro upgrades before the app is launched.
        AppRun.becomePro(state.findByEmail(AppRun.signUp("Lena")));
        Activity activity = openSettings(AppRun.launch());
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("Night mode"));
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("English"));
        // This expects AppRun.texts to report the two account entries on consecutive lines joined
        // by a newline.
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("Change password\nConnected accounts"));

        // Tapping the current language's row opens a list dialog, and pick(1) taps its second row,
        // which the next assertion expects to store the code "ru".
        AppRun.tap(activity, "English");
        pick(1);
        assertEquals("ru", App.getInstance().getSettings().getLanguage());

        // A fresh launch builds new views, so the texts checked below come from the changed
        // language and not from the old screen.
        activity = openSettings(AppRun.launch());
        String shown = AppRun.texts(activity);
        assertTrue(shown, shown.contains("Ночной режим"));
        assertTrue(shown, shown.contains("Выйти"));
        assertTrue(shown, shown.contains("Русский"));
        assertFalse(shown, shown.contains("Night mode"));
    }

    @Test
    public void themeAndTextSizeApplyAndAreKeptAfterARestartAndSoundTurnsOff() {
        AppRun.signUp("Theo");
        Activity activity = openSettings(AppRun.launch());
        // Clicking the theme color button shows a ThemeColorDialog as a child fragment of the
        // settings page, which is where dialog() looks for it.
        activity.findViewById(R.id.theme_color_button).performClick();
        AppRun.settle();
        ThemeColorDialog colors = dialog(AppRun.shown(activity), ThemeColorDialog.class);
        RecyclerView grid = colors.getDialog().findViewById(R.id.recycler_view);
        // A RecyclerView creates no view holders until it is laid out, so the grid is measured and
        // laid out at exactly 1080 by 1080; without this, findViewHolderForAdapterPosition would
        // return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1080);
        // Position 1 is the color that the final checks expect: the label "Indigo" and the primary
        // color #3F51B5.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRun.settle();
        activity = openSettings(AppRun.launch());

        // Sound starts enabled, and a single click changes the stored setting at once with no save
        // step.
        CompoundButton sound = activity.findViewById(R.id.settings_sound);
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(App.getInstance().getSettings().isSoundEnabled());

        Activity lesson = openLesson(AppRun.launch());
        TextView text = textView(lesson, "A loop repeats a block of code.");
        float before = text.getTextSize();
        // clickMenuItem returns true only when the lesson screen handles its text-size menu item.
        assertTrue(shadowOf(lesson).clickMenuItem(R.id.action_text_size));
        AppRun.settle();
        TextSizeDialog sizes = dialog(AppRun.shown(lesson), TextSizeDialog.class);
        sizes.getDialog().findViewById(R.id.make_larger_button).performClick();
        AppRun.settle();
        // The same TextView is measured before and after the larger button, so its size must have
        // grown in place.
        assertTrue(text.getTextSize() > before);

        // A new launch from home stands in for a restart: theme, text size and sound must all come
        // back from the stored settings.
        Activity home = AppRun.launch();
        assertEquals(Color.parseColor("#3F51B5"), ColorUtils.resolveThemeColor(home, R.attr.colorPrimary));
        lesson = openLesson(home);
        // The lesson is rebuilt, and its text must match the enlarged size of the earlier view
        // within 0.01.
        assertEquals(text.getTextSize(), textView(lesson, "A loop repeats a block of code.").getTextSize(), 0.01f);
        activity = openSettings(home);
        assertEquals("Indigo", ((TextView) activity.findViewById(R.id.theme_color_selected)).getText().toString());
        assertFalse(((CompoundButton) activity.findViewById(R.id.settings_sound)).isChecked());
    }

    @Test
    public void theProfileIsEditedTheAvatarUploadedAndRemovedAndAnInvalidEmailRefused() throws IOException {
        State state = StubServer.start().getState();
        String email = AppRun.signUp("Pia");
        State.Account account = state.findByEmail(email);
        Activity activity = openSettings(AppRun.launch());
        activity.findViewById(R.id.edit_profile_button).performClick();
        activity = await(activity);
        assertTrue(AppRun.shown(activity) instanceof EditProfileFragment);

        // The malformed address must bring up an "Invalid input" dialog and leave the server email
        // unchanged, so nothing was sent.
        type(activity, R.id.input_email, "not-an-email");
        activity.findViewById(R.id.edit_save_button).performClick();
        AppRun.settle();
        assertTrue(dialogTexts(), dialogTexts().contains("Invalid input"));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(email, account.getEmail());

        // System.nanoTime makes the new address differ between runs.
        String newEmail = "pia.new" + System.nanoTime() + "@example.com";
        type(activity, R.id.input_email, newEmail);
        type(activity, R.id.input_name, "Pia Rossi");
        Spinner countries = activity.findViewById(R.id.country_spinner);
        // The country is chosen by its code through the adapter's indexOfCode, not by a fixed
        // spinner position.
        countries.setSelection(((CountrySpinnerAdapter) countries.getAdapter()).indexOfCode("DE"));
        activity.findViewById(R.id.edit_save_button).performClick();
        activity = await(activity);
        assertEquals(newEmail, account.getEmail());
        assertEquals("Pia Rossi", account.getName());
        assertEquals("DE", account.getCountryCode());

        activity = openSettings(activity);
        activity.findViewById(R.id.edit_profile_button).performClick();
        activity = await(activity);
        EditProfileFragment edit = (EditProfileFragment) AppRun.shown(activity);
        // The chooser intent is expected right after the click, so the storage permission is
        // granted beforehand.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.findViewById(R.id.edit_change_avatar).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // An 800 by 600 PNG in the cache directory is returned as the chooser's result by file
        // Uri, and the form reacts by starting the crop activity.
        File picture = new File(activity.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop screen covers the form while it runs and hands its result back.
        FragmentManager fragments = edit.getParentFragmentManager();
        // Capping the form at STARTED pauses it the way another activity on top would; the RESUMED
        // cap is restored only after the crop result has been delivered.
        fragments.beginTransaction().setMaxLifecycle(edit, Lifecycle.State.STARTED).commitNow();
        // The real UCropActivity runs with the app's crop intent, and its result code and intent
        // are passed back unchanged.
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        fragments.beginTransaction().setMaxLifecycle(edit, Lifecycle.State.RESUMED).commitNow();
        AppRun.settle();
        assertNotNull(account.getAvatarUrl());
        assertEquals(account.getAvatarUrl(), App.getInstance().getUserManager().getAvatarUrl());
        // The cropped file the form wrote is compared byte for byte with what the server serves,
        // so the upload must carry exactly the crop output.
        byte[] cropped = Files.readAllBytes(new File(activity.getCacheDir(), "cropped_avatar.jpg").toPath());
        assertArrayEquals(cropped, download(account.getAvatarUrl()));

        View remove = activity.findViewById(R.id.remove_avatar_button);
        // The remove button is visible only while an avatar is set, and it disappears once the
        // confirmed removal clears the URL on the server and in the user manager.
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        AppRun.settle();
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(account.getAvatarUrl());
        assertNull(App.getInstance().getUserManager().getAvatarUrl());
        assertEquals(View.GONE, remove.getVisibility());
    }

    @Test
    public void pushAndFeedSettingsAreSavedOnTheServerAndReadBack() {
        State state = StubServer.start().getState();
        State.Account account = state.findByEmail(AppRun.signUp("Nia"));
        Activity activity = openSettings(AppRun.launch());
        activity.findViewById(R.id.push_notifications_button).performClick();
        activity = await(activity);
        assertTrue(AppRun.shown(activity) instanceof PushNotificationsFragment);
        CompoundButton messages = activity.findViewById(R.id.settings_messages);
        // Switches start checked, and a click saves the change to the server with no save button,
        // so "pushMessenger" turns false.
        assertTrue(messages.isChecked());
        assertEquals("Messages", messages.getText().toString());
        messages.performClick();
        AppRun.settle();
        assertFalse(account.getSettings().get("pushMessenger"));

        activity = openSettings(activity);
        activity.findViewById(R.id.activity_feed_button).performClick();
        activity = await(activity);
        assertTrue(AppRun.shown(activity) instanceof ActivityFeedSettingsFragment);
        activity.findViewById(R.id.settings_feed_questions).performClick();
        AppRun.settle();
        assertFalse(account.getSettings().get("feedPostQuestions"));
        // Only the questions switch was clicked, so "feedPostAnswers" keeping its value shows that
        // each switch writes its own key.
        assertTrue(account.getSettings().get("feedPostAnswers"));

        // Reopening from a new launch reads the values back from the server; the untouched
        // profile-follow switch stays on.
        Activity home = AppRun.launch();
        activity = AppRun.open(home, PushNotificationsFragment.class, null);
        assertFalse(((CompoundButton) activity.findViewById(R.id.settings_messages)).isChecked());
        assertTrue(((CompoundButton) activity.findViewById(R.id.settings_profile_follow)).isChecked());
        // Turning the phone rebuilds the screen; its switches come back before the settings load.
        activity.recreate();
        AppRun.settle();
        // recreate builds a new Activity instance, so the current screen is fetched again with
        // AppRun.top().
        activity = AppRun.top();
        assertFalse(((CompoundButton) activity.findViewById(R.id.settings_messages)).isChecked());
        assertTrue(((CompoundButton) activity.findViewById(R.id.settings_profile_follow)).isChecked());
        activity = AppRun.open(home, ActivityFeedSettingsFragment.class, null);
        assertFalse(((CompoundButton) activity.findViewById(R.id.settings_feed_questions)).isChecked());

        // Long-pressing back on a page opened from settings goes back through settings to home.
        Activity settings = openSettings(home);
        settings.findViewById(R.id.push_notifications_button).performClick();
        activity = await(settings);
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation button has no id, so its ImageButton children are found by type
        // and each gets a long click.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performLongClick();
            }
        }
        AppRun.settle();
        assertTrue(activity.isFinishing());
        // Both the page and the settings screen under it must be finishing, which leaves home on
        // top.
        AppRun.restart(settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackIsSent() {
        State state = StubServer.start().getState();
        State.Account account = state.findByEmail(AppRun.signUp("Fay"));
        Activity home = AppRun.launch();
        ((BaseActivity) home).navigate(FeedbackFragment.class);
        Activity activity = await(home);
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("Fay"));
        int events = state.getEvents().size();

        activity.findViewById(R.id.send_feedback).performClick();
        AppRun.settle();
        // Sending with an empty text must not record any server event, so the event count is
        // unchanged.
        assertEquals(events, state.getEvents().size());

        type(activity, R.id.feedback_text, "The quiz timer is too short.");
        activity.findViewById(R.id.send_feedback).performClick();
        AppRun.settle();
        assertTrue(dialogTexts(), dialogTexts().contains("Thank you"));
        String last = state.getEvents().get(state.getEvents().size() - 1).toString();
        // The newest event must hold the typed text, the "Bug report" label and the user id as a
        // JSON number.
        assertTrue(last, last.contains("The quiz timer is too short.") && last.contains("Bug report")
                && last.contains("\"userId\":" + account.getId()));
    }

    /** The settings screen, opened as the profile's Settings menu item does. */
    private static Activity openSettings(Activity activity) {
        ((BaseActivity) activity).navigate(SettingsFragment.class);
        return await(activity);
    }

    /**
     * Lesson 5001 is opened with its name as fragment arguments, and AppRun.layout runs before the
     * caller searches its views for text.
     */
    private static Activity openLesson(Activity from) {
        Bundle args = new Bundle();
        args.putInt("lesson_id", 5001);
        args.putString("lesson_name", "Loops Explained");
        Activity lesson = AppRun.open(from, LessonFragment.class, args);
        AppRun.layout(lesson);
        return lesson;
    }

    /**
     * The first follow picks up an activity started by navigation, the idle lets fragment
     * transactions and loads finish, and the second follow picks up any activity started
     * meanwhile.
     */
    private static Activity await(Activity activity) {
        activity = AppRun.follow(activity);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return AppRun.follow(activity);
    }

    /** Taps the row of the list dialog that is showing. */
    private static void pick(int position) {
        // performItemClick needs a row view, so the adapter builds one with no recycled view; the
        // position also serves as the item id.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.settle();
    }

    /**
     * Only dialog fragments shown through the page's child fragment manager are searched, and the
     * first instance of the type is returned. If none is found, the AssertionError fails the test
     * with the type's name.
     */
    private static <T extends DialogFragment> T dialog(Fragment page, Class<T> type) {
        for (Fragment fragment : page.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    private static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string when no dialog was shown makes callers' contains checks fail with a
        // readable message rather than a NullPointerException.
        return dialog == null ? "" : AppRun.textsOf(dialog.getWindow().getDecorView());
    }

    private static TextView textView(Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        // All of the screen's texts become the failure message, so a missing string shows what was
        // on screen instead.
        assertNotNull(AppRun.texts(activity), found);
        return found;
    }

    /**
     * A depth-first, pre-order search returns the first TextView whose text contains the fragment,
     * or null when no view in the tree matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Text is set directly on the view with no key events, and a view without this id throws here.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static byte[] download(String url) throws IOException {
        // A plain HTTP GET to the avatar URL the server returned; getInputStream throws
        // IOException on an error response, and try-with-resources closes the stream.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
