/*
 * Shows a paged, filterable list of a profile's feed items and comments, and handles voting on
 * them and opening them. CommentsViewModel owns the data. onCreateView wires the views and the
 * filter spinner, then observeViewModel subscribes to two values. The feed list drives the
 * adapter. The adPosition value drives the loading view, the adapter's loading mode, the swipe
 * indicator and the no-results text. Spinner choices, swipe refresh, retry and scrolling near the
 * end all call back into the view model. A vote is shown at once, sent to an endpoint chosen by
 * item type, and undone if the request fails. A tap opens a screen chosen by item type.
 */
package com.ralritec.app.ui.profile.comments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralritec.R;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.ui.discussion.DiscussionThreadFragment;
import com.ralritec.app.ui.feed.FeedAdapter;
import com.ralritec.app.ui.feed.cards.FeedActions;
import com.ralritec.app.ui.follow.ProfileListAdapter;
import com.ralritec.app.ui.learn.LessonFragment;
import com.ralritec.app.ui.learn.LessonTabFragment;
import com.ralritec.app.ui.playground.CodeSession;
import com.ralritec.app.ui.post.UserPostFragment;
import com.ralritec.app.views.RecyclerViewHeader;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.User;
import com.ralritec.core.models.Votable;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import app.bundle.BundleBuilder;
import app.courses.ItemListLiveData;
import app.courses.LessonQuizSession;

