/*
 * Shows the app's social feed, either the signed-in user's main feed or the feed of one profile,
 * in a paged list with pull-to-refresh and a banner for new items. A view model picked in
 * observeFeed supplies the feed data, the load state, the pinned items and, on other people's
 * profiles, the highlights; the observers copy these into the adapter and the loading view. Taps
 * and votes come back through the listener interfaces and become navigation or optimistic web
 * requests that are undone when the server fails. The view model is created in onActivityCreated,
 * so callbacks that use it must come after that point.
 */
package com.ralritec.app.ui.feed;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewCompat;

import com.android.volley.Response;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.ContestCountViewModel;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.accounts.UrlConnectAccountFragment;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.common.dialog.CoursePreviewDialog;
import com.ralritec.app.ui.common.dialog.ProfilePreviewDialog;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.navigation.TabbedDestination;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.FabController;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.ui.deeplink.DeepLinkRouter;
import com.ralritec.app.ui.discussion.DiscussionThreadFragment;
import com.ralritec.app.ui.feed.cards.FeedActions;
import com.ralritec.app.ui.feed.cards.FeedItemViewHolder;
import com.ralritec.app.ui.feed.cards.FeedListener;
import com.ralritec.app.ui.feed.dashboard.DashboardViewHolder;
import com.ralritec.app.ui.follow.NearbyLearnersFragment;
import com.ralritec.app.ui.follow.ProfileListAdapter;
import com.ralritec.app.ui.follow.ProfileVisitorsFragment;
import com.ralritec.app.ui.follow.SearchFollowFragment;
import com.ralritec.app.ui.goals.GoalsFragment;
import com.ralritec.app.ui.jobs.JobListFragment;
import com.ralritec.app.ui.learn.AuthorLessonsFragment;
import com.ralritec.app.ui.learn.CollectionFragment;
import com.ralritec.app.ui.learn.DailyQuizFragment;
import com.ralritec.app.ui.learn.LessonFragment;
import com.ralritec.app.ui.learn.LessonTabFragment;
import com.ralritec.app.ui.playground.CodeSession;
import com.ralritec.app.ui.post.CreatePostFragment;
import com.ralritec.app.ui.post.UserPostFragment;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.ui.profile.ProfileFragment;
import com.ralritec.app.ui.profile.badges.StandaloneBadgesFragment;
import com.ralritec.app.ui.profile.overview.OverviewFragment;
import com.ralritec.app.ui.settings.SettingsFragment;
import com.ralritec.app.ui.social.InviteFriendsFragment;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.Item;
import com.ralritec.core.models.PinnedFeedItem;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.User;
import com.ralritec.core.models.Votable;
import com.ralritec.core.models.challenge.Player;
import com.ralritec.core.models.profile.Highlights;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;

import app.courses.LessonQuizSession;
import app.courses.EventBus;
import app.courses.CurrentUser;
import app.bundle.BundleBuilder;
import app.bundle.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The adapter is built in onCreate and outlives the view, while the view references are rebuilt in
 * onCreateView. profileId is null on the main feed and non-null on a profile feed, and most
 * branches in this class switch on that difference.
 */
public class FeedFragment extends InfiniteScrollingFragment implements FeedActions, CurrentUser.ProfileListener, FabController.FabClient, FeedListener
{
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private LoadingView loadingView;
    private FeedAdapter adapter;
    private FeedViewModel feedViewModel;
    /**
     * Dashboard data object, created once in observeStatistics and reused, so the goal, weekly and
     * profile statistics observers all fill the same instance that the adapter shows.
     */
    private DashboardViewHolder.DashboardData statsItem;
    private LinearLayoutManager layoutManager;
    /**
     * Last state published by the view model's getAdPosition stream. State 2 is treated as a load
     * in progress: the spinner stays on, empty results are not applied, and the empty footer is
     * left alone.
     */
    private int loadState = 0;
    /**
     * Set when a pinned item asks for a refresh; onResume then reloads the pinned items once and
     * clears the flag.
     */
    private boolean refreshPending;
    private boolean profilePostsMode;
    private boolean scrollLogged;
    private View newItemsView;
    /**
     * Keeps the new-items banner's visibility across onStop and onDestroyView so onStart can show
     * it again.
     */
    private boolean newItemsPending;
    private Integer profileId;
    /**
     * Runnable from the view model. onResume posts it on the list with a 30 second delay and
     * onPause removes it.
     */
    private FeedViewModel.LoadMoreTask autoRefreshTask;

    @Override
    protected String getImpressionKey()
    {
        return "FeedPage";
    }

    @Override
    public void refreshNow()
    {
        // The view model is only assigned in onActivityCreated, so a refresh that arrives earlier
        // does nothing.
        if(feedViewModel != null)
        {
            adapter.reloadItems();
            feedViewModel.requestAds();

            // Only the main feed has the synthetic profile header, so it is rebuilt from the
            // current profile after the reload.
            if(profileId == null)
                adapter.setLeadingItems(buildProfileHeaderList(getApp().getUserManager().getProfile()));
        }
    }

    @Override
    public void onRefresh()
    {
        // Pull-to-refresh itself is wired to the view model in onCreateView; this listener
        // callback only navigates.
        navigateToPage(SearchFollowFragment.class);
    }

    @Override
    protected void fetchPage()
    {
        if(feedViewModel != null)
            feedViewModel.loadMore();
    }

