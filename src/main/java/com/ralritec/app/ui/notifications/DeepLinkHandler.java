/*
 * Turns an incoming Intent into navigation on the host BaseActivity. handleIntent first drops
 * intents relaunched from history, then tries ACTION_VIEW data URIs and ACTION_SEND shares. File
 * or content URIs open as code, "app" paths map on their third segment, other links go to
 * DeepLinkRouter, and shared text or images prefill a new post. If neither claims the intent, a
 * listed "action" extra is dispatched by handleAction using the "actionId" and "entityId" extras.
 * Every screen change goes through openScreen or openFragment, which defer it through the host's
 * runWhenUnlocked. Delivery tracking and open/click marking run afterwards for any intent that
 * reaches that point.
 */
package com.ralritec.app.ui.notifications;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.navigation.TabbedDestination;
import com.ralritec.app.ui.deeplink.DeepLinkRouter;
import com.ralritec.app.ui.discussion.DiscussionFragment;
import com.ralritec.app.ui.discussion.DiscussionPostFragment;
import com.ralritec.app.ui.discussion.DiscussionThreadFragment;
import com.ralritec.app.ui.factory.lesson.SubmittedLessonsFragment;
import com.ralritec.app.ui.goals.GoalsFragment;
import com.ralritec.app.ui.learn.LessonFragment;
import com.ralritec.app.ui.learn.LessonTabFragment;
import com.ralritec.app.ui.messenger.MessagingFragment;
import com.ralritec.app.ui.play.PlayFragment;
import com.ralritec.app.ui.playground.CodeSession;
import com.ralritec.app.ui.post.CreatePostFragment;
import com.ralritec.app.ui.post.UserPostFragment;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.ui.profile.badges.StandaloneBadgesFragment;

import app.bundle.BundleBuilder;
import app.courses.LessonQuizSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Routes incoming intents, links and notification actions to app screens.
 */
public class DeepLinkHandler {

    /**
     * Lookup list used by isKnownAction: an "action" extra that is not listed here is never passed
     * to handleAction, so a new case in its switch also needs its string added here. Matching uses
     * equals, so entries with spaces such as "send message" must match exactly, including case.
     */
    private static final String[] ACTIONS = {
            "LoadContest",
            "LoadDiscussion",
            "LoadLessonComments",
            "LoadCodeComments",
            "LoadUserLesson",
            "LoadUserLessonComments",
            "LoadProfile",
            "LoadCode",
            "LoadCourse",
            "ShowAchievement",
            "OpenNotifications",
            "CheckAchievements",
            "OpenLeaderboard",
            "LoadLessonSubmissions",
            "LoadPost",
            "OpenGoals",
            "GetPro",
            "send message",
            "invite participant",
            "OpenURL",
            "NewChallenge",
            "NewPost",
            "NewQuestion",
            "NewCode",
            "OpenConversation"
    };

    /**
     * The activity that every navigation, permission request, content resolver and resource lookup
     * goes through. It is set once by the constructor.
     */
    private BaseActivity host;
    private App getApp() {
        return host.getApp();
    }

    public DeepLinkHandler(BaseActivity host) {
        this.host = host;
    }

    /**
     * Queries the provider for the URI's metadata and reads DISPLAY_NAME from the first row. It
     * returns null when the result has no such column, which openSharedFile turns into an empty
     * name.
     */
    public static String getDisplayName(ContentResolver cr, Uri uri) {
        Cursor returnCursor =
                cr.query(uri, null, null, null, null);

        returnCursor.moveToFirst();
        // getColumnIndex gives -1 for a missing column, which the check below maps to a null
        // result.
        int index = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (index >= 0) {
            return returnCursor.getString(index);
        } else {
            return null;
        }
    }