public class CommentsFragment extends InfiniteScrollingFragment
    implements
    FeedActions,
    AdapterView.OnItemSelectedListener {
  /**
   * Created in onCreate, so it outlives the view; onDestroyView detaches it from the old
   * RecyclerView.
   */
  private FeedAdapter adapter;
  private CommentsViewModel viewModel;
  private LoadingView loadingView;
  private SwipeRefreshLayout refreshLayout;
  private TextView noResultsView;
  private RecyclerView recyclerView;
  private RecyclerViewHeader recyclerViewHeader;

  private void setupFilterSpinner(View view) {
    Spinner filterSpinner = view.findViewById(R.id.filter_spinner);
    // Titles come from one array resource. onItemSelected reads the filter value at the same index
    // from a second array, so the two arrays must keep the same length and order.
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.user_comment_filter_titles, R.layout.view_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
    filterSpinner.setAdapter(adapter);
    filterSpinner.setOnItemSelectedListener(this);
  }

  private void observeViewModel() {
    viewModel = ViewModelProviders.of(this).get(CommentsViewModel.class);
    // The profile id must be set before getFeedItems, because that call starts the first request,
    // which sends profileId.
    viewModel.setProfileId(getArguments().getInt("profile_id", -1));
    viewModel.getFeedItems().observe(getViewLifecycleOwner(), feedItems -> {
      // The view model posts its whole accumulated list each time. An empty list, as after a
      // clear, hides the RecyclerView and reloads the adapter. Any other list is passed to the
      // adapter and makes the RecyclerView visible again.
      if (feedItems.isEmpty()) {
        recyclerView.setVisibility(View.INVISIBLE);
        adapter.notifyDataSetChanged();
        adapter.reloadItems();
      } else {
        ItemListLiveData liveItems = new ItemListLiveData();
        liveItems.setItems(feedItems);
        adapter.addItemRange(liveItems.getItems(), 0, 0);
        recyclerView.setVisibility(View.VISIBLE);
      }
    });
    // Values come from CommentsViewModel.loadFeed. It posts 1 before a first page and 13 before a
    // later one, 0 after a full page of 20 and 11 after a shorter one, 3 on a failed request and
    // 14 when offline. Every case first hides the no-results text; only 0 and 11 may show it
    // again, when the list is empty.
    viewModel.getAdPosition().observe(getViewLifecycleOwner(), position -> {
      noResultsView.setVisibility(View.GONE);
      switch (position) {
        case 0:
          loadingView.setMode(0);
          adapter.setLoadingMode(0);
          refreshLayout.setRefreshing(false);
          noResultsView.setVisibility(viewModel.hasItems() ? View.GONE : View.VISIBLE);
          break;
        case 1:
          loadingView.setMode(1);
          break;
        case 3:
          // A failed request leaves the items already loaded in place and gives the adapter
          // loading mode 3.
          loadingView.setMode(0);
          adapter.setLoadingMode(3);
          refreshLayout.setRefreshing(false);
          break;
        case 11:
          adapter.setLoadingMode(0);
          loadingView.setMode(0);
          refreshLayout.setRefreshing(false);
          noResultsView.setVisibility(viewModel.hasItems() ? View.GONE : View.VISIBLE);
          break;
        case 13:
          adapter.setLoadingMode(1);
          break;
        case 14:
          // This is the offline case: the loading view gets mode 2, and its retry calls
          // requestAds.
          refreshLayout.setRefreshing(false);
          loadingView.setMode(2);
          adapter.setLoadingMode(0);
          break;
      }
    });
  }

  @Override
  public void refreshNow() {
    super.refreshNow();

    // The view model exists only after onCreateView, so an earlier refresh runs just the base
    // class's part.
    if (viewModel != null) {
      adapter.resetItems();
      viewModel.requestAds();
    }
  }

  @Override
  protected void fetchPage() {
    // Only later pages are fetched here. The first page comes from getFeedItems, requestAds or
    // refreshFeed, so scrolling an empty list loads nothing.
    if (!viewModel.hasItems()) return;

    viewModel.loadNextPage();
  }

  @Override
  public void onItemPositionChanged(FeedItem feedItem, int vote) {
    // Changes the item right away and returns its previous vote, which the rollback below
    // restores.
    int oldVote = VoteController.applyVote(feedItem, vote);

    adapter.updateItem(feedItem, "vote");

    int commentId = feedItem.getId();
    Votable commentItem = null;
    String url;

    // The listed types vote through their comment's id, with one endpoint per pair of types. Every
    // other type votes on the feed item's own id via Profile/VoteFeed.
    switch (feedItem.getType()) {
      case 21:
      case 22:
        commentId = feedItem.getComment().getId();
        commentItem = feedItem.getComment();
        url = "Discussion/VotePostComment";
        break;
      case 203:
      case 204:
        commentId = feedItem.getComment().getId();
        commentItem = feedItem.getComment();
        url = "Discussion/VoteLessonComment";
        break;
      case 113:
      case 114:
        commentId = feedItem.getComment().getId();
        commentItem = feedItem.getComment();
        url = "Discussion/VoteUserLessonComment";
        break;
      case 303:
      case 304:
        commentId = feedItem.getComment().getId();
        commentItem = feedItem.getComment();
        url = "Discussion/VoteCodeComment";
        break;
      default:
        url = "Profile/VoteFeed";
        break;
    }

    // The comment object gets the same vote and total as the feed item, so both show the new
    // state.
    Votable votedItem = commentItem;
    if (votedItem != null) {
      votedItem.setVote(feedItem.getVote());
      votedItem.setVotes(feedItem.getVotes());
    }

    getApp().getWebService().request(ServiceResult.class, url,
        ParamMap.create().add("id", commentId).add("vote", vote),
        result -> {
          // On success nothing more is needed, since the vote was applied before the request.
          if (result.isSuccessful()) return;

          // The total is moved back by the difference between the old and the posted vote, and for
          // type 20 a -1 counts as 0. Take an old vote of 1, a new vote of -1 and a total of 10
          // after the change. For other types the total becomes 10 + 1 - (-1) = 12; for type 20 it
          // becomes 10 + 1 - 0 = 11.
          int postedVote = vote;
          int originalVote = oldVote;
          if (feedItem.getType() == 20) {
            if (postedVote == -1) postedVote = 0;
            if (originalVote == -1) originalVote = 0;
          }

          feedItem.setVote(oldVote);
          feedItem.setVotes(feedItem.getVotes() + originalVote - postedVote);
          if (votedItem != null) {
            votedItem.setVote(feedItem.getVote());
            votedItem.setVotes(feedItem.getVotes());
          }
          adapter.updateItem(feedItem, "vote");
          VoteController.handleError(this, result);
        });
  }

  @Override
  public void onItemDismissed(FeedItem feedItem) {
    // Types not listed here do nothing on a tap. Lesson and code comments open their host screen
    // pointed at that comment.
    switch (feedItem.getType()) {
      case 113:
      case 114:
        getApp().getEventsLogger().logEvent("feed_open_comment");

        BundleBuilder bundleBuilder = new BundleBuilder();
        bundleBuilder.putInt("lesson_id", feedItem.getUserLesson().getId());
        bundleBuilder.putInt("show_comment_id", feedItem.getComment().getId());
        bundleBuilder.putString("lesson_name", feedItem.getUserLesson().getName());
        Bundle bundle = bundleBuilder.getBundle();
        navigateToPageWithBundle(LessonFragment.class, bundle);
        break;
      case 203:
      case 204:
        getApp().getEventsLogger().logEvent("feed_open_comment");

        LessonQuizSession.QuizSessionBuilder sessionBuilder = LessonQuizSession.newBuilder();
        sessionBuilder.setCourseId(feedItem.getCourse().getId());
        sessionBuilder.setQuizId(feedItem.getComment().getQuizId());
        sessionBuilder.setComment(feedItem.getComment().getId(), feedItem.getComment().getType());
        navigateToPageWithBundle(LessonTabFragment.class, sessionBuilder.build());
        break;
      case 21:
      case 22:
        User startedByUser = feedItem.getUser();
        // A post with no comment gets the author's name, avatar and badge copied onto it. It is
        // then registered in the data store and opened by its id. With a comment, the post screen
        // opens on that comment.
        if (feedItem.getComment() == null) {
          feedItem.getUserPost().setUserName(startedByUser.getName());
          feedItem.getUserPost().setAvatarUrl(startedByUser.getAvatarUrl());
          feedItem.getUserPost().setBadge(startedByUser.getBadge());
          getApp().getDataStore().register(feedItem.getUserPost());
          navigateToDestination(UserPostFragment.newPostFragment(feedItem.getUserPost().getId()));
        } else {
          navigateToDestination(UserPostFragment.newCommentFragment(feedItem.getUserPost().getId(), feedItem.getComment().getId()));
        }
        break;
      // Same handling as 21 and 22, except that neither pair logs an event.
      case 23:
      case 24:
      case 27:
      case 28:
        {
          User startedByUser2 = feedItem.getUser();

          if (feedItem.getComment() == null) {
            feedItem.getUserPost().setUserName(startedByUser2.getName());
            feedItem.getUserPost().setAvatarUrl(startedByUser2.getAvatarUrl());
            feedItem.getUserPost().setBadge(startedByUser2.getBadge());
            getApp().getDataStore().register(feedItem.getUserPost());
            navigateToDestination(UserPostFragment.newPostFragment(feedItem.getUserPost().getId()));
          } else {
            navigateToDestination(UserPostFragment.newCommentFragment(feedItem.getUserPost().getId(), feedItem.getComment().getId()));
          }
        }
        break;
      case 202:
        getApp().getEventsLogger().logEvent("feed_open_post");
        navigateToDestination(DiscussionThreadFragment.newFindPostScreen(feedItem.getPost().getParentId(), feedItem.getPost().getId(), true));
        break;
      case 303:
      case 304:
        getApp().getEventsLogger().logEvent("feed_open_comment");
        Code publicCode = feedItem.getCode();
        navigateToDestination(CodeSession.forCodeWithComments(
            publicCode.getId(),
            publicCode.getPublicId(),
            publicCode.getLanguage(),
            publicCode.getUserId(),
            feedItem.getComment().getId()));
        break;
    }
  }

  /**
   * These FeedActions methods do nothing on this screen.
   */
  @Override
  public void openProfile(FeedItem feedItem, User partnerUser) {}

  @Override
  public void followUser(Profile profile, ProfileListAdapter followAdapter) {}

  @Override
  public void setFilterActive(boolean show) {}

  @Override
  public void openCreatePost() {}

  @Override
  public void onLoadMore() {
    // While offline, reaching the end of the list starts no request.
    if (!getApp().getWebService().isNetworkAvailable()) return;
    fetchPage();
  }

  /**
   * Swipe refresh is wired straight to refreshFeed in onCreateView, so this callback stays empty.
   */
  @Override
  public void onRefresh() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    adapter = new FeedAdapter(getApp().getWorkManager());
    adapter.setListener(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_comments, container, false);
    noResultsView = view.findViewById(R.id.no_results);
    recyclerViewHeader = view.findViewById(R.id.recycler_view_header);

    loadingView = view.findViewById(R.id.loading_view);
    loadingView.setLayout(R.layout.view_feed_item_placeholder);
    loadingView.setErrorRes(R.string.error_unknown_text);
    // Retry and swipe both clear the list. Only retry brings up the loading view, because
    // refreshFeed loads with reset set and the view model posts neither 1 nor 13.
    loadingView.setOnRetryListener(() -> viewModel.requestAds());

    refreshLayout = view.findViewById(R.id.forum_refresh_layout);
    refreshLayout.setOnRefreshListener(() -> viewModel.refreshFeed());

    recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setAdapter(adapter);
    recyclerView.addItemDecoration(new LinearDividerDecoration(getMainActivity(), LinearLayoutManager.VERTICAL));

    setupFilterSpinner(view);

    observeViewModel();

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    viewModel.releaseAds();
    // The adapter outlives the view, so it is detached from the RecyclerView being destroyed.
    recyclerView.setAdapter(null);
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
    // setFilter ignores a value equal to the current one, so the spinner's first selection reloads
    // only if its filter differs.
    int filter = getResources().getIntArray(R.array.user_comment_filters)[position];
    viewModel.setFilter(filter);
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Runs after onCreateView, when both the RecyclerView and the loading view exist.
    recyclerViewHeader.attachTo(recyclerView, loadingView);
  }
}