    /**
     * Opens a preview dialog for type 402 items whose user is a Player other than the signed-in
     * user. Otherwise it navigates to the full profile, unless this fragment is already that
     * user's profile feed, in which case nothing happens.
     */
    @Override
    public void openProfile(FeedItem item, User user)
    {
        // Preview the profile of other players
        if(item.getType() == 402 && user instanceof Player && user.getId() != getApp().getUserManager().getUserId())
        {
            getApp().getEventsLogger().logEvent("feed_preview_profile");

            ProfilePreviewDialog.newInstance(user, item.getCourse().getId())
                    .showDialog(getChildFragmentManager());
        }
        else if(profileId == null || profileId != user.getId())
        {
            // The view holder is looked up by the item's stable id to get a shared view for the
            // transition. It is null when the row is off screen, and the destination then gets a
            // null shared view.
            FeedItemViewHolder profileViewHolder = (FeedItemViewHolder) recyclerView.findViewHolderForItemId(item.getId());

            ProfileDestination destination = ProfileDestination.create();
            destination.withUser(user);
            destination.withSharedView(profileViewHolder == null ? null : profileViewHolder.getClickTargetView());

            navigateToDestination(destination);
        }
    }

    @Override
    public void openCreatePost()
    {
        // The same request code is checked in onActivityResult to pick up the new post.
        navigateForResult(CreatePostFragment.class, 4376);
    }

    /**
     * Applies a vote change to the item at once, sends it to the server, and undoes it if the
     * request fails. The count changes by the new vote minus the old one. For example, 10 votes
     * with a previous vote of 1 and a new vote of -1 give 10 + (-1 - 1) = 8.
     */
    @Override
    public void onItemPositionChanged(final FeedItem item, int vote)
    {
        int votes = item.getVotes();
        int previous = item.getVote();
        int added = vote;
        int removed = previous;

        // User posts count a -1 vote as no vote
        if(item.getType() == 20)
        {
            if(added == -1) added = 0;
            if(removed == -1) removed = 0;
        }

        item.setVote(vote);
        item.setVotes(votes + (added - removed));

        // The "vote" payload lets the row rebind only its vote part.
        adapter.notifyItemChanged(adapter.indexOfFeedItem(item), "vote");

        // The default id and endpoint vote on the feed item itself. The switch below moves the
        // vote to the content the item wraps, so the right server object is updated.
        int id = item.getId();
        String method = "Profile/VoteFeed";
        Votable votable = null;

        switch(item.getType())
        {
            case 20:
                id = item.getUserPost().getId();
                method = "Profile/VotePost";
                votable = item.getUserPost();
                break;

            case 201:
            case 202:
                id = item.getPost().getId();
                method = "Discussion/VotePost";
                votable = item.getPost();
                break;

            case 203:
            case 204:
                id = item.getComment().getId();
                method = "Discussion/VoteLessonComment";
                votable = item.getComment();
                break;

            case 301:
                id = item.getCode().getId();
                method = "Playground/VoteCode";
                votable = item.getCode();
                break;

            case 303:
            case 304:
                id = item.getComment().getId();
                method = "Discussion/VoteCodeComment";
                votable = item.getComment();
                break;

            case 113:
            case 114:
                id = item.getComment().getId();
                method = "Discussion/VoteUserLessonComment";
                votable = item.getComment();
                break;
        }

        final Votable _votable = votable;

        // Copies the new state onto the wrapped object so other screens that hold it see the same
        // vote and count.
        if(_votable != null)
        {
            _votable.setVote(item.getVote());
            _votable.setVotes(item.getVotes());
        }

        getApp().getWebService().request(ServiceResult.class, method, ParamMap.create()
                .add("id", id)
                .add("vote", vote), new Response.Listener<ServiceResult>()
        {
            @Override
            public void onResponse(ServiceResult result)
            {
                // On failure the vote is reset to the previous value and the count is moved back
                // by the same normalized difference. In the type 20 example, 9 + (1 - 0) gives
                // back 10.
                if(!result.isSuccessful())
                {
                    // Separate copies are needed because previous and vote are captured by the
                    // anonymous listener and cannot be reassigned.
                    int _previous = previous;
                    int _vote = vote;

                    if(item.getType() == 20)
                    {
                        if(_vote == -1) _vote = 0;
                        if(_previous == -1) _previous = 0;
                    }

                    item.setVote(previous);
                    item.setVotes(item.getVotes() + (_previous - _vote));

                    if(_votable != null)
                    {
                        _votable.setVote(item.getVote());
                        _votable.setVotes(item.getVotes());
                    }

                    adapter.notifyItemChanged(adapter.indexOfFeedItem(item), "vote");

                    VoteController.handleError(FeedFragment.this, result);
                }
            }
        });
    }

    @Override
    public void setFilterActive(boolean active)
    {
        // Passes the filter toggle to the view model, so it must not run before onActivityCreated
        // has created it.
        feedViewModel.setHighlightsEnabled(active);
    }

    @Override
    public void onGoalClick()
    {
        navigateToDestination(GoalsFragment.PERK_INFO.resolveFragment());
    }