    /**
     * Reads the whole stream line by line and appends a newline after each line, so "a\nb" with or
     * without a trailing newline becomes "a\nb\n". When no stream is opened (another scheme, a
     * missing file, or a file inside the app data directory), building the reader throws. The
     * exception is caught, and the method returns null.
     */
    private String readUriText(Uri uri) {
        InputStream inputStream = null;
        try {
            String text = "";
            File file = new File(uri.getPath());
            if (uri.getScheme().equals("file")) {
                // Only existing files outside the app's own data directory get a stream, so a file
                // link cannot read the app's private storage.
                if (file.exists() && !isInAppDataDir(file)) {
                    inputStream = new FileInputStream(file);
                }
            } else if (uri.getScheme().equals("content")) {
                inputStream = host.getContentResolver().openInputStream(uri);
            }

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                text += receiveString + "\n";
            }
            inputStream.close();
            return text;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Canonical paths resolve symlinks and ".." segments before the comparison, so
     * dataDir/../pkg/x is still seen as inside. Appending the separator keeps a sibling directory
     * whose name only starts with the data directory's name from matching the prefix.
     */
    private boolean isInAppDataDir(File file) throws IOException {
        String dataDir = new File(host.getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Claims only absolute URIs that have a non-empty path and the file or content scheme.
     * Returning false lets handleViewIntent go on to path-based routing. For file URIs the read
     * happens in the permission callback, so it runs later and only if permission is granted, but
     * this method returns true either way.
     */
    private boolean handleFileOrContentUri(Uri uri) {
        if (!uri.isRelative() && !uri.getPath().isEmpty()) {
            if (uri.getScheme().equals("file")) {
                host.requestReadStoragePermission((granted, perm) -> {
                    if (granted) {
                        openSharedFile(uri);
                    }
                });
            } else if (uri.getScheme().equals("content")) {
                openSharedFile(uri);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean handleSharedIntent(Intent intent) {
        String type = intent.getType();
        if (type == null) {
            return false;
        } else if (type.equals("text/plain")) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                BundleBuilder b = new BundleBuilder();
                b.putString("prefill_text", text);
                openFragment(CreatePostFragment.class, b.build());
                return true;
            }
        } else if (type.startsWith("image/")) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                Bundle b = new Bundle();
                b.putParcelable("prefill_image", imageUri);
                openFragment(CreatePostFragment.class, b);
                return true;
            }
        }
        return false;
    }

    /**
     * Derives an editor language from the file name's extension and opens the text in a code
     * session. File URIs take the name from the path's last segment, and other URIs take the
     * provider display name, with null becoming an empty string.
     */
    private void openSharedFile(Uri uri) {
        String fileName;
        if (uri.getScheme().equals("file")) {
            fileName = uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1);
        } else {
            fileName = getDisplayName(host.getContentResolver(), uri);
            if (fileName == null) {
                fileName = "";
            }
        }
        String contents = readUriText(uri);
        // Takes the text after the last dot. With no dot, lastIndexOf is -1, so the whole name is
        // used: "Makefile" stays "Makefile" and an empty name stays empty. An extension not found
        // in any resource list is passed on unchanged as the language.
        String mode = fileName.substring(fileName.lastIndexOf(".") + 1);

        Resources res = host.getResources();
        String[] phpExtensions = res.getStringArray(R.array.file_extensions_for_php);
        String[] htmlExtensions = res.getStringArray(R.array.file_extensions_for_html);
        String[] pyExtensions = res.getStringArray(R.array.file_extensions_for_python);
        String[] cppExtensions = res.getStringArray(R.array.file_extensions_for_cpp);
        String[] jsExtensions = res.getStringArray(R.array.file_extensions_for_js);
        // The lists are checked in the order PHP, HTML, Python, C++, JavaScript, so an extension
        // present in two lists maps to the first match. Matching is case-sensitive.
        if (Arrays.asList(phpExtensions).contains(mode)) {
            mode = res.getString(R.string.file_extension_php);
        } else if (Arrays.asList(htmlExtensions).contains(mode)) {
            mode = res.getString(R.string.file_extension_html);
        } else if (Arrays.asList(pyExtensions).contains(mode)) {
            mode = res.getString(R.string.file_extension_py);
        } else if (Arrays.asList(cppExtensions).contains(mode)) {
            mode = res.getString(R.string.file_extension_cpp);
        } else if (Arrays.asList(jsExtensions).contains(mode)) {
            mode = res.getString(R.string.file_extension_js);
        }

        // When the text could not be read, nothing is opened and no error is shown.
        if (contents != null) {
            openScreen(CodeSession.forCodeTextWithLanguage(contents, mode));
        }
    }

    /**
     * Wraps navigation in runWhenUnlocked. Every route in this class uses either this or
     * openFragment, so none navigates directly.
     */
    private void openScreen(final Destination destination) {
        host.runWhenUnlocked(() -> host.navigateTo(destination));
    }

    /**
     * Same deferral as openScreen, for a fragment class and its argument bundle, which may be
     * null.
     */
    private void openFragment(final Class<? extends AppFragment> fragmentClass, final Bundle params) {
        host.runWhenUnlocked(() -> host.openFragment(fragmentClass, params));
    }

    /**
     * Returns the integer at index, or 0 when the list is too short or the segment is not a
     * number, so callers treat 0 as absent. For example, segments [app, en, post, 42] at index 3
     * give 42, while [app, en, post] give 0.
     */
    private int parseIntSegment(List<String> parts, int index) {
        if (parts.size() > index) {
            try {
                return Integer.parseInt(parts.get(index));
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    protected boolean isKnownAction(String action) {
        return Arrays.asList(ACTIONS).contains(action);
    }

    /**
     * Routes an ACTION_VIEW data URI, trying file and content URIs first. Paths with at least
     * three segments whose first segment is "app" are switched on the third segment, lowercased
     * with the root locale, and use the fourth segment as an id or query. Every other URI goes to
     * DeepLinkRouter.
     */
    protected boolean handleViewIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        if (handleFileOrContentUri(uri)) {
            return true;
        }

        List<String> segments = uri.getPathSegments();
        if (segments.size() > 2 && segments.get(0).equals("app")) {
            switch (segments.get(2).toLowerCase(Locale.ROOT)) {
                case "play":
                    host.runWhenUnlocked(() -> host.selectTab(1));
                    return true;
                case "discuss":
                    // A positive numeric fourth segment opens that thread. Any other fourth
                    // segment becomes a search query, so .../discuss/kotlin searches "kotlin".
                    // With no fourth segment the case still returns true but opens nothing.
                    int commentId = parseIntSegment(segments, 3);
                    if (commentId > 0) {
                        openScreen(DiscussionThreadFragment.newPostScreen(commentId));
                    } else if (segments.size() > 3) {
                        openScreen(DiscussionFragment.newInstanceWithQuery(segments.get(3)));
                    }
                    return true;
                case "post":
                    // A missing or non-positive post id opens nothing but still counts as handled.
                    int postId = parseIntSegment(segments, 3);
                    if (postId > 0) {
                        openScreen(UserPostFragment.newPostFragment(postId));
                    }
                    return true;
                case "profile":
                    ProfileDestination pb = ProfileDestination.create();
                    // A missing or non-numeric id passes 0 to withId.
                    pb.withId(parseIntSegment(segments, 3));
                    openScreen(pb);
                    return true;
                case "playground":
                    if (segments.size() > 3) {
                        String code = segments.get(3).trim();
                        // A trimmed value of 12 or more characters is taken as a public code id.
                        // Shorter values fall through to a numeric sample id, which is 0 when the
                        // value is not numeric.
                        if (code.length() >= 12) {
                            openScreen(CodeSession.forPublicId(code));
                            return true;
                        }
                    }
                    openScreen(CodeSession.forSample(parseIntSegment(segments, 3)));
                    return true;
            }
            if (uri.isAbsolute()) {
                if (uri.toString().toLowerCase(Locale.ROOT).contains("//code.example")) {
                    String s = segments.get(0).trim();
                    if (s.length() >= 12) {
                        openScreen(CodeSession.forPublicId(s));
                        return true;
                    }
                    int i = parseIntSegment(segments, 0);
                    if (i > 0) {
                        openScreen(CodeSession.forSample(i));
                        return true;
                    }
                }
            }
            // Returning false lets handleIntent still try the action extra.
            return false;
        } else {
            // The router call, with the intent's extras, is passed to runOrPromptSignup, and the
            // link counts as handled at once.
            host.runOrPromptSignup("Link", () ->
                    (new DeepLinkRouter(host)).open(uri, intent.getExtras()));
            return true;
        }
    }

    /**
     * Entry point for the host's incoming intents. It returns true when a view or share route
     * claimed the intent, or when handleAction did.
     */
    public boolean handleIntent(Intent intent) {
        // Relaunching from recents redelivers the old intent, which would replay its link or
        // action, so delivery tracking and marking are skipped as well.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            // don't do anything if the Intent has actually arrived here before.
            return false;
        }

        boolean handled = false;

        // A handled VIEW or SEND returns at once, which skips the action extra and the tracking
        // below.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_VIEW) && handleViewIntent(intent)) {
                return true;
            }
            if (intent.getAction().equals(Intent.ACTION_SEND) && handleSharedIntent(intent)) {
                return true;
            }
        }

        String action = intent.getStringExtra("action");
        // An unknown action leaves handled false, but tracking and marking still run.
        if (action != null && isKnownAction(action)) {
            handled = handleAction(action, intent);
        }

        // Track the delivery time of the notification if it has 
        // the tracking Id in the data.
        String trackingId = intent.getStringExtra("trackingId");
        String sendDate = intent.getStringExtra("sendDate");
        if (trackingId != null && sendDate != null) {
            getApp().getNotifications().trackDelivery(trackingId, sendDate);
        }

        // Mark the referenced notification as opened and clicked
        try {
            // A missing or non-numeric referenceId makes parseInt throw, and the empty catch
            // absorbs it. Ids of 0 or less are ignored.
            int referenceId = Integer.parseInt(intent.getStringExtra("referenceId"));
            if (referenceId > 0) {
                getApp().getNotifications().markOpened(referenceId);
                getApp().getNotifications().markClicked(referenceId);
            }
        } catch (Exception e) {

        }
        return handled;
    }

