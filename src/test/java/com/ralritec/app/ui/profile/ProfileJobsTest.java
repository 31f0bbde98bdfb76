/*
 * Covers the profile screens end to end. Each test signs an account up, and some tests also seed
 * data directly through AppRun.call with a session from session(). The test then launches the app,
 * opens a screen with open(), drives its views and checks the account's records in the StubServer
 * State or the texts shown. The form helpers choose values through search screens and date dialogs
 * and wait two seconds before saving. authorize and browse fetch the HTML pages of the
 * account-connect flow over HTTP and return the redirect the app is given.
 */
package com.ralritec.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.ui.accounts.ConnectedAccountsFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.ui.learn.LessonTabFragment;
import com.ralritec.app.ui.post.UserPostFragment;
import com.ralritec.app.ui.profile.background.certificate.AddCertificateFragment;
import com.ralritec.app.ui.profile.background.education.AddEducationFragment;
import com.ralritec.app.ui.profile.bio.EditBioFragment;
import com.ralritec.app.ui.profile.background.work.WorkExperienceListFragment;
import com.ralritec.app.ui.profile.overview.OverviewFragment;
import com.ralritec.app.ui.profile.projects.ManageProjectsFragment;
import com.ralritec.app.ui.profile.skills.ManageSkillsFragment;
import com.ralritec.app.ui.profile.skills.ManageSkillsAdapter;
import com.ralritec.app.ui.profile.wizard.ProfileWizardBackgroundFragment;
import com.ralritec.app.ui.profile.wizard.ProfileWizardBioFragment;
import com.ralritec.app.ui.profile.wizard.ProfileWizardFragment;
import com.ralritec.app.ui.profile.wizard.ProfileWizardSkillsFragment;
import com.ralritec.core.web.XAuth;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The profile jobs: overview, about, background, projects, skills, wizard, connected accounts. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void opensMyProfileAndAnotherAccounts() {
        // signUp returns the new account's email, and its server id is looked up by that email.
        // Paula signs up last, so she is the account the app runs as.
        String otherEmail = AppRun.signUp("Olga");
        int other = StubServer.start().getState().findByEmail(otherEmail).getId();
        AppRun.signUp("Paula");
        Activity home = AppRun.launch();

        // An empty bundle opens the signed-in user's own profile. The "id" key opens another
        // account's profile, and the overview reads "profile_id" instead.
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
        assertTrue(texts, texts.contains("Olga") && texts.contains("Level 1"));
        // A new account is expected to be at level 1 and to already have badges in the overview
        // list.
        assertTrue(badges.getAdapter().getItemCount() > 0);
    }

    @Test
    public void editsBio() {
        AppRun.signUp("Bea");
        Activity home = AppRun.launch();
        String bio = "Backend developer " + System.nanoTime();

        Activity editor = open(home, EditBioFragment.class, new Bundle());
        ((EditText) editor.findViewById(R.id.post_edit_text)).setText(bio);
        // After saving, the bio has to show on the reopened own profile.
        save(editor);

        String profile = AppRun.texts(open(home, ProfileFragment.class, new Bundle()));
        assertTrue(profile, profile.contains(bio));
    }

    @Test
    public void addsEditsAndDeletesAWorkExperience() {
        State.Account me = account(AppRun.signUp("Wendy"));
        Activity home = AppRun.launch();
        Activity list = open(home, WorkExperienceListFragment.class, new Bundle());
        list.findViewById(R.id.empty_list_button).performClick();
        Activity form = AppRun.follow(list);
        AppRun.settle();

        // Nothing filled in: the form is refused before it reaches the server.
        save(form);
        // An error text of a single space marks the field as wrong without a message. The server
        // must still hold no experience.
        assertEquals(" ", String.valueOf(((TextInputLayout) form.findViewById(R.id.title_input_layout)).getError()));
        assertTrue(me.getExperiences().isEmpty());

        // Company and title are chosen through search screens. The country comes from spinner
        // position 3, and the date dialog's default start date is accepted.
        pick(form, R.id.company_edit_text, "Globex");
        pick(form, R.id.title_edit_text, "QA Engineer");
        ((Spinner) form.findViewById(R.id.country_spinner)).setSelection(3);
        pickDate(form, R.id.start_date_edit_text);
        ((EditText) form.findViewById(R.id.city_edit_text)).setText("Berlin");
        save(form);
        assertEquals(1, me.getExperiences().size());
        assertEquals("QA Engineer", me.getExperiences().get(0).get("position").getAsString());

        // Reopens the list and taps the Globex row. The form opens filled in for editing, and
        // saving the new city has to update the single existing entry.
        list = open(home, WorkExperienceListFragment.class, new Bundle());
        AppRun.layout(list);
        AppRun.row(list, "Globex").performClick();
        form = AppRun.follow(list);
        AppRun.settle();
        ((EditText) form.findViewById(R.id.city_edit_text)).setText("Hamburg");
        save(form);
        assertEquals("Hamburg", me.getExperiences().get(0).get("city").getAsString());

        list = open(home, WorkExperienceListFragment.class, new Bundle());
        AppRun.layout(list);
        String shown = AppRun.texts(list);
        assertTrue(shown, shown.contains("Hamburg") && shown.contains("QA Engineer"));
        assertEquals(View.GONE, list.findViewById(R.id.no_items_layout).getVisibility());
        AppRun.row(list, "Globex").performClick();
        form = AppRun.follow(list);
        AppRun.settle();
        // Deleting asks for confirmation, and only the positive answer removes the experience on
        // the server.
        form.findViewById(R.id.delete_button).performClick();
        AppRun.settle();
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(me.getExperiences().isEmpty());

        // Two educations and a certificate: the overview lays out a row for each.
        for (String degree : List.of("Bachelor of Science", "Master of Science")) {
            form = open(home, AddEducationFragment.class, new Bundle());
            pick(form, R.id.school_edit_text, "City University");
            pick(form, R.id.degree_edit_text, degree);
            ((Spinner) form.findViewById(R.id.country_spinner)).setSelection(3);
            pickDate(form, R.id.start_date_edit_text);
            pickDate(form, R.id.end_date_edit_text);
            save(form);
        }
        form = open(home, AddCertificateFragment.class, new Bundle());
        ((EditText) form.findViewById(R.id.name_edit_text)).setText("Web Basics");
        pick(form, R.id.authority_edit_text, "Open Cert Council");
        pickDate(form, R.id.start_date_edit_text);
        save(form);
        Bundle mine = new Bundle();
        mine.putInt("profile_id", me.getId());
        Activity overview = open(home, OverviewFragment.class, mine);
        AppRun.layout(overview);
        RecyclerView educations = overview.findViewById(R.id.education_recycler_view);
        RecyclerView certificates = overview.findViewById(R.id.certificate_recycler_view);
        shown = AppRun.textsOf(educations) + AppRun.textsOf(certificates);
        assertTrue(shown, shown.contains("Bachelor of Science") && shown.contains("Master of Science") && shown.contains("Web Basics"));
        // Two educations and one certificate give exactly two rows and one row. Each row has to
        // have a height and end inside its list, so no row collapses or falls outside.
        assertEquals(2, educations.getChildCount());
        assertEquals(1, certificates.getChildCount());
        for (View row : List.of(educations.getChildAt(0), educations.getChildAt(1), certificates.getChildAt(0))) {
            assertTrue(row.getHeight() > 0 && row.getBottom() <= ((View) row.getParent()).getHeight());
        }
    }

    @Test
    public void addsLinksEditsAndHidesProjects() {
        String email = AppRun.signUp("Priya");
        State.Account me = account(email);
        String session = session(email);
        String code = "Fizz buzz " + System.nanoTime();
        // Seeds a code, so the "From my codes" choice has something to list. It also connects a
        // GitHub account through the authorization pages, so "From GitHub" can list repositories.
        AppRun.call(session, "Playground/SaveCode", "{\"language\":\"py\",\"name\":\"" + code + "\",\"code\":\"print(1)\"}");
        String url = AppRun.call(session, "GetSocialAuthenticationUrl", "{\"service\":\"GitHub\"}").get("url").getAsString();
        authorize(url, "priya" + System.nanoTime());
        Activity home = AppRun.launch();
        Bundle mine = new Bundle();
        // The projects screen takes the user id under the key extraUserId.
        mine.putInt("extraUserId", me.getId());

        // A native project: one of my codes.
        Activity manage = open(home, ManageProjectsFragment.class, mine);
        manage.findViewById(R.id.empty_list_button).performClick();
        AppRun.settle();
        tapInDialog("From my codes");
        Activity natives = AppRun.follow(manage);
        AppRun.layout(natives);
        // Selecting the code's row and tapping Done adds it as a project.
        AppRun.row(natives, code).findViewById(R.id.container).performClick();
        shadowOf(natives).clickMenuItem(R.id.action_done);
        AppRun.settle();

        // A GitHub project: the stand-in lists the repositories of the connected account.
        ((ManageProjectsFragment) AppRun.shown(manage)).onFabClick();
        AppRun.settle();
        tapInDialog("From GitHub");
        Activity github = AppRun.follow(manage);
        AppRun.settle();
        // Sync loads the connected account's repositories, and the pathfinder row among them is
        // selected.
        shadowOf(github).clickMenuItem(R.id.action_sync);
        AppRun.layout(github);
        AppRun.row(github, "pathfinder").findViewById(R.id.container).performClick();
        shadowOf(github).clickMenuItem(R.id.action_done);
        AppRun.settle();

        // An external project: a name and a link are required.
        ((ManageProjectsFragment) AppRun.shown(manage)).onFabClick();
        AppRun.settle();
        tapInDialog("From a link");
        Activity external = AppRun.follow(manage);
        AppRun.settle();
        ((EditText) external.findViewById(R.id.title_edit_text)).setText("Portfolio");
        // A save with a title but no link must be refused: the count stays at 2 until the URL is
        // filled in.
        save(external);
        assertEquals(2, visibleProjects(me).size());
        ((EditText) external.findViewById(R.id.url_edit_text)).setText("https://example.com/portfolio");
        save(external);
        assertEquals(3, visibleProjects(me).size());

        manage = open(home, ManageProjectsFragment.class, mine);
        AppRun.layout(manage);
        String shown = AppRun.texts(manage);
        assertTrue(shown, shown.contains(code) && shown.contains("pathfinder") && shown.contains("Portfolio"));
        AppRun.row(manage, "Portfolio").findViewById(R.id.container).performClick();
        Activity edit = AppRun.follow(manage);
        AppRun.settle();
        ((EditText) edit.findViewById(R.id.title_edit_text)).setText("My portfolio");
        save(edit);
        assertTrue(visibleProjects(me).contains("My portfolio"));

        manage = open(home, ManageProjectsFragment.class, mine);
        AppRun.layout(manage);
        AppRun.row(manage, "pathfinder").findViewById(R.id.container).performClick();
        edit = AppRun.follow(manage);
        AppRun.settle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        edit.findViewById(R.id.remove_button).performClick();
        AppRun.settle();
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        // visibleProjects skips hidden projects. Removing pathfinder therefore has to hide it,
        // which leaves the code and the renamed link in server order.
        assertEquals(List.of(code, "My portfolio"), visibleProjects(me));
    }

    @Test
    public void searchesAddsReordersAndRemovesSkills() {
        State.Account me = account(AppRun.signUp("Sami"));
        Activity home = AppRun.launch();
        Activity manage = open(home, ManageSkillsFragment.class, new Bundle());
        AppRun.layout(manage);
        // Taps through touch events, which is how the skill rows are expected to react. Java is
        // picked first, then Kotlin.
        tap(AppRun.row(manage, "Java"));
        tap(AppRun.row(manage, "Kotlin"));
        // Picked skills reach the server within the screen's 3 s sync.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        AppRun.settle();
        assertEquals(List.of("Java", "Kotlin"), skills(me));

        shadowOf(manage).clickMenuItem(R.id.action_search);
        Activity search = AppRun.follow(manage);
        AppRun.layout(search);
        // Choosing Rust in the search screen and handing the result back adds it after the two
        // skills picked earlier.
        AppRun.row(search, "Rust").findViewById(R.id.search_skill_container).performClick();
        AppRun.settle();
        shadowOf(manage).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppRun.settle();
        assertEquals(List.of("Java", "Kotlin", "Rust"), skills(me));

        AppRun.layout(manage);
        // Tapping Java again unpicks it. The adapter positions in the move are read so that moving
        // item 2 to 1 puts Rust before Kotlin, and leaving the screen with Back is expected to
        // send the new order.
        tap(AppRun.row(manage, "Java"));
        // Dragging Rust above Kotlin, as the list's touch helper reports it.
        ManageSkillsAdapter adapter = (ManageSkillsAdapter) AppRun.visibleList(manage.getWindow().getDecorView()).getAdapter();
        adapter.onItemMove(2, 1);
        adapter.onItemDrop(2, 1);
        manage.onBackPressed();
        AppRun.settle();
        assertEquals(List.of("Rust", "Kotlin"), skills(me));
    }

    @Test
    public void wizardAndCompletenessFollowWhatWasFilledIn() {
        State.Account me = account(AppRun.signUp("Wiz"));
        Activity home = AppRun.launch();
        Activity wizard = open(home, ProfileWizardFragment.class, new Bundle());
        AppRun.layout(wizard);
        TabFragment host = (TabFragment) AppRun.shown(wizard);
        // A new account's wizard has three pages.
        assertEquals(3, host.getTabLayout().getTabCount());

        View bio = page(host, ProfileWizardBioFragment.class);
        ((EditText) bio.findViewById(R.id.bio_edit_text)).setText("I write tests.");
        // Lets two seconds pass before the continue tap, the same wait the save helper uses.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        bio.findViewById(R.id.continue_button).performClick();
        AppRun.settle();
        assertEquals(1, host.getTabLayout().getSelectedTabPosition());
        // Skips the page at tab 1 without filling it in, which leads on to the skills page. The
        // two layouts let that page build its rows.
        wizard.findViewById(R.id.skip_button).performClick();
        AppRun.layout(wizard);
        AppRun.layout(wizard);
        View skills = page(host, ProfileWizardSkillsFragment.class);
        ((View) AppRun.find(wizard.getWindow().getDecorView(), "Java").getParent()).findViewById(R.id.skill_container).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        skills.findViewById(R.id.continue_button).performClick();
        AppRun.settle();
        assertEquals(List.of("Java"), skills(me));

        // Bio and skills are done: only the background is left to fill in.
        wizard = open(home, ProfileWizardFragment.class, new Bundle());
        host = (TabFragment) AppRun.shown(wizard);
        assertEquals(1, host.getTabLayout().getTabCount());
        assertTrue(host.getFragmentAt(0) instanceof ProfileWizardBackgroundFragment);
    }

    @Test
    public void connectsListsAndDisconnectsGithub() {
        State.Account me = account(AppRun.signUp("Gus"));
        Activity home = AppRun.launch();
        Activity accounts = open(home, ConnectedAccountsFragment.class, new Bundle());
        AppRun.layout(accounts);
        // The connect button opens a screen with a WebView on the service's sign-in page.
        AppRun.row(accounts, "GitHub").findViewById(R.id.service_connect_button).performClick();
        Activity connect = AppRun.follow(accounts);
        AppRun.settle();

        // The sign-in page of the stand-in: the user names the account and grants access.
        WebView page = connect.findViewById(R.id.connect_account_web_view);
        String login = "gus" + System.nanoTime();
        String redirect = authorize(shadowOf(page).getLastLoadedUrl(), login);
        // When the WebViewClient takes over the redirect and returns true, the app handles it
        // itself, and the connect screen has to be finishing after that.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        AppRun.settle();
        assertTrue(connect.isFinishing());

        AppRun.layout(accounts);
        String shown = AppRun.texts(accounts);
        assertTrue(shown, shown.contains(login));
        // Disconnecting removes the login from the list and the connected account from the server.
        AppRun.row(accounts, login).findViewById(R.id.account_disconnect_button).performClick();
        AppRun.settle();
        AppRun.layout(accounts);
        shown = AppRun.texts(accounts);
        assertTrue(shown, !shown.contains(login));
        assertTrue(me.getConnectedAccounts().isEmpty());
    }

    @Test
    public void showsMyCodesInTheProfileCodesTab() {
        String email = AppRun.signUp("Cody");
        String code = "Hello loop " + System.nanoTime();
        AppRun.call(session(email), "Playground/SaveCode", "{\"language\":\"py\",\"name\":\"" + code + "\",\"code\":\"print(1)\"}");
        Activity home = AppRun.launch();
        Bundle args = new Bundle();
        // The "page" argument 1 opens the profile on its codes tab, which is the pager's fragment
        // at index 1.
        args.putInt("page", 1);
        Activity profile = open(home, ProfileFragment.class, args);
        AppRun.layout(profile);
        View codes = ((TabFragment) AppRun.shown(profile)).getFragmentAt(1).getView();
        String shown = AppRun.textsOf(list(codes));
        assertTrue(shown, shown.contains(code));
        // The page must not show its error text.
        assertTrue(!AppRun.texts(profile).contains("Something went wrong"));
    }

    @Test
    public void listsMyCommentsInTheProfileCommentsTabAndOpensThemInTheirLessonAndPost() {
        String session = session(AppRun.signUp("Cora"));
        String post = "Sorting notes " + System.nanoTime();
        // Reads the new post's id from the response, comments on it, then saves a code and
        // comments on that too.
        int postId = AppRun.call(session, "Profile/CreatePost", "{\"message\":\"" + post + "\"}")
                .getAsJsonObject("post").getAsJsonObject("userPost").get("id").getAsInt();
        AppRun.call(session, "Discussion/CreatePostComment", "{\"postid\":" + postId + ",\"message\":\"Merge sort keeps order\"}");
        int codeId = AppRun.call(session, "Playground/SaveCode", "{\"language\":\"py\",\"name\":\"Sort\",\"code\":\"print(1)\"}")
                .getAsJsonObject("code").get("id").getAsInt();
        AppRun.call(session, "Discussion/CreateCodeComment", "{\"codeId\":" + codeId + ",\"message\":\"Try sorted()\"}");
        // Written on another device, on a course this one has not loaded yet.
        AppRun.call(session, "Discussion/CreateLessonComment", "{\"quizId\":20001,\"type\":1,\"message\":\"Tags nest\"}");
        Activity home = AppRun.launch();
        Activity profile = open(home, ProfileFragment.class, new Bundle());

        View comments = tab(profile, "Comments");
        String all = AppRun.textsOf(list(comments));
        assertTrue(all, all.contains("Merge sort keeps order") && all.contains("Try sorted()"));
        // Tapping the lesson comment opens its lesson page, which has to show the lesson text and
        // the comment.
        AppRun.tap(profile, "Tags nest");
        Activity lesson = AppRun.follow(profile);
        // The page opens its comments at the comment a moment after it shows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppRun.layout(lesson);
        String page = AppRun.texts(lesson);
        assertTrue(page, AppRun.shown(lesson) instanceof LessonTabFragment && page.contains("HTML marks up content with tags:") && page.contains("Tags nest"));
        ((Spinner) comments.findViewById(R.id.filter_spinner)).setSelection(3);
        AppRun.settle();
        RecyclerView posts = list(comments);
        String shown = AppRun.textsOf(posts);
        assertTrue(shown, shown.contains("Merge sort keeps order") && !shown.contains("Try sorted()"));
        // Tapping the post comment opens the post thread with the post and the comment.
        AppRun.tap(profile, "Merge sort keeps order");
        Activity opened = AppRun.follow(profile);
        AppRun.layout(opened);
        assertTrue(String.valueOf(AppRun.shown(opened)), AppRun.shown(opened) instanceof UserPostFragment);
        String thread = AppRun.texts(opened);
        assertTrue(thread, thread.contains(post) && thread.contains("Merge sort keeps order"));
    }

    @Test
    public void listsOnlyMyQuestionsInTheProfileQuestionsTab() {
        String email = AppRun.signUp("Quincy");
        String title = "How do I time a function " + System.nanoTime() + "?";
        AppRun.call(session(email), "Discussion/CreatePost", "{\"title\":\"" + title + "\",\"message\":\"With timeit?\",\"tags\":[\"timing\"]}");
        Activity home = AppRun.launch();
        Activity profile = open(home, ProfileFragment.class, new Bundle());

        String shown = AppRun.textsOf(list(tab(profile, "Questions")));
        // Only this account's question may show, with its title present and the other question
        // text the assert names absent.
        assertTrue(shown, shown.contains(title) && !shown.contains("list and a tuple"));
    }

    /** Taps the profile's tab with the title and returns its page. */
    private static View tab(Activity profile, String title) {
        TabFragment host = (TabFragment) AppRun.shown(profile);
        for (int i = 0; i < host.getTabLayout().getTabCount(); i++) {
            // contentEquals compares the String with the tab's CharSequence text, whatever type
            // that text has.
            if (title.contentEquals(host.getTabLayout().getTabAt(i).getText())) {
                host.getTabLayout().getTabAt(i).view.performClick();
                AppRun.settle();
                AppRun.layout(profile);
                return host.getFragmentAt(i).getView();
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /** The page's list as the pager lays out the page. */
    private static RecyclerView list(View page) {
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // Measures and lays out the list at exactly 1080 by 1500 pixels, so it creates row views
        // even if the pager has not laid the page out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1500);
        return list;
    }

    private static State.Account account(String email) {
        return StubServer.start().getState().findByEmail(email);
    }

    private static String session(String email) {
        // Logs in with the hashed password and returns the sessionId that AppRun.call sends with
        // later requests.
        return AppRun.call(null, "Authenticate", "{\"email\":\"" + email + "\",\"password\":\""
                + XAuth.hashPassword("secret123") + "\"}").get("sessionId").getAsString();
    }

    /** Opens the search the field starts, taps the row and hands the result back as Android does. */
    private static void pick(Activity form, int field, String text) {
        form.findViewById(field).performClick();
        Activity search = AppRun.follow(form);
        AppRun.layout(search);
        AppRun.row(search, text).performClick();
        AppRun.settle();
        // Robolectric does not return a finished activity's result on its own, so the search
        // screen's code and intent are passed to the form by hand.
        shadowOf(form).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppRun.settle();
    }

    private static void pickDate(Activity form, int field) {
        // Opens the field's date dialog and accepts the date it offers with the positive button.
        form.findViewById(field).performClick();
        AppRun.settle();
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static void save(Activity form) {
        // The save button takes one click a second, counted from the device's boot.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        form.findViewById(R.id.save_button).performClick();
        AppRun.settle();
    }

    private static void tapInDialog(String text) {
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Measures the dialog 1000 pixels wide and at most 2000 high, then lays it out at its
        // measured height, so the ListView has child rows to search.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 1000, decor.getMeasuredHeight());
        ListView list = AppRun.findList(decor);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.textsOf(list.getChildAt(i)).contains(text)) {
                // A child index counts from the first visible row, so the adapter position is that
                // row's position plus i.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("No " + text + " in " + AppRun.textsOf(decor));
    }

    /** A tap as the finger gives it: down and up at once. */
    private static void tap(View row) {
        View target = row.findViewById(R.id.manage_skill_container);
        // Both events share one timestamp and fall at (1, 1) inside the target, so the view sees
        // an instant press and release.
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        AppRun.settle();
    }

    private static View page(TabFragment host, Class<?> type) {
        // Returns the view of the first child fragment of that type, so the page must already have
        // been created.
        for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No page " + type.getSimpleName());
    }

    private static List<String> skills(State.Account account) {
        List<String> names = new ArrayList<>();
        // Keeps the server's order, so asserts on these lists also check the order of the skills.
        for (JsonObject skill : account.getSkills()) {
            names.add(skill.get("name").getAsString());
        }
        return names;
    }

    private static List<String> visibleProjects(State.Account account) {
        List<String> names = new ArrayList<>();
        for (JsonObject project : account.getProjects()) {
            // Skips projects whose isHidden flag is set and keeps the server's order.
            if (!project.get("isHidden").getAsBoolean()) {
                names.add(project.get("name").getAsString());
            }
        }
        return names;
    }

    /** Fills in the stand-in sign-in page as a browser would and returns where it sends the app. */
    private static String authorize(String url, String login) {
        String form = browse(url);
        // Reads the form's action and its ticket field from the sign-in page. It sends them back
        // with the login as query parameters and returns the first link of the answer, which is
        // where the app is sent next. The login is not URL-encoded, so it has to be plain letters
        // and digits.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
        Matcher ticket = Pattern.compile("name=\"ticket\" value=\"([^\"]+)\"").matcher(form);
        assertTrue(form, action.find() && ticket.find());
        Matcher next = Pattern.compile("href=\"([^\"]+)\"").matcher(browse(action.group(1) + "?ticket=" + ticket.group(1) + "&login=" + login));
        assertTrue(next.find());
        return next.group(1);
    }

    private static String browse(String url) {
        // Reads the whole response body as UTF-8. An IOException fails the test as an
        // AssertionError.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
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
