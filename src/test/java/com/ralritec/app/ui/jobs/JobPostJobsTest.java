/*
 * Robolectric tests open the job board through the app's deep link handler, check which posts are
 * listed and how search narrows them, then open a post's details. The apply flow is followed
 * through dialogs found among the details fragment's child fragments. First a new, incomplete
 * profile gets the missing-items dialog. Then, once completeProfile writes the profile through the
 * app's own Retrofit services, the confirmation survives an activity recreate and the apply
 * succeeds. The list is checked afterwards for the applied mark and its "Applied" filter.
 */
package com.ralritec.app.ui.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.ProfileApiService;
import com.ralritec.app.data.remote.api.ProjectsApiService;
import com.ralritec.app.data.remote.api.SkillsApiService;
import com.ralritec.app.data.remote.model.request.ProjectRequest;
import com.ralritec.app.data.remote.model.request.SkillRequest;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.notifications.DeepLinkHandler;
import com.ralritec.core.models.profile.Company;
import com.ralritec.core.models.profile.WorkExperience;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The jobs jobs: the job list and a post's details, and applying to a post. */
@RunWith(RobolectricTestRunner.class)
public class JobPostJobsTest {

    @Test
    public void listsJobsAndOpensDetails() {
        AppRun.signUp("Jordan");
        Activity list = openJobs(AppRun.launch());

        String texts = AppRun.texts(list);
        assertTrue(texts, texts.contains("Junior Android Developer") && texts.contains("Bluefin Data"));
        // A draft post in the server's data must not appear in the list.
        assertFalse("drafts are not listed", texts.contains("C++ Game Programmer"));

        // The keyboard stays up while a query is typed; submitting it searches and hides the keyboard.
        SearchView search = list.findViewById(R.id.search_view);
        TextView field = search.findViewById(R.id.search_src_text);
        InputMethodManager keyboard = (InputMethodManager) list.getSystemService(Context.INPUT_METHOD_SERVICE);
        field.requestFocus();
        // The keyboard is shown explicitly so its state can be checked before and after the
        // submit.
        keyboard.showSoftInput(field, 0);
        field.setText("Pyth");
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Passing true submits the query, not just fills in the field.
        search.setQuery("Python", true);
        // Gives 300 ms of looper time, so delayed work scheduled by the submit can run before the
        // settle.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AppRun.settle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        texts = AppRun.texts(list);
        assertTrue(texts, texts.contains("Python Backend Intern") && !texts.contains("Junior Android Developer"));

        AppRun.row(list, "Python Backend Intern").performClick();
        Activity details = AppRun.follow(list);
        AppRun.layout(details);
        String detail = AppRun.texts(details);
        // The details screen shows the description, location, a skill and the company size band.
        assertTrue(detail, detail.contains("Help our data team") && detail.contains("San Diego")
                && detail.contains("SQL") && detail.contains("51-200"));
    }

