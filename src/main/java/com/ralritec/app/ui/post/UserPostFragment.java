/*
 * Shows one user post with a paged list of comments and replies under it, and lets the user write,
 * edit, vote on, delete or report comments and act on the post itself. The post comes from the app
 * data store when one was registered there; otherwise loadPost fetches it by id and then calls
 * fetchPage, which runs loadComments. Later pages come through onLoadMore, earlier pages through
 * onLoadTop, and reply pages through onLoadMoreReplies. New comments, edits and votes change the
 * adapter first and are undone when the request fails. The reply input bar is governed by
 * replyMode, inputVisible and keyboardShown, which onGlobalLayout updates from the view height.
 */
package com.ralritec.app.ui.post;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.auth.LoginFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.base.ForumHost;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.common.dialog.DraweeDialog;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.ReportDialog;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.navigation.SimpleDestination;
import com.ralritec.app.ui.common.widgets.FabController;
import com.ralritec.app.ui.common.widgets.MentionSearch;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.ui.discussion.PostPickerFragment;
import com.ralritec.app.ui.follow.UpvotesFragment;
import com.ralritec.app.ui.playground.CodePickerFragment;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.app.views.MentionAutoComlateView;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.ConnectionModel;
import com.ralritec.core.models.LessonComment;
import com.ralritec.core.models.UserPost;
import com.ralritec.core.web.LessonCommentResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.UserPostResult;

import app.courses.ConnectionLiveData;
import app.courses.CurrentUser;
import app.bundle.BundleBuilder;
import app.bundle.StringUtils;

import java.util.Date;

/**
 * Serves as the adapter's action listener, the click handler for the input bar buttons, the layout
 * listener used to detect the soft keyboard, the click listener for the post's popup menu and the
 * client of the floating button controller.
 */
