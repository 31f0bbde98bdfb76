/*
 * Turns a URI into in-app navigation or hands it to an external app. open treats relative links
 * and hosts containing learnapp.example as local. For those it first tries an exact
 * path-to-fragment table, then picks a handler class by dotted host or first path segment, creates
 * it reflectively and passes it the segments. Both tables are static, filled once when the class
 * loads and shared by every router; each router holds only the activity it navigates with.
 * Anything not routed goes out as an ACTION_VIEW intent.
 */
package com.ralritec.app.ui.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralritec.app.ui.accounts.ConnectedAccountsFragment;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.campaigns.goal.ChooseAnnualGoalFragment;
import com.ralritec.app.ui.factory.lesson.LessonFactoryFragment;
import com.ralritec.app.ui.follow.SearchFollowFragment;
import com.ralritec.app.ui.learn.CourseListFragment;
import com.ralritec.app.ui.profile.background.certificate.AddCertificateFragment;
import com.ralritec.app.ui.profile.background.education.AddEducationFragment;
import com.ralritec.app.ui.profile.background.work.AddWorkExperienceFragment;
import com.ralritec.app.ui.settings.SettingsFragment;
import com.ralritec.app.ui.social.InviteFriendsFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DeepLinkRouter {

    /**
     * Keys are full lower-case paths without a trailing slash and are matched exactly.
     */
    private static HashMap<String, Class<? extends AppFragment>> fragmentRoutes = new HashMap<>();
    /**
     * Keys are a lower-case first path segment or a whole host containing a dot. Several keys
     * share one handler, which then tells them apart by segment 0. Each class needs a no-argument
     * constructor for newInstance.
     */
    private static HashMap<String, Class<? extends DeepLinkHandler>> handlerRoutes = new HashMap<>();

    private BaseActivity navigator;

    static {
        fragmentRoutes.put("/profile/about/experience/create", AddWorkExperienceFragment.class);
        fragmentRoutes.put("/profile/about/certificates/create", AddCertificateFragment.class);
        fragmentRoutes.put("/profile/about/education/create", AddEducationFragment.class);
        fragmentRoutes.put("/invite", InviteFriendsFragment.class);
        fragmentRoutes.put("/lesson-factory", LessonFactoryFragment.class);
        fragmentRoutes.put("/settings", SettingsFragment.class);
        fragmentRoutes.put("/settings/connected-accounts", ConnectedAccountsFragment.class);
        fragmentRoutes.put("/discover", SearchFollowFragment.class);
        fragmentRoutes.put("/stayhome", ChooseAnnualGoalFragment.class);
        fragmentRoutes.put("/manage-courses", CourseListFragment.class);

        handlerRoutes.put("profile", ProfileHandler.class);
        handlerRoutes.put("discuss", DiscussionHandler.class);
        handlerRoutes.put("learn", LearnRouteHandler.class);
        handlerRoutes.put("courses", LearnRouteHandler.class);
        handlerRoutes.put("course", LearnRouteHandler.class);
        handlerRoutes.put("play", PlayChallengeHandler.class);
        handlerRoutes.put("playground", PlaygroundHandler.class);
        handlerRoutes.put("codes", PlaygroundHandler.class);
        handlerRoutes.put("leaderboard", LeaderboardHandler.class);
        handlerRoutes.put("post", PostHandler.class);
        handlerRoutes.put("messenger", MessengerHandler.class);
        handlerRoutes.put("notifications", MessengerHandler.class);
        handlerRoutes.put("nearby", GoalVisitsHandler.class);
        handlerRoutes.put("visits", GoalVisitsHandler.class);
        handlerRoutes.put("goal", GoalVisitsHandler.class);
        handlerRoutes.put("github", SocialLinkUrlHandler.class);
        handlerRoutes.put("stackoverflow", SocialLinkUrlHandler.class);
        handlerRoutes.put("linkedin", SocialLinkUrlHandler.class);
        handlerRoutes.put("fcc", SocialLinkUrlHandler.class);
        handlerRoutes.put("jobs", JobsHandler.class);
        handlerRoutes.put("code.learnapp.example", PlaygroundCodeHandler.class);
        handlerRoutes.put("coach", CoachHandler.class);
        handlerRoutes.put("get-pro", PremiumLinkHandler.class);
    }

    public DeepLinkRouter(BaseActivity activity) {
        navigator = activity;
    }

    private boolean openFragmentPath(String path, Bundle args) {
        // Only one trailing slash is removed, so /settings/ becomes /settings and matches, while
        // /settings// becomes /settings/ and does not.
        String trimmedPath = path.replaceAll("/$", "").toLowerCase();
        if (fragmentRoutes.containsKey(trimmedPath)) {
            navigator.openFragmentWithArgs(fragmentRoutes.get(trimmedPath), args);
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as a handler has run, without consulting the handler's own result. A
     * handler that returns false still keeps open from launching an external viewer.
     */
    private boolean routeByHost(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();

        // A registered host containing a dot wins over the first path segment.
        String id = null;
        if (uri.isAbsolute()) {
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            if (host.contains(".") && handlerRoutes.containsKey(host))
                id = host;
        }
        if (id == null && pathSegments.size() > 0)
            id = pathSegments.get(0).toLowerCase(Locale.ROOT);

        if (id != null && handlerRoutes.containsKey(id)) {
            try {
                // For get-pro with a query, the handler gets the first query parameter's name and
                // value instead of the path, so ?a=b gives [a, b].
                if (id.equals("get-pro") && uri.getQueryParameterNames().size() > 0) {
                    String name = uri.getQueryParameterNames().iterator().next();
                    handlerRoutes.get(id).newInstance().handle(Arrays.asList(name, uri.getQueryParameter(name)), navigator);
                } else {
                    // On a host match the path is passed unchanged, so the handler's segment 0 is
                    // the first path part, not the host.
                    handlerRoutes.get(id).newInstance().handle(pathSegments, navigator);
                }
                return true;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns the integer at idPos, or 0 when the list is too short or the segment is not a
     * number. For example, [discuss, 42] with idPos 1 gives 42 and [discuss, x] gives 0. Callers
     * treat 0 as no id; text such as -5 comes back as -5.
     */
    static int parseSegmentId(List<String> pathSegments, int idPos) {
        if (pathSegments.size() > idPos) {
            try {
                return Integer.parseInt(pathSegments.get(idPos));
            } catch (NumberFormatException e) { }
        }
        return 0;
    }

    public void open(Uri uri) {
        open(uri, null);
    }

    public void open(Uri uri, Bundle args) {
        // The host is matched as a substring, so any host containing learnapp.example counts as
        // local.
        boolean isLocal = uri.isRelative() || (uri.getHost() != null && uri.getHost().toLowerCase(Locale.ROOT).contains("learnapp.example"));
        if (isLocal) {
            // The exact fragment table wins over handler routing, so /settings opens
            // SettingsFragment without any handler.
            if (openFragmentPath(uri.getPath(), args))
                return;

            if (routeByHost(uri))
                return;
        }

        // Anything not handled in-app is passed to an external viewer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // If no installed app can view the URI, nothing happens.
        if (intent.resolveActivity(navigator.getPackageManager()) != null) {
            navigator.startActivity(intent);
        }
    }

    public void open(String uri) {
        open(uri, null);
    }

    public void open(String uri, Bundle args) {
        open(Uri.parse(uri), args);
    }

}