    /**
     * Opens the content behind a tapped feed item, picking the screen by item type. Several
     * branches store a copy of the item's user info in the data store before navigating, so the
     * next screen can read it from there.
     */
    @Override
    public void onItemDismissed(FeedItem item)
    {
        switch(item.getType())
        {
            // Jobs view
            case -9: {
                navigateToDestination(JobListFragment.getFragmentInfo());
                break;
            }

            // User highlights view
            case -2: {
                // Type -2 is the synthetic highlights item built in the highlights observer. Its
                // profile is registered on the event bus before the overview opens.
                EventBus.getInstance().register(((Highlights) item).getProfile());
                navigateToDestination(OverviewFragment.newInstance(profileId));
                break;
            }

            // User post
            case 20: {
                getApp().getEventsLogger().logEvent("feed_open_user_post");
                getApp().getDataStore().register(feedViewModel.copyUserInfo(item, item.getUserPost()));
                navigateToDestination(UserPostFragment.newPostFragment(item.getUserPost().getId()));
                break;
            }

            // Course updates
            case 101:
            // Course items open a preview dialog rather than a full page.
            case 103: {
                getApp().getEventsLogger().logEvent("feed_preview_course");
                CoursePreviewDialog.newInstance(item.getCourse().getId()).showDialog(getChildFragmentManager());
                break;
            }

            // User created lesson
            case 111: {
                getApp().getEventsLogger().logEvent("feed_open_lesson");

                // Open lesson
                BundleBuilder builder = new BundleBuilder();
                builder.putInt("lesson_id", item.getUserLesson().getId());
                builder.putString("lesson_name", item.getUserLesson().getName());
                navigateToPageWithBundle(LessonFragment.class, builder.getBundle());
                break;
            }

            // New discussion thread
            case 201: {
                getApp().getEventsLogger().logEvent("feed_open_post");
                getApp().getDataStore().register(feedViewModel.copyUserInfo(item, item.getPost()));
                navigateToDestination(DiscussionThreadFragment.newPostScreenWithBackstack(item.getPost().getId(), true));
                break;
            }

            // New comment in discussion thread
            case 202: {
                getApp().getEventsLogger().logEvent("feed_open_post");
                // Opens the parent thread and points it at this comment by id.
                navigateToDestination(DiscussionThreadFragment.newFindPostScreen(item.getPost().getParentId(), item.getPost().getId(), true));
                break;
            }

            // Comment on code
            case 303:
            case 304: {
                getApp().getEventsLogger().logEvent("feed_open_comment");
                Code code = item.getCode();
                navigateToDestination(CodeSession.forCodeWithComments(code.getId(), code.getPublicId(), code.getLanguage(), code.getUserId(), item.getComment().getId()));
                break;
            }

            // User created code
            case 301: {
                getApp().getEventsLogger().logEvent("feed_open_code");

                // Opens the JS code instead of the main source when both exist and the JS is at
                // least as long. For example, 120 source characters and 150 JS characters select
                // JS. If either is null the source is used.
                boolean workOnJs = false;
                String source = item.getCode().getSourceCode();
                String js = item.getCode().getJsCode();

                if(source != null && js != null && js.length() >= source.length())
                    workOnJs = true;

                getApp().getDataStore().register(feedViewModel.copyUserInfo(item, item.getCode()));
                navigateToDestination(CodeSession.forPublicIdOpenJs(item.getCode().getPublicId(), item.getCode().getLanguage(), workOnJs));
                break;
            }

            // Course comment replies
            case 203:
            case 204: {
                getApp().getEventsLogger().logEvent("feed_open_comment");

                // Create lesson quiz session for discussions
                LessonQuizSession.QuizSessionBuilder builder = LessonQuizSession.newBuilder();
                builder.setCourseId(item.getCourse().getId());
                builder.setQuizId(item.getComment().getQuizId());
                builder.setComment(item.getComment().getId(), item.getComment().getType());

                navigateToPageWithBundle(LessonTabFragment.class, builder.build());
                break;
            }

            // User lesson comments
            case 113:
            case 114: {
                getApp().getEventsLogger().logEvent("feed_open_comment");

                BundleBuilder builder = new BundleBuilder();
                builder.putInt("lesson_id", item.getUserLesson().getId());
                builder.putInt("show_comment_id", item.getComment().getId());
                builder.putString("lesson_name", item.getUserLesson().getName());

                navigateToPageWithBundle(LessonFragment.class, builder.getBundle());
                break;
            }

            // Open user profile
            case 401:
            case 402: {
                openProfile(item, item.getUser());
                break;
            }

            // Achievements
            case 2: {
                getApp().getEventsLogger().logEvent("feed_open_achievement");
                BundleBuilder builder = new BundleBuilder();
                builder.putInt("id", item.getUser().getId());
                builder.putInt("argSelectedBadgeId", item.getAchievement().getId());

                navigateToPageWithBundle(StandaloneBadgesFragment.class, builder.getBundle());
                break;
            }

            // Pinned item
            case -4: {
                // The pin is handled in this order: an action string, then a pinned user, then
                // pinned content. Only the first one present is used.
                PinnedFeedItem pin = (PinnedFeedItem) item;

                // The pinned items are refetched in onResume, after the user comes back from
                // wherever the pin leads.
                if(pin.isRefresh())
                    refreshPending = true;

                // Use action string
                if(!StringUtils.isBlank(pin.getAction()))
                {
                    // Absolute URIs go straight to DeepLinkRouter because the isRelative check
                    // short-circuits. Relative ones such as "daily-quiz" are tried in
                    // handleDeepLink first, and the router is used only when that returns false.
                    Uri uri = Uri.parse(pin.getAction());

                    if(!uri.isRelative() || !handleDeepLink(uri))
                        new DeepLinkRouter(getMainActivity()).open(uri);
                }
                // Pin to user profile
                else if(pin.getUser() != null)
                {
                    openProfile(item, pin.getUser());
                }
                // Else pin to content
                else
                {
                    // Wraps the pinned content in a plain feed item whose type selects one of the
                    // cases above, then reuses this method to open it. Each type set here has its
                    // own case, so the recursion goes only one level deep.
                    FeedItem pinItem = new FeedItem();

                    if(pin.getCourse() != null)
                    {
                        pinItem.setCourse(pin.getCourse());
                        pinItem.setType(101);
                    }
                    else if(pin.getCode() != null)
                    {
                        pinItem.setCode(pin.getCode());
                        pinItem.setType(301);
                    }
                    else if(pin.getPost() != null)
                    {
                        pinItem.setPost(pin.getPost());
                        pinItem.setType(201);
                    }
                    else if(pin.getUserLesson() != null)
                    {
                        pinItem.setUserLesson(pin.getUserLesson());
                        pinItem.setType(111);
                    }
                    else if(pin.getUserPost() != null)
                    {
                        pinItem.setUserPost(pin.getUserPost());
                        pinItem.setType(20);
                    }

                    // The recursive call runs only when a branch above set a type, which means the
                    // pin had some content to open.
                    if(pinItem.getType() != 0)
                        onItemDismissed(pinItem);
                }

                // Log pin activation
                getApp().getEventsLogger().logEvent("feed_open_pinned");
            }
        }
    }