public class UserPostFragment extends InfiniteScrollingFragment implements
        PostCommentsAdapter.PostActionListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        PopupMenu.OnMenuItemClickListener, FabController.FabClient {

    /**
     * Sent as the count of every comment and reply request. A response with fewer items than this
     * marks the end of that list, so 20 returned means more may follow and 13 returned means the
     * end was reached.
     */
    private static final int ITEMS_PER_PAGE = 20;

    /**
     * Request codes handed to navigateForResult; onActivityResult uses them to decide where the
     * returned link goes, the main input for this one and the edited comment for the next.
     */
    private static final int REQUEST_CODE_INSERT_CODE = 31790;
    private static final int REQUEST_CODE_INSERT_POST = 31791;

    /**
     * Comment list and full-screen loading indicator; loadingView's mode is also read by
     * updateNoCommentsView.
     */
    protected RecyclerView recyclerView;
    protected LoadingView loadingView;

    /**
     * Placeholder shown only when loadingView is in mode 0 and the adapter holds no items.
     */
    private View noCommentsView;
    /**
     * Working post shown in the adapter's header; it is set to null by refreshNow so the next
     * loadComments fetches the post before any comments.
     */
    private UserPost post;
    /**
     * Instance taken from the data store in onCreate; after loadPost swaps post for the server
     * copy, syncPostCopy and the view model observer keep copying votes, text and comment count
     * back onto it.
     */
    private UserPost originalPost;
    private PostCommentsAdapter adapter;
    AvatarDraweeView avatarView;
    ImageButton attachButton;
    ImageButton postButton;
    private MentionAutoComlateView inputView;
    private View postContainer;
    private LinearLayoutManager layoutManager;
    /**
     * True while the input bar is treated as open; updateScrollState calls onStateChanged rather
     * than onDismiss while it is set.
     */
    private boolean inputVisible;
    /**
     * True from enterReplyMode until the bar is closed; both top-level comments and replies use
     * it, with replyTarget telling them apart.
     */
    private boolean replyMode;
    private Snackbar snackbar;
    /**
     * Comment whose edit text receives a link picked through startAttach; null when the attach
     * button of the main input opened the menu.
     */
    private LessonComment pendingComment;
    /**
     * Becomes true once onGlobalLayout sees the keyboard and stays true until exitReplyMode or
     * cancelReplyOrInput clears it, so a later hide of the keyboard can be told apart from one
     * that was never shown.
     */
    private boolean keyboardShown;
    /**
     * Height seen at the previous global layout; equal heights return early so repeated layout
     * passes do no work.
     */
    private int lastLayoutHeight;
    /**
     * Set when a page returns fewer than ITEMS_PER_PAGE comments; loadComments then stops
     * requesting and only refreshes the empty state.
     */
    private boolean reachedEnd;
    private boolean reachedTop;
    /**
     * Set while the list was opened around findCommentId; it also locks replies in the adapter
     * through setTopLoading and keeps reachedTop from being set.
     */
    private boolean topLoading;
    private boolean postLoading;
    /**
     * Ordering chosen for this screen, reapplied by loadPost to each freshly loaded post; null
     * means the server's ordering is kept.
     */
    private Integer ordering;
    private boolean commentsLoading;

    /**
     * Comment being replied to; null means a top-level comment. submitComment resolves it to its
     * top-level parent before sending.
     */
    private LessonComment replyTarget;
    /**
     * Post the popup menu was last opened for; onMenuItemClick acts on it and ignores clicks while
     * it is null.
     */
    private UserPost contextPost;
    private int postId;
    private PostViewModel viewModel;
    private LoadingDialog loadingDialog;
    /**
     * Id of a comment to locate, read from the arguments; it is sent as findPostId with page
     * requests and reset to 0 after the first scroll to it or when all comments are shown.
     */
    private int findCommentId;

    /**
     * Counters used to drop stale responses: each request increments its counter and captures the
     * value, and the response is ignored if the counter has moved on. resetState also bumps
     * commentRequestId, so any comment page still in flight is discarded.
     */
    private int commentRequestId = 1;
    private int postRequestId = 1;
    View invalidMessageView;
    SwipeRefreshLayout refreshLayout;

    /**
     * Central page loader for top-level comments. It does nothing while a post or comment request
     * is running, loads the post first when none is held (loadPost calls fetchPage on success,
     * which comes back here), and otherwise asks the adapter for the next index and requests that
     * page. With fresh set, the old list is cleared only when the new page arrives.
     */
    private void loadComments(boolean fresh) {
        if (postLoading || commentsLoading) return;

        if (reachedEnd) {
            updateEmptyState(true);
            return;
        }

        if (post == null) {
            loadPost(fresh);
            return;
        }

        commentsLoading = true;
        final int requestId = ++commentRequestId;
        // The adapter supplies the next server index; -1 means there is nothing to request, so the
        // loading flag is released at once.
        int index = adapter.getNextIndex();
        if (index == -1) {
            commentsLoading = false;
            return;
        }

        // A positive index appends to an existing list and shows the footer spinner, except on a
        // fresh reload; index 0 puts the adapter's load-more state to 1 instead.
        if (index > 0) {
            if (!fresh) adapter.showFooter();
        } else adapter.setLoadMoreState(1);

        updateNoCommentsView();

        requestComments(index, new Response.Listener<LessonCommentResult>() {
            @Override
            public void onResponse(LessonCommentResult result) {
                // A newer request or a resetState has moved commentRequestId on, so this page
                // belongs to an outdated list and is dropped.
                if (requestId != commentRequestId) return;
                commentsLoading = false;
                if (result.isSuccessful()) {
                    // Clearing here rather than before the request keeps the old comments on
                    // screen until the replacement page has arrived.
                    if (fresh) resetState();
                    // Counts 0 when the adapter has no comment yet (only the header or nothing),
                    // so the top-load state below is set only when the first page lands.
                    int prevItems;
                    if (adapter.findFirstComment() == null) prevItems = 0;
                    else prevItems = adapter.getItemCount();

                    adapter.addComments(result.getComments());
                    // E.g. a page of 20 keeps paging on, a page of 7 stops further requests.
                    reachedEnd = result.getComments().size() < ITEMS_PER_PAGE;

                    // When looking for a comment and the second returned item has a parent id
                    // above 0, the page is a window around that reply rather than the start of the
                    // list, so top loading is switched on. The loop then finds the target from
                    // position 1; if it lies among the last ten items (for 20 items, past position
                    // 10), the first comment's reply loader is marked as having reached its end.
                    if (findCommentId > 0 && result.getComments().size() >= 2 && result.getComments().get(1).getParentId() > 0) {
                        setTopLoading(true);
                        int p = 1;
                        while (p < result.getComments().size() && result.getComments().get(p).getId() != findCommentId) p++;
                        p = p == result.getComments().size() ? -1 : p;
                        if (p != -1) {
                            if (p > result.getComments().size() - 10) {
                                result.getComments().get(0).getLoader().setReachedEnd(true);
                            }
                        }

                    }

                    // Outside of find mode, a first comment with server index 0 means nothing
                    // earlier exists.
                    if (!topLoading && result.getComments().size() > 0 && result.getComments().get(0).getIndex() == 0) {
                        reachedTop = true;
                    }
                    // Only for the first page: the adapter's top load state becomes 0 when the top
                    // is reached and 2 when earlier comments may still be loaded.
                    if (prevItems == 0 && !topLoading && adapter.getItemCount() > 0 && adapter.findFirstComment() != null) {
                        adapter.setLoadState(reachedTop ? 0 : 2);
                    }
                    adapter.setLoadMoreState(0);

                    // Runs after the page is in the adapter, so the target comment can be found by
                    // its stable id.
                    scrollToFindComment();

                } else {
                    // A failure with more than two items keeps the list and only shows the
                    // snackbar; with two or fewer the adapter's load-more state is set to 3.
                    if (adapter.getItemCount() > 2) {
                        showConnectionError();
                        adapter.setLoadMoreState(0);
                    } else {
                        adapter.setLoadMoreState(3);
                    }
                }

                // Hides the footer and puts loadingView into its error mode only when the request
                // failed and the adapter is empty.
                updateEmptyState(result.isSuccessful());
                if (result.isSuccessful()) {
                    updateNoCommentsView();
                }
            }
        });

    }

    /**
     * Fetches the post by postId and, on success, replaces post, copies it back to originalPost,
     * reapplies the chosen ordering, hands it to the adapter and starts the first comment page.
     * The full-screen mode 1 is shown only on a first load with nothing displayed, so a refresh or
     * a stored post stays visible.
     */
    private void loadPost(boolean refresh) {
        if (postLoading) return;
        final int requestId = ++postRequestId;
        invalidMessageView.setVisibility(View.GONE);
        postLoading = true;
        if (!refresh && post == null) loadingView.setMode(1);
        onStateChanged();
        getApp().getWebService().request(UserPostResult.class, "Profile/GetPost",
                ParamMap.create().add("id", postId),
                new Response.Listener<UserPostResult>() {
                    @Override
                    public void onResponse(UserPostResult result) {
                        // Besides stale responses, responses that arrive after the view is gone
                        // are dropped, since they touch views.
                        if (requestId != postRequestId || !isViewActive()) return;
                        postLoading = false;
                        // The swipe-refresh spinner is stopped for every outcome, including
                        // errors.
                        refreshLayout.setRefreshing(false);
                        if (result.isSuccessful()) {
                            loadingView.setMode(0);
                            post = result.getPost();
                            syncPostCopy();
                            // The server copy carries its own ordering; reapplying the field keeps
                            // a choice made through onOrderingChanged or forced by find mode.
                            if (ordering != null) post.setOrdering(ordering);
                            adapter.setUserPost(post);
                            // Comments are loaded only now that post is set; loadComments would
                            // otherwise call loadPost again.
                            fetchPage();
                            // onCreateOptionsMenu inflates the share menu only when post is
                            // non-null, so the menu is rebuilt once it is.
                            getActivity().invalidateOptionsMenu();
                        } else if (result.getError().hasFault(512)) {
                            adapter.clearAll();
                            loadingView.setMode(0);
                            invalidMessageView.setVisibility(View.VISIBLE);
                        } else if (post == null) {
                            loadingView.setMode(2);
                        }
                    }
                });
    }

    /**
     * Only clears the reply highlight on the target and redraws it; replyTarget itself is kept,
     * which submitComment relies on after exitReplyMode.
     */
    private void cancelReply() {
        if (replyTarget != null) {
            replyTarget.setReplyMode(false);
            adapter.notifyItemChangedFor(replyTarget);
        }
    }

    /**
     * Destination that opens a post and jumps to one comment; onCreate reads both arguments, with
     * find_comment_id defaulting to 0.
     */
    public static Destination newCommentFragment(int postId, int commentId) {
        SimpleDestination destination = SimpleDestination.of(UserPostFragment.class);
        BundleBuilder builder = new BundleBuilder();
        builder.putInt("post_id", postId);
        builder.putInt("find_comment_id", commentId);
        destination.withArgs(builder.getBundle());
        return destination;
    }

    /**
     * Destination for a post without a target comment.
     */
    public static Destination newPostFragment(int postId) {
        SimpleDestination destination = SimpleDestination.of(UserPostFragment.class);
        BundleBuilder builder = new BundleBuilder();
        builder.putInt("post_id", postId);
        destination.withArgs(builder.getBundle());
        return destination;
    }

    /**
     * Puts the comment into inline edit mode with any old validation error cleared; the adapter is
     * told to scroll the highlighted item into view when it rebinds.
     */
    private void startEditComment(LessonComment comment) {
        comment.setInEditMode(true);
        comment.setValidationError(null);
        adapter.setScrollToHighlight(true);
        adapter.notifyItemChanged(adapter.indexOfItem(comment));
    }

    /**
     * Adds the user's comment to the list at once as a placeholder, then sends it. On success the
     * placeholder takes the server id and the comment count is refreshed; on failure it is removed
     * and the snackbar shown.
     */
    private void submitComment() {
        // Read before exitReplyMode, which empties the input.
        final String message = inputView.getTextWithTags().trim();
        // Replies are attached to the top-level comment of the thread, even when the user replied
        // to a reply.
        LessonComment parent = adapter.findTopParent(replyTarget);
        final Integer parentId;
        exitReplyMode();
        final CurrentUser currentUser = getApp().getUserManager();
        // Placeholder filled from the current user with a temporary stable id from the adapter, so
        // it can be drawn and later found before the server id is known.
        final LessonComment pendingComment = new LessonComment();
        pendingComment.setStableId(adapter.nextTempId());
        pendingComment.setMessage(message);
        pendingComment.setDate(new Date());
        pendingComment.setUserId(currentUser.getUserId());
        pendingComment.setBadge(currentUser.getBadge());
        pendingComment.setUserName(currentUser.getUserName());
        pendingComment.setAvatarUrl(currentUser.getAvatarUrl());

        if (parent != null) {
            pendingComment.setParentId(parent.getId());
            parentId = parent.getId();
            // Forced-down items are kept where they were inserted instead of being placed by the
            // normal order.
            pendingComment.setForceDown(true);
            adapter.addReply(parent, pendingComment);
        } else {
            parentId = null;
            // With ordering 2 the comment is placed by votes; if the adapter cannot place it that
            // way it is appended at the end and forced down. Every other ordering puts it first.
            if (post.getOrdering() == 2) {
                if (!adapter.insertByVotes(pendingComment)) {
                    pendingComment.setForceDown(true);
                    adapter.appendComment(pendingComment);
                }
            } else {
                adapter.prependComment(pendingComment);
            }
        }

        updateNoCommentsView();
        updateScrollState();

        // The position is looked up after the insert; the scroll is posted 300 ms later so it runs
        // after the adapter change has been laid out.
        int position = adapter.indexOfItem(pendingComment);
        if (position != -1) {
            recyclerView.postDelayed(() -> recyclerView.smoothScrollToPosition(position), 300);
        }

        getApp().getWebService().request(LessonCommentResult.class, commentCreateEndpoint(),
                postParams().add("parentId", parentId).add("message", message),
                new Response.Listener<LessonCommentResult>() {
                    @Override
                    public void onResponse(LessonCommentResult result) {
                        if (result.isSuccessful()) {
                            // From here on the placeholder carries the real id, so later edits,
                            // votes and deletes target the stored comment.
                            pendingComment.setId(result.getComment().getId());
                            refreshPost();
                        } else {
                            showConnectionError();
                            adapter.removeComment(pendingComment);
                        }
                    }
                });
    }

    /**
     * Owners and admins get the delete or remove confirmation (remove when an admin acts on
     * someone else's post); moderators can only file a removal request as a report with reason 100
     * and item type 9; anyone else gets no action.
     */
    private void handlePostRemoval(final UserPost post) {
        CurrentUser currentUser = getApp().getUserManager();
        if (currentUser.getUserId() == post.getUserId() || currentUser.isAdmin()) {
            confirmPostDeletion(post, currentUser.getUserId() != post.getUserId());
        } else if (currentUser.isModerator()) {
            MessageDialog.createWithOptions(getContext(),
                    R.string.forum_request_removal_prompt_title, R.string.forum_request_removal_prompt_text,
                    R.string.action_confirm, R.string.action_cancel,
                    new MessageDialog.ResultListener() {
                        @Override
                        public void onResult(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // A local loading dialog covers the report request and is
                                // dismissed in the response whatever the result.
                                final LoadingDialog loadingDialog = new LoadingDialog();
                                loadingDialog.showDialog(getChildFragmentManager());
                                getApp().getWebService().request(ServiceResult.class, "ReportItem",
                                        ParamMap.create().add("reason", 100)
                                                .add("itemId", post.getId())
                                                .add("itemType", 9),
                                        new Response.Listener<ServiceResult>() {
                                            @Override
                                            public void onResponse(ServiceResult result) {
                                                loadingDialog.dismiss();
                                                if (result.isSuccessful()) {
                                                    MessageDialog.create(getContext(), R.string.report_successful_title, R.string.report_successful_message,
                                                            R.string.action_close).showDialog(getChildFragmentManager());
                                                } else {
                                                    MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                                                }
                                            }
                                        });
                            }
                        }
                    })
                    .showDialog(getChildFragmentManager());
        }
    }

    /**
     * Opens the post editor with the post id, an edit flag and the current text. The post is
     * registered in the app data store, the same store onCreate reads its post from.
     */
    private void editPost(UserPost post) {
        App.getInstance().getEventsLogger().logEvent("edit_user_post");
        BundleBuilder builder = new BundleBuilder();
        builder.putInt("id", post.getId());
        builder.putBoolean("edit", true);
        builder.putString("message", post.getMessage());
        App.getInstance().getDataStore().register(post);
        SimpleDestination destination = SimpleDestination.of(CreatePostFragment.class);
        destination.withArgs(builder.getBundle());
        navigateToDestination(destination);
    }

    /**
     * Tints the send button with the theme's colored text color when enabled and gray when
     * disabled; mutate keeps the color filter from reaching other users of the same drawable.
     */
    private void setPostButtonEnabled(boolean enabled) {
        postButton.setEnabled(enabled);
        if (enabled) {
            int color = ColorUtils.resolveThemeColor(postButton.getContext(), R.attr.textColorPrimaryColoredDark);
            postButton.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            int color = getResources().getColor(R.color.gray);
            postButton.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Confirmation for deleting a comment; removal switches the texts to the remove wording used
     * when acting on someone else's comment. The comment leaves the list as soon as the user
     * confirms, before the server answers.
     */
    private void confirmCommentDeletion(final LessonComment comment, final boolean removal) {
        MessageDialog.createWithOptions(getContext(),
                removal ? R.string.lesson_comment_remove_title : R.string.lesson_comment_delete_title,
                removal ? R.string.lesson_comment_remove_message : R.string.lesson_comment_delete_message,
                removal ? R.string.action_remove : R.string.action_delete,
                R.string.action_cancel,
                new MessageDialog.ResultListener() {
                    @Override
                    public void onResult(int which) {
                        // Cancel and dismiss leave everything as it was.
                        if (which != DialogInterface.BUTTON_POSITIVE) return;
                        adapter.removeComment(comment);
                        comment.getLoadedReplies().size();
                        updateNoCommentsView();

                        // Deletion is sent by comment id to the overridable delete endpoint.
                        getApp().getWebService().request(ServiceResult.class, commentDeleteEndpoint(),
                                ParamMap.create().add("id", comment.getId()),
                                new Response.Listener<ServiceResult>() {
                                    @Override
                                    public void onResponse(ServiceResult serviceResult) {
                                        if (!isViewActive()) return;
                                        // On failure the comment's reply loader and loaded replies
                                        // are reset and the snackbar shown.
                                        if (!serviceResult.isSuccessful()) {
                                            comment.getLoader().setReachedEnd(false);
                                            comment.getLoader().setLoading(false);
                                            comment.getLoadedReplies().clear();
                                            showConnectionError();
                                            updateNoCommentsView();
                                        } else {
                                            // On success only the post's comment count is
                                            // reloaded, through the view model.
                                            refreshPost();
                                        }
                                    }
                                });
                    }
                })
                .showDialog(getChildFragmentManager());
    }

    /**
     * Confirmation for deleting the post; the actual request runs in the view model, whose
     * progress arrives through the getCurrentPage observer.
     */
    private void confirmPostDeletion(final UserPost post, final boolean removal) {
        MessageDialog.createWithOptions(getContext(),
                removal ? R.string.forum_remove_prompt_title : R.string.forum_delete_prompt_title,
                removal ? R.string.forum_remove_prompt_text : R.string.forum_delete_prompt_text,
                removal ? R.string.action_remove : R.string.action_delete,
                R.string.action_cancel, new MessageDialog.ResultListener() {
                    @Override
                    public void onResult(int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) return;
                        // The reply target is dropped so nothing keeps pointing at a comment of a
                        // post being deleted.
                        replyTarget = null;
                        viewModel.deletePost(post);
                    }
                })
                .showDialog(getChildFragmentManager());
    }

    /**
     * Finds the comment by stable id, highlights it and scrolls to it; a comment not in the list
     * leaves the screen untouched.
     */
    private void scrollToComment(int id) {
        int position = adapter.positionOfStableId(id);
        if (position >= 0) {
            adapter.highlightComment(id);
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * Opens the input bar for a top-level comment when comment is null, or for a reply otherwise.
     * Replying to another user inserts a mention token for them, marks the comment as the reply
     * target and scrolls it to the top of the list after 300 ms. The keyboard is shown and the bar
     * marked visible in both cases.
     */
    private void enterReplyMode(LessonComment comment) {

        // Clears the highlight of a previous reply target so only one comment is shown in reply
        // mode.
        if (replyMode) {
            cancelReply();
        }

        replyTarget = comment;
        if (comment == null) {
            inputView.setHint(getString(R.string.lesson_comment_input_hint));
        } else {
            inputView.setHint(getString(R.string.lesson_comment_reply_input_hint));
            // No mention is inserted when replying to one's own comment.
            if (comment.getUserId() != getApp().getUserManager().getUserId()) {
                inputView.completeToken(comment.getUserId(), comment.getUserName());
            }
            comment.setReplyMode(true);
            adapter.notifyItemChangedFor(comment);
            final int position = adapter.indexOfItem(comment);
            recyclerView.postDelayed(() -> ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0), 300);
        }
        postContainer.setVisibility(View.VISIBLE);
        getApp().showKeyboard(inputView);
        inputVisible = true;
        onStateChanged();
        replyMode = true;
    }

    /**
     * Hides the footer and picks loadingView's mode: 0 after success or when items remain, 2 only
     * for a failure with an empty adapter.
     */
    private void updateEmptyState(boolean success) {
        adapter.hideFooter();
        loadingView.setMode(success || adapter.getItemCount() > 0 ? 0 : 2);
    }

    /**
     * At most one no-connection snackbar is shown at a time, and none once the fragment has no
     * view.
     */
    private void showConnectionError() {
        if (snackbar != null && snackbar.isShown()) return;
        View view = getView();
        if (view != null) {
            snackbar = Snackbar.make(view, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    /**
     * Returns false for a logged-in user; otherwise shows a prompt offering the login page and
     * returns true so the caller stops.
     */
    private boolean requireLogin() {
        if (getApp().getUserManager().isLoggedIn()) return false;
        MessageDialog.createWithOptions(getContext(),
                R.string.quiz_login_hint_title, R.string.lesson_comment_not_signed_in,
                R.string.action_login, R.string.action_not_now,
                new MessageDialog.ResultListener() {
                    @Override
                    public void onResult(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            navigateToPage(LoginFragment.class);
                        }
                    }
                })
                .showDialog(getChildFragmentManager());
        return true;
    }

    /**
     * Closes the input bar completely: clears keyboard state, hides the keyboard, empties the
     * text, hides the container and clears the reply highlight. It does nothing outside reply
     * mode.
     */
    private void exitReplyMode() {
        if (!replyMode) return;
        replyMode = false;
        keyboardShown = false;
        getApp().hideKeyboard();
        inputView.setText("");
        postContainer.setVisibility(View.GONE);
        inputVisible = false;
        onDismiss();
        cancelReply();
    }

    /**
     * Binds to the fragment's view model and observes it with the view lifecycle owner, so the
     * observers end with the view.
     */
    private void observeViewModel() {
        viewModel = ViewModelProviders.of(this).get(PostViewModel.class);

        // Status values reported by the view model: 1 opens a loading dialog, 0 closes it, 6
        // closes it and shows the no-connection dialog, and 5 records a back target and clears the
        // back stack when a post menu was used.
        viewModel.getCurrentPage().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer status) {
                if (!isViewActive()) return;
                switch (status) {
                    case 0:
                        if (loadingDialog != null) loadingDialog.dismiss();
                        break;
                    case 5:
                        if (contextPost != null && contextPost instanceof UserPost) {
                            getApp().getCurrentActivity().recordBackTarget();
                            clearBackStack();
                        }
                        break;
                    case 1:
                        loadingDialog = new LoadingDialog();
                        loadingDialog.showDialog(getChildFragmentManager());
                        break;
                    case 6:
                        if (loadingDialog != null) loadingDialog.dismiss();
                        MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                        break;
                }
            }
        });

        // Receives the post after loadCommentCount; its comment count is copied to originalPost
        // and shown in the header.
        viewModel.getPostsLiveData().observe(getViewLifecycleOwner(), new Observer<UserPost>() {
            @Override
            public void onChanged(UserPost post) {
                if (!isViewActive()) return;
                if (originalPost != null) originalPost.setComments(post.getComments());
                updateCommentCount(post.getComments());
            }
        });

    }

    /**
     * Asks the view model for the current comment count; the answer arrives through the
     * getPostsLiveData observer. Nothing happens before the post is loaded.
     */
    private void refreshPost() {
        if (post == null) return;
        viewModel.loadCommentCount(post);
    }

    /**
     * The placeholder needs both conditions: loadingView in mode 0 and an empty adapter, so it
     * never sits on top of the loading or error state.
     */
    private void updateNoCommentsView() {
        boolean visible = loadingView.getMode() == 0 && adapter.getItemCount() == 0;
        noCommentsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the flag and the adapter's reply lock in step.
     */
    private void setTopLoading(boolean loading) {
        this.topLoading = loading;
        adapter.setRepliesLocked(loading);
    }

    /**
     * Writes the count into post and rebinds only position 0 with a payload; skipped while the
     * adapter is empty.
     */
    private void updateCommentCount(int comments) {
        if (post != null && adapter.getItemCount() > 0) {
            post.setComments(comments);
            adapter.notifyItemChanged(0, "payload_comments");
        }
    }

    /**
     * Copies image, text, comment count, vote, vote total and background from post to
     * originalPost. Before any reload both fields hold the same object, and nothing happens when
     * either is null.
     */
    private void syncPostCopy() {
        if (post != null && originalPost != null) {
            originalPost.setImageUrl(post.getImageUrl());
            originalPost.setMessage(post.getMessage());
            originalPost.setComments(post.getComments());
            originalPost.setVote(post.getVote());
            originalPost.setVotes(post.getVotes());
            originalPost.setBackground(post.getBackground());
        }
    }

    /**
     * An open input bar always calls onStateChanged; otherwise onDismiss is called once the list
     * is scrolled past its first item and onStateChanged while it is at the top.
     */
    private void updateScrollState() {
        if (inputVisible) {
            onStateChanged();
        } else if (layoutManager.findLastVisibleItemPosition() > 0) {
            onDismiss();
        } else {
            onStateChanged();
        }
    }

    /**
     * Shared end of inline editing: closes any reply input, marks the bar hidden and updates the
     * floating state from the scroll position.
     */
    private void finishEdit() {
        cancelReplyOrInput();
        inputVisible = false;
        updateScrollState();
    }

    /**
     * Icon resource supplied to the floating button controller.
     */
    @Override
    public int getIconRes() {
        return R.drawable.ic_add_white;
    }

    /**
     * Besides the base refresh, closes the input, clears all comment state and drops the post so
     * the next load starts with loadPost.
     */
    @Override
    public void refreshNow() {
        super.refreshNow();
        cancelReplyOrInput();
        resetState();
        post = null;
    }

    /**
     * Builds a page request from the index, ITEMS_PER_PAGE and the post's ordering, adding
     * findPostId while a target comment is being looked for. Subclasses can change the base
     * parameters and endpoint.
     */
    protected void requestComments(int index, Response.Listener<LessonCommentResult> listener) {
        ParamMap params = baseParams().add("index", index).add("count", ITEMS_PER_PAGE)
                .add("orderBy", post.getOrdering());
        if (findCommentId > 0) params.add("findPostId", findCommentId);
        getApp().getWebService().request(LessonCommentResult.class, commentsEndpoint(), params, listener);
    }

    /**
     * Base class hook for the next page; it never asks for a fresh reload.
     */
    @Override
    protected void fetchPage() {
        loadComments(false);
    }

    /**
     * Every scroll updates the floating state after the base class handling.
     */
    @Override
    protected void onListScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onListScrolled(recyclerView, dx, dy);
        updateScrollState();
    }

    /**
     * One-shot: the target id is cleared after the first attempt, whether or not the comment was
     * found.
     */
    protected void scrollToFindComment() {
        if (findCommentId > 0) {
            scrollToComment(findCommentId);
            findCommentId = 0;
        }
    }

    /**
     * Owners, admins and every user on a read-only screen get the delete confirmation, worded as
     * removal when the comment is someone else's. Moderators can only file a removal report with
     * reason 100 and the overridable item type; other users get no action.
     */
    public void handleCommentDelete(final LessonComment comment) {
        CurrentUser currentUser = getApp().getUserManager();
        if (currentUser.getUserId() == comment.getUserId() ||
                isReadOnly() ||
                currentUser.isAdmin()) {
            confirmCommentDeletion(comment, currentUser.getUserId() != comment.getUserId());
        } else if (currentUser.isModerator()) {
            MessageDialog.createWithOptions(getContext(),
                    R.string.lesson_comment_request_removal_title, R.string.lesson_comment_request_removal_message,
                    R.string.action_confirm, R.string.action_cancel,
                    new MessageDialog.ResultListener() {
                        @Override
                        public void onResult(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                final LoadingDialog loadingDialog = new LoadingDialog();
                                loadingDialog.showDialog(getChildFragmentManager());
                                getApp().getWebService().request(ServiceResult.class, "ReportItem",
                                        ParamMap.create().add("reason", 100)
                                                .add("itemId", comment.getId())
                                                .add("itemType", reportItemType()),
                                        new Response.Listener<ServiceResult>() {
                                            @Override
                                            public void onResponse(ServiceResult result) {
                                                loadingDialog.dismiss();
                                                if (result.isSuccessful()) {
                                                    MessageDialog.create(getContext(), R.string.report_successful_title, R.string.report_successful_message,
                                                            R.string.action_close).showDialog(getChildFragmentManager());
                                                } else {
                                                    MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                                                }
                                            }
                                        });
                            }
                        }
                    })
                    .showDialog(getChildFragmentManager());
        }
    }

    /**
     * Leaves find mode and rebuilds the list from the first page, clearing the adapter before the
     * request.
     */
    @Override
    public void showAllComments() {
        setTopLoading(false);
        findCommentId = 0;
        resetState();
        adapter.setUserPost(post);
        fetchPage();
    }

    /**
     * Builds the popup for the post header. The owner loses Report; for other posts admins see
     * Delete renamed to Remove, moderators see it as Request removal and everyone else loses it,
     * and Edit is hidden for all non-owners. The post is stored in contextPost for
     * onMenuItemClick.
     */
    @Override
    public void showPostMenu(View view, UserPost item) {
        contextPost = item;
        PopupMenu optionsMenu = new PopupMenu(getContext(), view);
        optionsMenu.setGravity(Gravity.END);
        Menu menu = optionsMenu.getMenu();
        optionsMenu.getMenuInflater().inflate(R.menu.forum_post, menu);
        if (item.getUserId() == getApp().getUserManager().getUserId()) {
            menu.findItem(R.id.action_report).setVisible(false);
        } else {
            if (getApp().getUserManager().isAdmin()) {
                menu.findItem(R.id.action_delete).setTitle(R.string.action_remove);
                menu.findItem(R.id.action_edit).setVisible(false);
            } else {
                menu.findItem(R.id.action_edit).setVisible(false);
                if (getApp().getUserManager().isModerator()) {
                    menu.findItem(R.id.action_delete).setTitle(R.string.action_request_removal);
                } else {
                    menu.findItem(R.id.action_delete).setVisible(false);
                }
            }
        }
        optionsMenu.setOnMenuItemClickListener(this);
        optionsMenu.show();
    }

    /**
     * Parameters for creating a comment; identical to baseParams here but overridable on their
     * own.
     */
    protected ParamMap postParams() {
        return ParamMap.create().add("postid", postId);
    }

    /**
     * Opens the voters list for the post with list type 6 and the staff flag.
     */
    @Override
    public void onPostVotesClick(UserPost item) {
        getApp().getEventsLogger().logEvent("user_post_show_votes");
        navigateToDestination(UpvotesFragment.createVotesPage(post.getId(),
                6, getApp().getUserManager().isStaff()));
    }

    /**
     * Fresh reload: the current comments stay until the first new page replaces them.
     */
    protected void reloadAll() {
        loadComments(true);
    }

    /**
     * Parameters shared by page, reply and top-load requests.
     */
    protected ParamMap baseParams() {
        return ParamMap.create().add("postid", postId);
    }

    /**
     * Reports a comment with the overridable item type.
     */
    protected void reportComment(LessonComment comment) {
        ReportDialog.showReportDialog((BaseActivity) getActivity(),
                comment.getId(), reportItemType());
    }

    /**
     * Each call creates a new helper; onCreateView calls it twice, once for the main input and
     * once for the adapter's edit fields.
     */
    protected MentionSearch mentionHelper() {
        return new MentionSearch(getApp(), "Discussion/SearchPostCommentMentionUsers", postId, null);
    }

    /**
     * Clears paging and loading flags, puts loadingView into mode 0 and empties the adapter.
     * Bumping commentRequestId makes any comment page still in flight stale.
     */
    public void resetState() {
        reachedEnd = false;
        reachedTop = false;
        commentsLoading = false;
        postLoading = false;
        inputVisible = false;
        loadingView.setMode(0);
        adapter.hideFooter();
        commentRequestId++;
        adapter.clearAll();
    }

    /**
     * Two-step close: if the keyboard was seen or the bar is hidden, only the keyboard and reply
     * highlight go, and reply mode and text stay. Otherwise the bar itself closes. So a first back
     * press with the keyboard up hides it, and a second one, with keyboardShown now false and the
     * bar visible, closes the bar.
     */
    public void cancelReplyOrInput() {
        if (!replyMode) return;
        if (keyboardShown || postContainer.getVisibility() != View.VISIBLE) {
            keyboardShown = false;
            getApp().hideKeyboard();
            cancelReply();
        } else {
            inputView.setText("");
            postContainer.setVisibility(View.GONE);
            replyMode = false;
            inputVisible = false;
            // onDismiss is called only when the list is scrolled past its first item, matching
            // updateScrollState.
            if (layoutManager.findLastVisibleItemPosition() > 0) {
                onDismiss();
            }
        }
    }

    /**
     * Opens the post editor prefilled with the given text, under request code 4376.
     */
    @Override
    public void sharePost(String text) {
        Bundle arguments = new Bundle();
        arguments.putString("prefill_text", text);
        navigateForResultWithBundle(CreatePostFragment.class, arguments, 4376);
    }

    /**
     * Shows the insert menu for either the main input (item null) or a comment being edited.
     * Picking a post opens the post picker; picking code opens the code picker only when that
     * level is unlocked, else a host activity that is a ForumHost shows its locked toast. The
     * given request code is passed through to the picker.
     */
    @Override
    public void startAttach(View view, final int requestCode, LessonComment item) {
        pendingComment = item;
        final PopupMenu optionsMenu = new PopupMenu(getContext(), view);
        Menu menu = optionsMenu.getMenu();
        optionsMenu.getMenuInflater().inflate(R.menu.discussion_post_insert_menu, menu);
        optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_insert_post:
                        navigateForResult(PostPickerFragment.class, requestCode);
                        return true;
                    case R.id.action_insert_code:
                        if (getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)) {
                            navigateForResult(CodePickerFragment.class, requestCode);
                        } else if (getActivity() instanceof ForumHost) {
                            ((ForumHost) getActivity()).showLockedToast();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        optionsMenu.show();
    }

    /**
     * Applies a comment vote at once and sends it. The total changes by the difference between the
     * new and old vote, e.g. old 1 and new -1 lowers it by 2. On failure the same difference is
     * added back and the error handed to VoteController. Logged-out users get a login prompt
     * instead.
     */
    @Override
    public void onCommentVote(final LessonComment comment, final int vote) {
        if (getApp().getUserManager().isLoggedIn()) {
            final int position = adapter.indexOfItem(comment);
            final int prevVote = comment.getVote();
            // A comment not found in the adapter is not changed locally, and the rollback below
            // then skips it too.
            if (position != -1) {
                comment.setVotes(comment.getVotes() + vote - prevVote);
                comment.setVote(vote);
                adapter.notifyItemChanged(position, "payload_vote");
            }

            if (vote > 0) {
                getApp().getEventsLogger().logEvent(getScreenName() + "_upvote");
            }

            if (vote < 0) {
                getApp().getEventsLogger().logEvent(getScreenName() + "_downvote");
            }

            getApp().getWebService().request(ServiceResult.class, voteEndpoint(),
                    ParamMap.create().add("id", comment.getId()).add("vote", vote),
                    new Response.Listener<ServiceResult>() {
                        @Override
                        public void onResponse(ServiceResult result) {
                            if (!result.isSuccessful()) {
                                if (position != -1) {
                                    comment.setVotes(comment.getVotes() + prevVote - vote);
                                    comment.setVote(prevVote);
                                    adapter.notifyItemChanged(position, "payload_vote");
                                }
                                VoteController.handleError(UserPostFragment.this, result);
                            }
                        }
                    });
        } else {
            MessageDialog.createWithOptions(getContext(),
                    R.string.forum_login_hint_title, R.string.forum_not_signed_in_to_vote,
                    R.string.action_login, R.string.action_cancel,
                    new MessageDialog.ResultListener() {
                        @Override
                        public void onResult(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Navigation to the login page is posted 10 ms later rather than
                                // run inside the dialog callback.
                                recyclerView.postDelayed(
                                        () -> navigateToPage(LoginFragment.class), 10);
                            }
                        }
                    })
                    .showDialog(getChildFragmentManager());
        }
    }

    @Override
    public void onReply(LessonComment comment) {
        // Logged-out users get the login prompt and no input bar.
        if (requireLogin()) return;
        enterReplyMode(comment);
    }

    /**
     * The view model is observed here because the observers use the view lifecycle owner, which
     * exists only once the view is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observeViewModel();
    }

    /**
     * Places a link returned by a picker. Results without data or without a data URI are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null || data.getData() == null) return;

        // A code link is appended to the main input, on a new line when the input already has
        // text.
        if (requestCode == REQUEST_CODE_INSERT_CODE) {
            Editable message = inputView.getText();
            if (!StringUtils.isBlank(message)) message.append("\n");
            message.append(data.getData().toString());
        } else if (requestCode == REQUEST_CODE_INSERT_POST) {
            if (pendingComment != null) {
                if (!StringUtils.isBlank(pendingComment.getEditMessage())) {
                    pendingComment.setEditMessage(pendingComment.getEditMessage() + "\n" + data.getData());
                } else {
                    pendingComment.setEditMessage(data.getData().toString());
                }
                adapter.notifyItemChanged(adapter.indexOfItem(pendingComment));
            }
        }
    }

    /**
     * Show all comments leaves find mode and starts a fresh reload that keeps the old list until
     * the new page arrives. The attach button opens the insert menu for the main input, and the
     * send button submits the comment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_all_comments_button:
                topLoading = false;
                findCommentId = 0;
                adapter.setRepliesLocked(false);
                reloadAll();
                break;
            case R.id.attach_button:
                startAttach(v, REQUEST_CODE_INSERT_CODE, null);
                break;
            case R.id.post_button:
                getApp().getEventsLogger().logEvent(getScreenName() + "_post");
                submitComment();
                break;
        }
    }

    /**
     * Reads the post id and optional target comment from the arguments and takes a stored post, if
     * any, into both post and originalPost. In find mode ordering is forced to 2, either on the
     * stored post now or through the ordering field for the post loaded later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.page_title_user_post);
        setHasOptionsMenu(true);

        postId = getArguments().getInt("post_id");
        findCommentId = getArguments().getInt("find_comment_id", 0);

        // The store may hold no post, in which case onViewCreated loads it by id.
        post = originalPost = getApp().getDataStore().get(UserPost.class);

        // The adapter is created once per fragment, not per view, so its items survive a view
        // recreation.
        adapter = new PostCommentsAdapter(getApp().getUserManager().getUserId());
        adapter.setListener(this);

        if (post != null) {
            if (findCommentId > 0) post.setOrdering(2);
            ordering = post.getOrdering();
            adapter.setUserPost(post);
        } else if (findCommentId > 0) {
            ordering = 2;
        }

        getLifecycle().addObserver(new TimeTrackerObserver("userPost"));
    }

    /**
     * Adds the share menu only once a post exists; loadPost invalidates the menu after it arrives.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (post != null) inflater.inflate(R.menu.discuss, menu);
    }

    /**
     * Inflates the layout and wires the input bar, comment list, loading view and swipe refresh.
     * The fields live on the fragment, so state such as replyMode and the adapter carries over
     * when the view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_post, container, false);

        attachButton = view.findViewById(R.id.attach_button);
        postButton = view.findViewById(R.id.post_button);
        avatarView = view.findViewById(R.id.post_avatar);
        refreshLayout = view.findViewById(R.id.forum_refresh_layout);
        invalidMessageView = view.findViewById(R.id.invalid_message);

        postContainer = view.findViewById(R.id.post_container);
        // Restores the bar's visibility from replyMode.
        postContainer.setVisibility(replyMode ? View.VISIBLE : View.GONE);

        inputView = view.findViewById(R.id.input_post);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text made only of whitespace keeps the send button disabled.
                boolean isValid = s.toString().trim().length() > 0;
                setPostButtonEnabled(isValid);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        inputView.setHelper(mentionHelper());
        postButton.setOnClickListener(this);

        noCommentsView = view.findViewById(R.id.no_comments);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(),
                LinearLayoutManager.VERTICAL));

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The adapter gets its own mention helper for inline comment edits.
        adapter.setMentionHelper(mentionHelper());

        avatarView.setUser(getApp().getUserManager().getProfile());
        avatarView.setImageURI(getApp().getUserManager().getAvatarUrl());

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        // Retry goes through loadComments, which fetches the post first when none is held.
        loadingView.setOnRetryListener(() -> loadComments(false));

        refreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color,
                R.color.app_accent_color, R.color.app_accent_color_700);
        // With a network, refreshNow clears everything and reloadAll then starts loading the post;
        // without one the spinner is simply stopped.
        refreshLayout.setOnRefreshListener(() -> {
            if (getApp().getWebService().isNetworkAvailable()) {
                refreshNow();
                reloadAll();
            } else {
                refreshLayout.setRefreshing(false);
            }
        });

        attachButton.setOnClickListener(this);
        int color = ColorUtils.resolveThemeColor(attachButton.getContext(), R.attr.textColorPrimaryColoredDark);
        attachButton.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Sending starts disabled until the text watcher sees real text.
        setPostButtonEnabled(false);

        return view;
    }

    /**
     * Detects the soft keyboard from the fragment view's height relative to the root view. E.g. a
     * 1200 px view in a 2000 px root gives 0.6, below 0.7, so the keyboard counts as shown.
     */
    @Override
    public void onGlobalLayout() {
        View rootView = getView();
        if (rootView != null) {
            int layoutHeight = rootView.getHeight();
            // Repeated layout passes at the same height leave the state untouched.
            if (lastLayoutHeight == layoutHeight) {
                return;
            }

            lastLayoutHeight = layoutHeight;
            // the view shrinking below 70% of the window height means the soft keyboard is open
            boolean isKeyboardShown = 1.0f * layoutHeight / getView().getRootView().getHeight() < 0.7f;
            // Sticky: once seen, the flag stays set until the input is closed.
            keyboardShown |= isKeyboardShown;

            // The keyboard was open during reply mode and is now gone, so the same two-step close
            // as the back button runs.
            if (!isKeyboardShown && replyMode && keyboardShown) {
                cancelReplyOrInput();
            } else if (isKeyboardShown || replyMode) {
                inputVisible = true;
                onStateChanged();
            } else {
                inputVisible = false;
                updateScrollState();
            }
        }
    }

    /**
     * Handles the post popup built by showPostMenu. Copy puts the formatted text on the clipboard
     * with the raw message as its label; Report uses item type 9; Delete goes through the role
     * checks in handlePostRemoval.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // No post means the menu was not opened through showPostMenu, so the click is not
        // consumed.
        if (contextPost == null) return false;
        switch (item.getItemId()) {
            case R.id.action_copy:
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(contextPost.getMessage(), TextFormatter
                        .format(getContext(), contextPost.getMessage(), false).toString());
                clipboard.setPrimaryClip(clip);
                break;
            case R.id.action_edit:
                editPost(contextPost);
                break;
            case R.id.action_report:
                ReportDialog.showReportDialog((BaseActivity) getActivity(),
                        contextPost.getId(), 9);
                break;
            case R.id.action_delete:
                handlePostRemoval(contextPost);
                break;
        }
        return true;
    }

    /**
     * Share sends a text built from a string resource and a link containing postId; other items go
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            getApp().getEventsLogger().logEvent("user_post_share_post");
            ShareUtils.shareText(null, getString(R.string.discussion_post_share_text,
                    "https://www.codeschool.example/post/" + postId + "/?ref=app"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends input focus on the activity and removes the keyboard listener, paired with onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        getApp().getCurrentActivity().endInputFocus();

        View view = getView();
        if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Registers the keyboard listener again and copies any changes to the stored post, since the
     * post may have changed while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        getApp().getCurrentActivity().beginInputFocus();

        View view = getView();
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        syncPostCopy();
    }

    /**
     * With a network, loads the post unless it was already replaced by a server copy, which
     * happens when the view is recreated after a successful load. Passing post != null as refresh
     * keeps a stored post on screen instead of showing the full loading mode.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getApp().getWebService().isNetworkAvailable()) {
            if (post == null || post == originalPost) {
                loadPost(post != null);
            }
        }

        // A lost connection shows the snackbar; regaining it triggers nothing here.
        new ConnectionLiveData(getContext())
                .observe(getViewLifecycleOwner(), new Observer<ConnectionModel>() {
                    @Override
                    public void onChanged(ConnectionModel connection) {
                        if (!connection.getIsConnected()) showConnectionError();
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        // The base class gets the first chance; an open input bar then consumes the press through
        // the two-step close.
        if (super.onBackPressed()) return true;
        if (replyMode) {
            cancelReplyOrInput();
            return true;
        }
        return false;
    }

    /**
     * Loads the next page of replies for a comment from its reply load index, with the reply
     * loader showing a spinner and scrolled into view while the request runs.
     */
    @Override
    public void onLoadMoreReplies(final LessonComment comment) {
        final LessonComment.Loader loader = comment.getLoader();
        loader.setLoading(true);
        recyclerView.smoothScrollToPosition(adapter.indexOfItem(loader));
        adapter.notifyItemChangedFor(loader);
        getApp().getWebService().request(LessonCommentResult.class,
                commentsEndpoint(),
                baseParams()
                        .add("parentId", comment.getId())
                        .add("index", comment.getReplyLoadIndex())
                        .add("count", ITEMS_PER_PAGE)
                        .add("orderBy", post.getOrdering()),
                new Response.Listener<LessonCommentResult>() {
                    @Override
                    public void onResponse(LessonCommentResult result) {
                        // The loader's spinner flag is cleared before the view check, so the
                        // loader is not left loading if the view returns.
                        loader.setLoading(false);
                        if (!isViewActive()) return;
                        int position = adapter.indexOfItem(loader);
                        // A loader no longer in the adapter, e.g. after a reload, means the
                        // replies have nowhere to go.
                        if (position == -1) return;
                        if (result.isSuccessful()) {
                            // Fewer replies than a page means the thread is complete, e.g. 5 of
                            // 20.
                            loader.setReachedEnd(result.getComments().size() < ITEMS_PER_PAGE);
                            adapter.addComments(result.getComments());
                        } else {
                            showConnectionError();
                        }
                        adapter.notifyItemChangedFor(loader);
                    }
                });
    }

    /**
     * Removes the comment's replies from the adapter and drops its loaded list.
     */
    @Override
    public void onExpandReplies(LessonComment comment) {
        adapter.removeReplies(comment);
        comment.getLoadedReplies().clear();
    }

    /**
     * Item layouts depend on the top margin, so all items are rebound.
     */
    @Override
    public void applyTopMargin(int margin) {
        super.applyTopMargin(margin);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when the list reaches its footer; never a fresh reload.
     */
    @Override
    public void onLoadMore() {
        loadComments(false);
    }

    /**
     * Loads the page just above what is shown: top-level comments when comment is null, otherwise
     * earlier replies of that comment. The request covers at most ITEMS_PER_PAGE items ending at
     * the current first index.
     */
    @Override
    public void onLoadTop(final LessonComment comment) {
        Integer parentId = null;
        int startIndex;
        final LessonComment.Loader topLoader;
        // At top level the start is the first shown comment's index and the adapter's top load
        // state becomes 1; no loader or scroll anchor is used.
        if (comment == null) {
            startIndex = adapter.getTopComment(0).getIndex();
            adapter.setLoadState(1);
            topLoader = null;
        } else {
            parentId = comment.getId();
            topLoader = comment.getTopLoader();
            topLoader.setLoading(true);
            recyclerView.smoothScrollToPosition(adapter.indexOfItem(topLoader));
            adapter.notifyItemChangedFor(topLoader);
            startIndex = comment.getReplyTopIndex();
        }
        // E.g. start 45 gives index 25 and count 20; start 7 gives index 0 and count 7, so nothing
        // before index 0 is asked for.
        int newIndex = Math.max(0, startIndex - ITEMS_PER_PAGE);
        int count = Math.min(ITEMS_PER_PAGE, startIndex - newIndex);

        getApp().getWebService().request(LessonCommentResult.class,
                commentsEndpoint(),
                baseParams()
                        .add("parentId", parentId)
                        .add("index", newIndex)
                        .add("count", count)
                        .add("orderBy", post.getOrdering()),
                new Response.Listener<LessonCommentResult>() {
                    @Override
                    public void onResponse(LessonCommentResult result) {
                        // For replies, the item right after the loader is used as a scroll anchor:
                        // its offset from the top is recorded before the insert and restored
                        // after, so the visible content does not jump.
                        int prevPos;
                        int prevTop = 0;
                        RecyclerView.ViewHolder viewHolder = null;
                        if (topLoader != null) {
                            topLoader.setLoading(false);
                            prevPos = adapter.indexOfItem(topLoader);
                            // The loader left the adapter, so the response is dropped.
                            if (prevPos == -1) return;
                            viewHolder = recyclerView.findViewHolderForAdapterPosition(prevPos + 1);
                            if (viewHolder != null) {
                                prevTop = recyclerView.getLayoutManager().getDecoratedTop(viewHolder.itemView);
                            }
                        }
                        if (result.isSuccessful()) {
                            // A first returned item with index 0 means the start of the list or
                            // thread was reached.
                            boolean reachedEnd = result.getComments().size() > 0 && result.getComments().get(0).getIndex() == 0;
                            adapter.addComments(result.getComments());
                            if (topLoader != null) {
                                topLoader.setReachedEnd(reachedEnd);
                                adapter.notifyItemChangedFor(topLoader);
                            } else {
                                // At top level the adapter's state becomes 0 at the start and 2
                                // when more may be loaded.
                                adapter.setLoadState(reachedEnd ? 0 : 2);
                            }
                            if (viewHolder != null) {
                                ((LinearLayoutManager) recyclerView.getLayoutManager())
                                        .scrollToPositionWithOffset(viewHolder.getAdapterPosition(), prevTop);
                            }
                        } else {
                            showConnectionError();
                        }
                    }
                });
    }

    /**
     * Leaves inline edit mode without saving and closes any open input.
     */
    @Override
    public void onCancelEdit(LessonComment comment) {
        getApp().hideKeyboard();
        comment.setInEditMode(false);
        adapter.notifyItemChangedFor(comment);
        finishEdit();
    }

    /**
     * Applies a post vote at once and sends it to Profile/VotePost. A vote of -1 counts as 0 in
     * the total: e.g. old 1 and new -1 lowers the total by 1, old -1 and new 1 raises it by 1. On
     * failure the change is undone; on success the vote is copied to originalPost.
     */
    @Override
    public void onPostVote(final UserPost post, final int vote) {
        // These two events are logged before the login check, so they are also logged for
        // logged-out users.
        if (vote > 0) {
            getApp().getEventsLogger().logEvent("user_post_upvote");
        }
        if (vote < 0) {
            getApp().getEventsLogger().logEvent("user_post_downvote");
        }

        // Logged-out users get the login prompt instead of a vote.
        if (getApp().getUserManager().isLoggedIn()) {
            final int position = adapter.indexOfItem(post);
            int prevVote = post.getVote();
            if (position != -1) {
                int voteValue = vote == -1 ? 0 : vote;
                int prevVoteValue = prevVote == -1 ? 0 : prevVote;

                post.setVotes(post.getVotes() + voteValue - prevVoteValue);
                post.setVote(vote);
                adapter.notifyItemChanged(position, "payload_user_vote");
            }

            if (vote > 0) {
                getApp().getEventsLogger().logEvent(getScreenName() + "_upvote");
            }

            if (vote < 0) {
                getApp().getEventsLogger().logEvent(getScreenName() + "_downvote");
            }

            getApp().getWebService().request(UserPostResult.class, "Profile/VotePost",
                    ParamMap.create().add("id", post.getId()).add("vote", vote),
                    new Response.Listener<UserPostResult>() {
                        @Override
                        public void onResponse(UserPostResult result) {
                            // Rollback uses the same 0-for--1 mapping with the difference
                            // reversed.
                            if (!result.isSuccessful()) {
                                if (position != -1) {
                                    int voteValue = vote == -1 ? 0 : vote;
                                    int prevVoteValue = prevVote == -1 ? 0 : prevVote;

                                    post.setVotes(post.getVotes() + prevVoteValue - voteValue);
                                    post.setVote(prevVote);
                                    adapter.notifyItemChanged(position, "payload_user_vote");
                                }
                                VoteController.handleError(UserPostFragment.this, result);
                            } else {
                                syncPostCopy();
                            }
                        }
                    });
        } else {
            MessageDialog.createWithOptions(getContext(),
                    R.string.forum_login_hint_title, R.string.forum_not_signed_in_to_vote,
                    R.string.action_login, R.string.action_cancel,
                    new MessageDialog.ResultListener() {
                        @Override
                        public void onResult(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                recyclerView.postDelayed(
                                        () -> navigateToPage(LoginFragment.class), 10);
                            }
                        }
                    })
                    .showDialog(getChildFragmentManager());
        }
    }

    /**
     * Opens the voters list for a comment with list type 7 and the staff flag.
     */
    @Override
    public void onVotesClick(LessonComment comment) {
        getApp().getEventsLogger().logEvent(getScreenName() + "_show_votes");
        navigateToDestination(UpvotesFragment.createVotesPage(comment.getId(),
                7, getApp().getUserManager().isStaff()));
    }

    /**
     * Builds the popup for one comment. The owner loses Report; for others Edit is hidden, and
     * unless the screen is read-only Delete is renamed Remove for admins, Request removal for
     * moderators and hidden for everyone else. On a read-only screen Delete stays with its default
     * title.
     */
    @Override
    public void onMenuClick(View view, final LessonComment comment) {
        final PopupMenu menu = new PopupMenu(getContext(), view);
        menu.setGravity(Gravity.END);
        Menu itemMenu = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.forum_post, itemMenu);

        if (comment.getUserId() == getApp().getUserManager().getUserId()) {
            itemMenu.findItem(R.id.action_report).setVisible(false);
        } else {
            itemMenu.findItem(R.id.action_edit).setVisible(false);
            if (!isReadOnly()) {
                if (getApp().getUserManager().isAdmin()) {
                    itemMenu.findItem(R.id.action_delete).setTitle(R.string.action_remove);
                } else if (getApp().getUserManager().isModerator()) {
                    itemMenu.findItem(R.id.action_delete).setTitle(R.string.action_request_removal);
                } else {
                    itemMenu.findItem(R.id.action_delete).setVisible(false);
                }
            }
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_report:
                        reportComment(comment);
                        break;
                    case R.id.action_copy:
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(comment.getMessage(),
                                TextFormatter.format(getContext(),
                                        comment.getMessage(), false).toString());
                        clipboard.setPrimaryClip(clip);
                        break;
                    case R.id.action_edit:
                        startEditComment(comment);
                        break;
                    case R.id.action_delete:
                        handleCommentDelete(comment);
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Opens the commenter's profile with the avatar as shared view.
     */
    @Override
    public void onAvatarClick(View view, final LessonComment comment) {
        getApp().getEventsLogger().logEvent(getScreenName() + "_open_profile");
        ProfileDestination destination = ProfileDestination.create();
        destination.withUserItem(comment);
        destination.withSharedView(view);
        navigateToDestination(destination);
    }

    /**
     * Switches the comment order and reloads the list from the first page, returning to the first
     * comment's old position 100 ms later.
     */
    @Override
    public void onOrderingChanged(int orderBy) {
        // Read before clearAll, because afterwards the comment is no longer in the adapter.
        final int firstPosition = adapter.indexOfItem(adapter.findFirstComment());
        // Kept in the field so loadPost reapplies it to a reloaded post.
        ordering = orderBy;
        adapter.clearAll();
        reachedEnd = false;
        reachedTop = false;
        adapter.setUserPost(post);
        fetchPage();
        recyclerView.postDelayed(() -> {
            ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .scrollToPositionWithOffset(firstPosition, 0);
        }, 100);
    }

    /**
     * Saves an inline edit. Blank text shows a validation error and keeps edit mode; otherwise the
     * trimmed text is shown at once and sent, and the old text comes back if the request fails.
     */
    @Override
    public void onSaveEdit(final LessonComment comment, String text) {
        if (StringUtils.isBlank(text)) {
            comment.setValidationError(getString(R.string.lesson_comment_input_error));
            adapter.notifyItemChangedFor(comment);
            return;
        }
        comment.setValidationError(null);
        // The old text is captured so a failed request can restore it.
        final String oldMessage = comment.getMessage();
        comment.setMessage(text.trim());
        comment.setInEditMode(false);
        adapter.notifyItemChangedFor(comment);
        finishEdit();
        getApp().getWebService().request(LessonCommentResult.class, editEndpoint(),
                ParamMap.create().add("id", comment.getId()).add("message", comment.getMessage()),
                new Response.Listener<LessonCommentResult>() {
                    @Override
                    public void onResponse(LessonCommentResult result) {
                        // Responses after the view is gone are ignored, so a failure then is not
                        // rolled back on screen.
                        if (!isViewActive()) return;
                        if (!result.isSuccessful()) {
                            comment.setMessage(oldMessage);
                            adapter.notifyItemChangedFor(comment);
                            showConnectionError();
                        }
                    }
                });
        getApp().hideKeyboard();
    }

    /**
     * This screen never shows the toolbar.
     */
    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    /**
     * Opens the image in a dialog, starting from the tapped view.
     */
    @Override
    public void onImageClick(SimpleDraweeView source, final String imageUri) {
        DraweeDialog dialog = new DraweeDialog();
        dialog.setSource(source, ImageRequest.fromUri(imageUri));
        dialog.showDialog(getChildFragmentManager());
    }

    /**
     * Opens a profile page built from the screen's post.
     */
    @Override
    public void onUserClick(View view, UserPost item) {
        getApp().getEventsLogger().logEvent("user_comment_open_profile");
        ProfileDestination destination = ProfileDestination.create();
        destination.withUserItem(post);
        destination.withSharedView(view);
        navigateToDestination(destination);
    }

    /**
     * Endpoint for new comments; this and the following endpoint methods can be overridden to
     * reuse the screen for another kind of comments.
     */
    protected String commentCreateEndpoint() {
        return "Discussion/CreatePostComment";
    }

    protected String commentDeleteEndpoint() {
        return "Discussion/DeletePostComment";
    }

    protected String editEndpoint() {
        return "Discussion/EditPostComment";
    }

    protected String commentsEndpoint() {
        return "Discussion/GetPostComments";
    }

    /**
     * Item type for comment reports and removal requests.
     */
    protected int reportItemType() {
        return 10;
    }

    protected String voteEndpoint() {
        return "Discussion/VotePostComment";
    }

    /**
     * False here; when true, handleCommentDelete lets any user delete and onMenuClick keeps Delete
     * visible with its default title for others' comments.
     */
    protected boolean isReadOnly() {
        return false;
    }

    /**
     * The floating button starts a top-level comment after the login check.
     */
    @Override
    public void onFabClick() {
        if (requireLogin()) return;
        enterReplyMode(null);
    }
}