    /**
     * Dispatches a listed notification action. actionId is parsed into id, which stays 0 when it
     * is absent or not numeric. Some cases return false on 0, and others pass 0 on. A numeric
     * entityId names a comment or post to scroll to; a non-numeric one falls back to the plain
     * screen.
     */
    protected boolean handleAction(String action, Intent intent) {
        String actionId = intent.getStringExtra("actionId");
        String entityId = intent.getStringExtra("entityId");
        int id = 0;
        try {
            id = Integer.parseInt(actionId);
        } catch (NumberFormatException e) {
        }
        switch (action) {

            case "LoadPost":
                if (id == 0) {
                    return false;
                }
                if (entityId != null) {
                    try {
                        openScreen(UserPostFragment.newCommentFragment(id, Integer.parseInt(entityId)));
                        return true;
                    } catch (NumberFormatException e) {
                    }
                }
                openScreen(UserPostFragment.newPostFragment(id));
                return true;

            case "LoadContest":
                if (id == 0) {
                    return false;
                }
                openScreen(PlayFragment.contestRoute(id));
                return true;

            case "LoadDiscussion":
                if (id == 0) {
                    return false;
                }
                if (entityId != null) {
                    try {
                        openScreen(DiscussionThreadFragment.newFindPostScreen(id, Integer.parseInt(entityId), true));
                        return true;
                    } catch (NumberFormatException e) {
                    }
                }
                openScreen(DiscussionThreadFragment.newPostScreen(id));
                return true;

            case "LoadLessonComments":
                if (actionId == null) {
                    return false;
                }
                // actionId has the form course-lesson-type. For example, "12-345-2" gives
                // firstDash 2 and secondDash 6, so courseId is 12, lessonId 345 and type 2. The
                // checks require a non-empty course part, a second dash and at least one character
                // after it, so "12-345" and "12-345-" return false.
                int firstDash = actionId.indexOf('-');
                int secondDash = actionId.indexOf('-', firstDash + 1);
                if (firstDash > 0 && secondDash > firstDash && secondDash < actionId.length() - 1) {
                    int courseId;
                    int lessonId;
                    int type;
                    try {
                        courseId = Integer.parseInt(actionId.substring(0, firstDash));
                        lessonId = Integer.parseInt(actionId.substring(firstDash + 1, secondDash));
                        type = Integer.parseInt(actionId.substring(secondDash + 1));
                    } catch (NumberFormatException nfe) {
                        return false;
                    }
                    // A missing or non-numeric entityId makes parseInt throw
                    // NumberFormatException, leaving 0 as the comment passed to setComment.
                    int scrollToCommentId = 0;
                    try {
                        scrollToCommentId = Integer.parseInt(entityId);
                    } catch (NumberFormatException nfe) {
                    }

                    LessonQuizSession.QuizSessionBuilder bu = LessonQuizSession.newBuilder();
                    bu.setCourseId(courseId);
                    bu.setLessonId(lessonId);
                    bu.setComment(scrollToCommentId, type);
                    openFragment(LessonTabFragment.class, bu.build());
                    return true;
                }
                return false;


            // The lesson fragment is opened even when id is 0.
            case "LoadUserLesson":
                BundleBuilder b = new BundleBuilder();
                b.putInt("lesson_id", id);
                openFragment(LessonFragment.class, b.build());
                return true;

            case "LoadUserLessonComments":
                if (entityId != null) {
                    try {
                        int scrollToCommentId = Integer.parseInt(entityId);
                        BundleBuilder b2 = new BundleBuilder();
                        b2.putInt("lesson_id", id);
                        b2.putInt("show_comment_id", scrollToCommentId);
                        openFragment(LessonFragment.class, b2.build());
                        return true;
                    } catch (NumberFormatException nfe) {
                    }
                }
                BundleBuilder b3 = new BundleBuilder();
                b3.putInt("lesson_id", id);
                openFragment(LessonFragment.class, b3.build());
                return true;

            case "LoadCode":
                openScreen(CodeSession.forPublicId(actionId));
                return true;

            case "LoadCodeComments":
                // A numeric entityId opens the code's comments at that comment. Otherwise
                // forCodeComments is used without a comment id.
                if (entityId != null) {
                    try {
                        openScreen(CodeSession.forCodeCommentsAt(actionId, Integer.parseInt(entityId)));
                        return true;
                    } catch (NumberFormatException nfe) {
                    }
                }
                openScreen(CodeSession.forCodeComments(actionId));
                return true;

            case "LoadProfile":
                ProfileDestination pb = ProfileDestination.create();
                pb.withId(id);
                openScreen(pb);
                return true;

            case "ShowAchievement":
                BundleBuilder b4 = new BundleBuilder();
                // Opens the current user's badges with the notification's badge id preselected.
                b4.putInt("id", App.getInstance().getUserManager().getUserId());
                b4.putInt("argSelectedBadgeId", id);
                openFragment(StandaloneBadgesFragment.class, b4.build());
                return true;

            case "OpenNotifications":
                openFragment(NotificationsFragment.class, null);
                return true;

            case "CheckAchievements":
                // Counts as handled without any navigation.
                return true;

            case "LoadCourse":
                getApp().getEventsLogger().logEvent("external_load_course");
                // Only a HomeActivity host switches to its start tab, but the course id is saved
                // to preferences for any host.
                if (host instanceof HomeActivity) {
                    ((HomeActivity) host).openStartTab(0);
                }
                getApp().getPreferences().setInt("selected_course_id", id);
                return true;

            case "OpenLeaderboard":
                TabbedDestination tdest = TabbedDestination.leaderboardTabs(
                        getApp().getUserManager().getProfile());
                // actionId is searched for substrings, and the first match wins. Scope is checked
                // as social, local, global, and period as day, week, month, total, so "local_week"
                // selects tab 1 and range 7. Without an actionId, the tabs keep their defaults.
                // With no period match, an empty bundle is still applied.
                if (actionId != null) {
                    if (actionId.contains("social")) {
                        tdest.setDefaultTab(0);
                    } else if (actionId.contains("local")) {
                        tdest.setDefaultTab(1);
                    } else if (actionId.contains("global")) {
                        tdest.setDefaultTab(2);
                    }
                    Bundle args = new Bundle();
                    if (actionId.contains("day")) {
                        args.putInt("range", 1);
                    } else if (actionId.contains("week")) {
                        args.putInt("range", 7);
                    } else if (actionId.contains("month")) {
                        args.putInt("range", 30);
                    } else if (actionId.contains("total")) {
                        args.putInt("range", 0);
                    }
                    tdest.applyArgsToTabs(args);
                }
                openScreen(tdest);
                return true;

            case "LoadLessonSubmissions":
                BundleBuilder b5 = new BundleBuilder();
                b5.putInt("lesson_id", id);
                openFragment(SubmittedLessonsFragment.class, b5.build());
                return true;

            case "send message":
            case "invite participant":
                // Both actions open the conversation named by actionId, then mark notifications
                // read.
                Bundle args = new Bundle();
                args.putString("arg_conversation_id", actionId);
                openFragment(MessagingFragment.class, args);
                getApp().getNotifications().markRead();
                return true;

            case "OpenGoals":
                openScreen(GoalsFragment.PERK_INFO.resolveFragment());
                return true;

            case "GetPro":
                // All of the intent's extras are forwarded as the fragment's arguments.
                openFragment(ChooseSubscriptionFragment.class, intent.getExtras());
                return true;

            case "Messenger":
                TabbedDestination messengerScreen = TabbedDestination.notificationTabs(
                        getApp().getUserManager().getProfile().getId());
                messengerScreen.setDefaultTab(1);
                openScreen(messengerScreen);
                return true;

            case "NewPost":
                openFragment(CreatePostFragment.class, null);
                return true;

            case "NewQuestion":
                openFragment(DiscussionPostFragment.class, null);
                return true;

            case "NewCode":
                openScreen(CodeSession.forLanguageStartStory(actionId, false));
                return true;

            case "OpenURL":
                // actionId is opened as the link itself, skipping the signup prompt that view
                // links go through, but still waiting for the host to unlock.
                host.runWhenUnlocked(() -> new DeepLinkRouter(host).open(actionId, intent.getExtras()));
                return true;

            default:
                return false;
        }
    }

}