    @Override
    public void onLoadMore()
    {
        fetchPage();
    }

    @Override
    public void onRankClick()
    {
        navigateToDestination(BadgeUtils.buildRankRequest(App.getInstance().getUserManager().getProfile()));
    }

    @Override
    public void onVisitorsClick()
    {
        navigateToDestination(ProfileVisitorsFragment.DESTINATION.resolveFragment());
    }

    @Override
    protected void onDelayedDestroy()
    {
        // The list is detached from the adapter so the adapter, which lives as long as the
        // fragment, no longer holds the old RecyclerView.
        super.onDelayedDestroy();

        // Release the adapter
        if(recyclerView != null)
        {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    /**
     * Flips the follow state and follower count at once, then calls the server. With reverse set
     * it only flips the local state back, without logging or a request. For example, 5 followers
     * and not following become 6 and following, and a failed request returns them to 5 and not
     * following.
     */
    protected void toggleFollow(Profile profile, final ProfileListAdapter adapter, boolean reverse)
    {
        boolean following = !profile.isFollowing();
        int diff = following ? 1 : -1;

        profile.setIsFollowing(following);
        profile.setFollowers(profile.getFollowers() + diff);

        adapter.notifyItemChanged(adapter.indexOfProfile(profile), "follow");

        // The undo pass stops here, so a failed request is not sent again.
        if(reverse)
            return;

        App.getInstance().getEventsLogger().logEvent("feed_suggestions"
                + (following ? "_follow" : "_unfollow"));

        String endpoint = following ? "Profile/Follow" : "Profile/Unfollow";

        App.getInstance().getWebService().request(ServiceResult.class, endpoint, ParamMap.create()
                .add("id", profile.getId()), new Response.Listener<ServiceResult>()
        {
            @Override
            public void onResponse(ServiceResult result)
            {
                if(!result.isSuccessful())
                {
                    // Fault 1024 and no-connection errors each show their own snackbar. Other
                    // errors are undone without a message.
                    if(result.getError().hasFault(1024))
                        Snackbar.make(getRootView(), R.string.snack_follow_limit_reached, Snackbar.LENGTH_SHORT).show();
                    else if(result.getError() == ServiceError.NO_CONNECTION)
                        Snackbar.make(getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();

                    toggleFollow(profile, adapter, true);
                }
            }
        });
    }

    @Override
    public void onNearbyClick()
    {
        navigateToDestination(NearbyLearnersFragment.DESTINATION.resolveFragment());
    }

    @Override
    public void followUser(Profile profile, ProfileListAdapter adapter)
    {
        toggleFollow(profile, adapter, false);
    }

    /**
     * Builds the main feed's header: one synthetic item with id and type -3 that carries the
     * profile. The list returned by Collections.singletonList cannot be changed.
     */
    private List<Item> buildProfileHeaderList(Profile profile)
    {
        FeedItem headerItem = new FeedItem();
        headerItem.setId(-3);
        headerItem.setType(-3);
        headerItem.setUser(profile);

        return Collections.singletonList(headerItem);
    }

    @Override
    public void applyTopMargin(int topMargin)
    {
        super.applyTopMargin(topMargin);
        // Rebinds every row after the base class applies the new margin.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshContent()
    {
        super.refreshContent();

        // The header is rebuilt after the base refresh so it shows the current profile.
        if(profileId == null)
            adapter.setLeadingItems(buildProfileHeaderList(getApp().getUserManager().getProfile()));
    }

    /**
     * Maps the first path segment of a relative pin action to a screen. Returns true when the
     * segment is recognised and false for an empty path, an unknown segment, or "tab" with no
     * second segment; the caller then hands the URI to DeepLinkRouter.
     */
    private boolean handleDeepLink(Uri uri)
    {
        List<String> segments = uri.getPathSegments();

        if(segments.size() == 0)
            return false;

        switch(segments.get(0))
        {
            case "daily-quiz": {
                String referral = null;

                // The referral id is optional. Without a second segment, a null string is put into
                // the bundle.
                if(segments.size() >= 2)
                    referral = segments.get(1);

                BundleBuilder builder = new BundleBuilder();
                builder.putString("arg_referral_id", referral);
                navigateToPageWithBundle(DailyQuizFragment.class, builder.getBundle());
                return true;
            }

            case "quiz-factory": {
                return true;
            }

            case "settings": {
                navigateToPage(SettingsFragment.class);
                return true;
            }

            case "invite": {
                navigateToPage(InviteFriendsFragment.class);
                return true;
            }

            case "connect": {
                navigateToPage(SearchFollowFragment.class);
                return true;
            }

            case "profile": {
                ProfileDestination destination = ProfileDestination.create();

                if(segments.size() >= 2)
                {
                    switch(segments.get(1))
                    {
                        case "skills": {
                            break;
                        }

                        case "code": {
                            break;
                        }

                        case "discuss": {
                            break;
                        }

                        case "badges": {
                            break;
                        }
                    }
                }

                navigateToDestination(destination);
                return true;
            }

            case "leaderboard": {
                TabbedDestination destination = TabbedDestination.leaderboardTabs(getApp().getUserManager().getProfile());

                // The second segment picks the leaderboard tab and the third picks the time range
                // passed to every tab. For example, "leaderboard/local/week" selects tab 1 with
                // range 7. Unknown values leave the tab default or put an empty args bundle.
                if(segments.size() >= 2)
                {
                    switch(segments.get(1))
                    {
                        case "social": {
                            destination.setDefaultTab(0);
                            break;
                        }

                        case "local": {
                            destination.setDefaultTab(1);
                            break;
                        }

                        case "global": {
                            destination.setDefaultTab(2);
                            break;
                        }
                    }
                }

                if(segments.size() >= 3)
                {
                    Bundle args = new Bundle();

                    switch(segments.get(2))
                    {
                        case "day": {
                            args.putInt("range", 1);
                            break;
                        }

                        case "week": {
                            args.putInt("range", 7);
                            break;
                        }

                        case "month": {
                            args.putInt("range", 30);
                            break;
                        }

                        case "total": {
                            args.putInt("range", 0);
                            break;
                        }
                    }

                    destination.applyArgsToTabs(args);
                }

                navigateToDestination(destination);
                return true;
            }

            case "messenger": {
                // Opens the notification tabs for the current profile with tab 1 selected.
                TabbedDestination destination = TabbedDestination.notificationTabs(getApp().getUserManager().getProfile().getId());
                destination.setDefaultTab(1);
                navigateToDestination(destination);
                return true;
            }

            // Lessons of an author, or a collection by id
            case "collection": {
                // "collection/user/<id>" opens an author's lessons and "collection/<id>" opens one
                // collection. A non-numeric id throws in parseInt and is ignored, so no screen
                // opens but the link still counts as handled.
                if(segments.size() >= 3 && segments.get(1).equals("user"))
                {
                    try
                    {
                        int userId = Integer.parseInt(segments.get(2));

                        BundleBuilder builder = new BundleBuilder();
                        builder.putInt("user_id", userId);
                        navigateToPageWithBundle(AuthorLessonsFragment.class, builder.getBundle());
                    }
                    catch(Exception ignored) {}
                }
                else if(segments.size() >= 2)
                {
                    try
                    {
                        int userId = Integer.parseInt(segments.get(1));

                        BundleBuilder builder = new BundleBuilder();
                        builder.putInt("collection_id", userId);
                        navigateToPageWithBundle(CollectionFragment.class, builder.getBundle());
                    }
                    catch(Exception ignored) {}
                }

                return true;
            }

            case "goals": {
                navigateToDestination(GoalsFragment.PERK_INFO.resolveFragment());
                return true;
            }

            case "tab": {
                if(segments.size() < 2)
                    return false;

                // A -1 type means the tab name was not recognised. In that case, or when the
                // activity is not HomeActivity, nothing opens but true is still returned.
                int type = -1;

                switch(segments.get(1))
                {
                    case "learn": type = 0; break;
                    case "play": type = 1; break;
                    case "code": type = 3; break;
                    case "discuss": type = 4; break;
                }

                if(type != -1 && getActivity() instanceof HomeActivity)
                    ((HomeActivity) getActivity()).openStartTab(type);

                return true;
            }

            case "get-pro": {
                BundleBuilder builder = new BundleBuilder();
                builder.putBoolean("is_ad", true);
                builder.putString("ad_key", "feed-pin");
                navigateToPageWithBundle(ChooseSubscriptionFragment.class, builder.getBundle());
                return true;
            }

            case "fcc": {
                navigateToDestination(UrlConnectAccountFragment.newInstance("FreeCodeCamp"));
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // observeFeed assigns feedViewModel, so the auto-refresh task can only be read after it.
        super.onActivityCreated(savedInstanceState);

        observeFeed();
        autoRefreshTask = feedViewModel.getLoadMoreTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 4376)
        {
            // The data store entry is removed as it is read, so the new post is inserted only
            // once.
            final FeedItem item = getApp().getDataStore().remove(FeedItem.class);

            if(item != null)
            {
                // The insert is delayed 300 ms. The target position is the leading item count
                // taken before the insert, which is where the new post lands: the first row after
                // the header items.
                recyclerView.postDelayed(() ->
                {
                    int position = adapter.getLeadingCount();
                    feedViewModel.insertItem(item, 0);

                    if(position != RecyclerView.NO_POSITION)
                    {
                        RecyclerView.SmoothScroller linearSmoothScroller = new SnappingLayoutManager(this, getContext());
                        linearSmoothScroller.setTargetPosition(position);
                        layoutManager.startSmoothScroll(linearSmoothScroller);
                    }
                }, 300L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_feed);

        adapter = new FeedAdapter(getApp().getWorkManager());
        adapter.setListener(this);

        if(getArguments() != null)
        {
            // Ids of 0 or below, or a missing argument, leave profileId null, which selects the
            // main feed.
            int profileId = getArguments().getInt("profile_id", 0);

            if(profileId > 0)
                this.profileId = profileId;

            // The highlights argument gives the adapter a total count of 1. updateEmptyState needs
            // a total of 0, so this keeps the empty footer from showing.
            if(getArguments().getBoolean("highlights", false))
                adapter.setTotalCount(1);

            this.profilePostsMode = getArguments().getBoolean("profile_posts_mode", false);
        }

        if(profileId == null)
            adapter.setLeadingItems(buildProfileHeaderList(getApp().getUserManager().getProfile()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        loadingView = view.findViewById(R.id.loading_view);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        newItemsView = view.findViewById(R.id.feed_new_items);

        // The placeholder layout is only used on API 21 and later.
        if(Build.VERSION.SDK_INT >= 21)
            loadingView.setLayout(R.layout.view_feed_item_placeholder);

        adapter.setLoadingView(loadingView);

        // Zero item animation duration
        recyclerView.getItemAnimator().setChangeDuration(0L);

        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(() ->
        {
            // retryLoad returning false means no reload started, so the spinner is stopped here.
            // Otherwise the state observer stops it once the state is no longer 2.
            if(!feedViewModel.retryLoad())
                refreshLayout.setRefreshing(false);
        });

        refreshLayout.setColorSchemeResources(
                R.color.app_primary_color_700,
                R.color.app_primary_color,
                R.color.app_accent_color,
                R.color.app_accent_color_700);

        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(() -> feedViewModel.requestAds());

        // When the adapter already holds items beyond the leading ones, for example after the view
        // is recreated, the layout animation is removed so those rows do not animate in again.
        if(adapter.getItemsSize() > adapter.getLeadingCount())
            recyclerView.setLayoutAnimation(null);

        newItemsView.getBackground().setColorFilter(ColorUtils.resolveThemeColor(getContext(), R.attr.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
        newItemsView.setOnClickListener((newView) ->
        {
            newItemsView.setVisibility(View.GONE);
            scrollToTop();
        });

        // Log the first scroll and hide the new items banner near the top
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Log feed scroll
                if(!scrollLogged && adapter.getItemsSize() > 5 && recyclerView.computeVerticalScrollOffset() > 50)
                {
                    getApp().getEventsLogger().logEvent("feed_scroll");
                    scrollLogged = true;
                }

                // Once the user is back within 100 pixels of the top the new items are visible, so
                // the banner is hidden.
                if(recyclerView.computeVerticalScrollOffset() < 100 && newItemsView.getVisibility() == View.VISIBLE)
                    newItemsView.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Clear loading view from adapter
        adapter.setLoadingView(null);
        loadingView = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Save new items status
        newItemsPending = (newItemsView.getVisibility() == View.VISIBLE);

        refreshLayout.setOnRefreshListener(null);
        loadingView.setOnRetryListener(null);
        feedViewModel.releaseAds();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Profile updates come from the user manager on the main feed, or from the parent
        // ProfileFragment on a profile feed. onResume registers with the same source.
        if(profileId == null)
            getApp().getUserManager().removeProfileListener(this);
        else if(getParentFragment() instanceof ProfileFragment)
            ((ProfileFragment) getParentFragment()).removeListener(this);

        // Stops the pending auto refresh so it does not run while the fragment is paused.
        recyclerView.removeCallbacks(autoRefreshTask);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(profileId == null)
            getApp().getUserManager().addProfileListener(this);
        else if(getParentFragment() instanceof ProfileFragment)
        {
            ((ProfileFragment) getParentFragment()).addListener(this);

            // A profile the parent has already loaded is applied right away, because the listener
            // only reports later changes.
            Profile profile = ((ProfileFragment) getParentFragment()).getLoadedProfile();

            if(profile != null)
                onProfileChanged(profile);
        }

        // Runs when a pinned item requested a refresh before the user left this screen.
        if(refreshPending)
        {
            feedViewModel.setPinnedState(2);
            feedViewModel.fetchPinnedItems();
            refreshPending = false;
        }

        recyclerView.postDelayed(autoRefreshTask, 30000L);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Show deferred banner
        if(newItemsPending)
            showNewItemsBanner();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Cache banner status
        newItemsPending = (newItemsView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onFabClick()
    {
        openCreatePost();
    }

    @Override
    public int getIconRes()
    {
        return R.drawable.ic_add_white;
    }

    @Override
    public void onProfileChanged(Profile profile)
    {
        // The main feed refreshes its header. Other profiles' feeds pass the profile to the
        // highlights view model, and the posts-only feed ignores it.
        if(profileId == null)
            adapter.setLeadingItems(buildProfileHeaderList(profile));
        else if(feedViewModel instanceof FeedHighlightsViewModel)
            ((FeedHighlightsViewModel) feedViewModel).setProfile(profile);
    }

    private void showNewItemsBanner()
    {
        // Does nothing while the banner is already shown, so repeated new-item pushes do not
        // restart the animation.
        if(newItemsView.getVisibility() != View.VISIBLE)
        {
            newItemsView.setVisibility(View.VISIBLE);
            // The banner starts transparent and 100 pixels above its place, then slides down and
            // fades in over 300 ms.
            newItemsView.setAlpha(0.0f);
            newItemsView.setTranslationY(-100.0f);

            ViewPropertyAnimatorCompat animator = ViewCompat.animate(newItemsView);
            animator.translationY(0.0f);
            animator.alpha(1.0f);
            animator.setDuration(300L);
            animator.start();

            // Stop deferring
            newItemsPending = false;
        }
    }

    /**
     * Fills the dashboard item from three live data sources, and each update rebinds only its own
     * part of the row through a payload key. Observers are tied to the view lifecycle, so they are
     * added again each time the view is created.
     */
    private void observeStatistics()
    {
        if(statsItem == null)
            statsItem = new DashboardViewHolder.DashboardData();

        // Apply basic data
        statsItem.setProfile(getApp().getUserManager().getProfile());
        adapter.setDashboardListener(this);

        // Observe goal statistics
        TimeSpentViewModel timeSpentViewModel = ViewModelProviders.of(this).get(TimeSpentViewModel.class);
        timeSpentViewModel.getTodayTimeSpent().observe(getViewLifecycleOwner(), (goals) ->
        {
            statsItem.setTrackedData(goals);
            adapter.updateItem(statsItem, "goalStatistics");
        });

        // Observe weekly statistics on a profile feed
        if(profileId != null)
        {
            timeSpentViewModel.getTimeSpentLast7Days().observe(getViewLifecycleOwner(), (weeklyItems) ->
            {
                statsItem.setHistory(weeklyItems);
                adapter.updateItem(statsItem, "weeklyStats");
            });

            statsItem.setRanked(true);
        }

        ProfileStatisticsViewModel profileStatisticsViewModel = ViewModelProviders.of(this).get(ProfileStatisticsViewModel.class);
        profileStatisticsViewModel.getProfileStatistics().observe(getViewLifecycleOwner(), (statistics) ->
        {
            statsItem.setStatistics(statistics);
            adapter.updateItem(statsItem, "statistics");
        });

        // On the main feed the dashboard is given to the adapter as a pending item at index 5. On
        // the profile feed it is shown with the highlights instead.
        if(profileId == null)
            adapter.setPendingDashboard(statsItem, 5);
    }

    /**
     * Creates the view model and connects every observer. This must run after the view exists,
     * because the observers use getViewLifecycleOwner and the loading view.
     */
    private void observeFeed()
    {
        if(loadState == 1 && adapter.getItemCount() <= 1)
            loadingView.setMode(1);

        // The main feed and the posts-only mode use the plain feed model. Other profile feeds use
        // the highlights model.
        if(profileId == null || profilePostsMode)
            feedViewModel = ViewModelProviders.of(this).get(FeedViewModel.class);
        else
            feedViewModel = ViewModelProviders.of(this).get(FeedHighlightsViewModel.class);

        if(getArguments() != null && getArguments().getBoolean("highlights", false))
            feedViewModel.setHighlightsEnabled(true);

        boolean withStats = false;

        // Statistics are only requested when the feed belongs to the signed-in user. The Integer
        // is unboxed for the comparison, which is safe because the null check comes first.
        if(profileId != null && profileId == getApp().getUserManager().getUserId())
            withStats = true;

        if(!withStats)
            onStateChanged();

        feedViewModel.setProfileId(profileId, withStats);
        feedViewModel.getFeed().observe(getViewLifecycleOwner(), (listData) ->
        {
            // Values can arrive while the view is inactive; they are dropped here and applied
            // later by restoreCachedFeed.
            if(!isViewActive())
                return;

            switch(listData.getLoadedCount())
            {
                case 4:
                {
                    // When the adapter holds exactly one item the whole list is added. Otherwise
                    // only the item at the start index is inserted.
                    if(adapter.getItemsSize() == 1)
                        adapter.addItemRange(listData.getItems(), 0, listData.getItems().size() - 1);
                    else
                        adapter.insertItemAt(listData.getItems().get(listData.getStartIndex()), listData.getStartIndex());
                    break;
                }

                case 19:
                {
                    // The item is placed right after the leading items rather than at the start
                    // index from the data, so it appears below the header.
                    adapter.insertItemAt(listData.getItems().get(listData.getStartIndex()), adapter.getLeadingCount());
                    adapter.setLoadingMode(0);
                    break;
                }

                case 12:
                {
                    adapter.appendItemsAfterHeader(listData.getItems(), listData.getStartIndex(), listData.getTotalCount());

                    // The banner is shown only when the first visible row is past position 1,
                    // because the user cannot see the new items at the top.
                    if(layoutManager.findFirstVisibleItemPosition() > 1)
                    {
                        if (isViewActive())
                            showNewItemsBanner();
                        else
                            newItemsPending = true;
                    }
                    break;
                }

                default:
                {
                    // An empty page is ignored while the load state is 2, so an in-progress load
                    // does not wipe the list.
                    if(listData.getItems().size() != 0 || loadState != 2)
                        adapter.addItemRange(listData.getItems(), listData.getStartIndex(), listData.getTotalCount());
                }
            }
        });

        feedViewModel.getAdPosition().observe(getViewLifecycleOwner(), (state) ->
        {
            loadState = state;

            // State 15 only re-arms the 30 second auto refresh while the fragment is resumed, and
            // skips every UI update below.
            if(loadState == 15 && isResumed())
            {
                recyclerView.postDelayed(autoRefreshTask, 30000L);
                return;
            }

            if(loadState != 2)
                refreshLayout.setRefreshing(false);

            if(loadState == 10)
                getApp().getEventsLogger().logEvent("feed_load_pinned");

            // The empty footer is only a candidate once the view model reports it is complete or
            // the state is 0. The check in updateEmptyState then decides.
            boolean showEmpty = feedViewModel.isComplete() || (loadState == 0);

            if (feedViewModel.hasLoadedItems())
            {
                loadingView.setMode(0);

                switch (loadState)
                {
                    case 1:
                    {
                        // With items on screen, the progress shows in the adapter's footer; with
                        // none, it shows in the full loading view.
                        if(adapter.getItemCount() >= 1)
                            adapter.setLoadingMode(1);
                        else
                            loadingView.setMode(1);
                        break;
                    }

                    case 3:
                    {
                        adapter.setLoadingMode(3);
                        break;
                    }

                    default:
                        adapter.setLoadingMode(0);
                }
            }
            else
            {
                switch (loadState)
                {
                    case 1:
                    {
                        loadingView.setMode(1);
                        adapter.reloadItems();
                        adapter.setLoadingMode(0);
                        break;
                    }

                    case 3:
                    {
                        // Failed load with nothing loaded yet: the full error view shows when the
                        // adapter is empty, otherwise the error goes to the footer under the
                        // existing rows.
                        adapter.reloadItems();

                        if(adapter.getItemsSize() == 0)
                        {
                            loadingView.setMode(2);
                            adapter.setLoadingMode(0);
                        }
                        else
                        {
                            loadingView.setMode(0);
                            adapter.setLoadingMode(3);
                        }
                        break;
                    }

                    case 11:
                    {
                        loadingView.setMode(0);
                        adapter.setLoadingMode(0);
                        // State 11 turns off the empty footer for this update.
                        showEmpty = false;
                        break;
                    }

                    default:
                    {
                        loadingView.setMode(0);
                        adapter.setLoadingMode(0);
                    }
                }
            }

            // Update empty state
            if(loadState != 2)
                updateEmptyState(showEmpty);
        });

        feedViewModel.getPinnedItemsData().observe(getViewLifecycleOwner(), (pins) ->
        {
            adapter.setPinnedItems(pins);

            if(pins != null)
            {
                for(PinnedFeedItem item : pins)
                {
                    // The loop stops at the first daily-quiz pin, so the event is logged at most
                    // once for each list of pins.
                    if(item.getAction() != null && item.getAction().equals("daily-quiz"))
                    {
                        getApp().getEventsLogger().logEvent("feed_load_pinned_daily_quiz");
                        break;
                    }
                }
            }
        });

        if(feedViewModel instanceof FeedHighlightsViewModel)
        {
            ((FeedHighlightsViewModel) feedViewModel).getVisibleHighlights().observe(getViewLifecycleOwner(), (highlights) ->
            {
                if(highlights == null)
                {
                    if(loadState != 2)
                        adapter.setLeadingItems(null);
                }
                else
                {
                    // Id and type -2 mark this as the highlights row, which onItemDismissed's -2
                    // case opens as the overview.
                    highlights.setId(-2);
                    highlights.setType(-2);

                    // The dashboard follows the highlights when statistics are observed for this
                    // feed.
                    if(statsItem != null)
                        adapter.setLeadingItems(Arrays.asList(new Item[]{highlights, statsItem}));
                    else
                        adapter.setLeadingItems(Collections.<Item>singletonList(highlights));
                }
            });
        }

        if(profilePostsMode)
            feedViewModel.setPostsOnly(true);

        feedViewModel.loadAds();

        // Display stats on own feed
        if(profileId == null || profileId == getApp().getUserManager().getUserId())
            observeStatistics();

        // Reload highlights when a refresh event is delivered
        ViewModelProviders.of(requireActivity()).get(ContestCountViewModel.class)
                .getRefreshEvents().observe(getViewLifecycleOwner(), (event) -> {
                    // A refresh event sets the adapter's total to 1 and turns highlights back on.
                    adapter.setTotalCount(1);
                    feedViewModel.setHighlightsEnabled(true);
        });

        // Runs after all observers are connected, so a recreated view shows the retained data at
        // once.
        restoreCachedFeed();
    }

    /**
     * Fills a new or empty adapter, holding at most one item, from the data the view model kept.
     * It restores the items, the pins and, when present, the highlights row with the dashboard.
     */
    private void restoreCachedFeed()
    {
        if(feedViewModel.hasLoadedItems() && feedViewModel.getFeed().getValue() != null && adapter.getItemCount() <= 1)
        {
            List<Item> items = feedViewModel.getFeed().getValue().getItems();

            adapter.addItemRange(items, 0, 0);
            adapter.setPinnedItems(feedViewModel.getPinnedItemsData().getValue());

            if(feedViewModel instanceof FeedHighlightsViewModel)
            {
                Highlights highlights = ((FeedHighlightsViewModel) feedViewModel).getVisibleHighlights().getValue();

                if(highlights != null)
                {
                    if(statsItem != null)
                        adapter.setLeadingItems(Arrays.asList(new Item[]{highlights, statsItem}));
                    else
                        adapter.setLeadingItems(Collections.<Item>singletonList(highlights));
                }
            }
        }
    }

    private void updateEmptyState(boolean showEmpty)
    {
        // Show the empty footer when the feed has no items
        if(showEmpty && adapter.getItemsSize() == adapter.getLeadingCount() && loadingView.getMode() == 0 && adapter.getTotalCount() == 0)
        {
            // Mode 16 is used for the main feed of a user who follows nobody. Every other empty
            // feed gets mode 17.
            int emptyState = (profileId == null && getApp().getUserManager().getProfile().getFollowing() == 0)
                    ? 16
                    : 17;

            adapter.setLoadingMode(emptyState);
        }
    }

}