    @Test
    public void appliesOnlyWithACompleteProfile() throws IOException {
        AppRun.signUp("Casey");
        Activity list = openJobs(AppRun.launch());
        AppRun.row(list, "Web Frontend Developer").performClick();
        Activity details = AppRun.follow(list);
        JobDetailsFragment fragment = (JobDetailsFragment) AppRun.shown(details);

        // A new account has no bio, background, skills or projects: the apply check lists what is missing.
        clickApply(details);
        // The check opens CompleteProfileDialog as a child of the details fragment, where the
        // dialog helper looks for it.
        DialogFragment missing = (DialogFragment) dialog(fragment, CompleteProfileDialog.class);
        View window = missing.getDialog().getWindow().getDecorView();
        // The dialog window is measured and laid out at 1080 px wide. The item texts and icon can
        // then be read from real views.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, 1080, window.getMeasuredHeight());
        String items = AppRun.textsOf(missing.getView());
        assertTrue(items, items.contains("About you") && items.contains("Background") && items.contains("Projects"));
        // An unchecked icon is visible for at least one missing item.
        assertEquals(View.VISIBLE, missing.getView().findViewById(R.id.icon_unchecked_image_view).getVisibility());
        missing.getView().findViewById(R.id.cancel_button).performClick();
        AppRun.settle();

        completeProfile();
        clickApply(details);
        // Recreated while the confirmation shows, as on a rotation, the screen's confirm still applies.
        details.recreate();
        AppRun.settle();
        details = AppRun.top();
        // After recreate the old fragment is gone, so the fragment is taken again from the new top
        // activity.
        fragment = (JobDetailsFragment) AppRun.shown(details);
        // The confirmation is found among the new fragment's children: it was restored with the
        // screen.
        ConfirmJobApplyDialog confirm = (ConfirmJobApplyDialog) dialog(fragment, ConfirmJobApplyDialog.class);
        confirm.getView().findViewById(R.id.confirm_button).performClick();
        AppRun.settle();

        assertNotNull(dialog(fragment, ApplySuccededDialog.class));
        View apply = details.findViewById(R.id.apply_button);
        // After applying, the button is disabled and shows when the post was applied to.
        assertFalse(apply.isEnabled());
        String appliedOn = ((TextView) apply).getText().toString();
        // The text must be "Applied", a word, a number, "at", h:mm, then one or more non-word
        // characters before AM or PM.
        assertTrue(appliedOn, appliedOn.matches("Applied \\w+ \\d+ at \\d+:\\d\\d\\W+[AP]M"));
        String detail = AppRun.texts(details);
        assertTrue(detail, detail.contains("Applied"));
        // The list marks the post as applied too.
        AppRun.layout(list);
        assertEquals(View.VISIBLE, AppRun.row(list, "Web Frontend Developer").findViewById(R.id.applied_text).getVisibility());
        // The "Applied" filter asks for the posts the account applied to.
        ((JobListFragment) AppRun.shown(list)).filterSpinner.setSelection(1);
        AppRun.settle();
        AppRun.layout(list);
        String applied = AppRun.texts(list);
        assertTrue(applied, applied.contains("Web Frontend Developer") && !applied.contains("Junior Android Developer"));
    }

    /** Opens the job board through the app's link to it, as a tapped link or notification does. */
    private static Activity openJobs(Activity home) {
        // A VIEW intent with the board's URL goes through the app's handler, as a tapped link
        // would.
        new DeepLinkHandler((BaseActivity) home).handleIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learnapp.example/jobs")));
        Activity list = AppRun.follow(home);
        assertTrue(String.valueOf(AppRun.shown(list)), AppRun.shown(list) instanceof JobListFragment);
        AppRun.layout(list);
        return list;
    }

    private static void clickApply(Activity details) {
        // Two seconds of looper time pass before each tap on apply.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        details.findViewById(R.id.apply_button).performClick();
        AppRun.settle();
    }

    private static Fragment dialog(Fragment parent, Class<? extends Fragment> type) {
        // Only the parent's direct child fragments are searched; nested children are not.
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child)) {
                return child;
            }
        }
        // Fails with the list of fragments actually present, to show what was shown.
        throw new AssertionError("No " + type.getSimpleName() + " in " + parent.getChildFragmentManager().getFragments());
    }

    /** Writes a bio, a work experience, a skill and a project through the app's profile services. */
    private static void completeProfile() throws IOException {
        // Each call runs synchronously with execute(), and every response must succeed before the
        // test taps apply again.
        ProfileApiService profile = RetroApiBuilder.getClient(RetroApiBuilder.BASE_URL_ABOUT, true)
                .create(ProfileApiService.class);
        assertTrue(profile.updateUserBio("Frontend learner").execute().isSuccessful());
        WorkExperience work = new WorkExperience(0, new Date(), null, null, null, "Intern",
                new Company(0, "Lanternworks", null));
        assertTrue(profile.createWorkExperience(work).execute().isSuccessful());
        assertTrue(RetroApiBuilder.getClient(RetroApiBuilder.BASE_URL_SKILLS, true).create(SkillsApiService.class)
                .addSkill(new SkillRequest(4), 0).execute().isSuccessful());
        assertTrue(RetroApiBuilder.getClient(RetroApiBuilder.BASE_URL_PROJECTS, true).create(ProjectsApiService.class)
                .createProject(new ProjectRequest("Portfolio", null, "https://portfolio.example", "web")).execute().isSuccessful());
    }
}
