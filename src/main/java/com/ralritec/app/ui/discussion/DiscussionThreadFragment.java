/*
 * Shows one discussion thread: the question post, a paged list of its replies, and an input sheet
 * at the bottom for writing a new reply. onCreate seeds the adapter from a question cached in the
 * data store; loadReplies fetches the question through loadPost when none is held, then pages
 * replies forward 20 at a time, while onLoadNewerClick pages backward from the first loaded reply.
 * Replies, edits, deletes, votes, follows and accepted-answer toggles change the adapter at once
 * and are undone when the web request fails. Every asynchronous callback compares the
 * loadGeneration it captured with the current one, so responses that arrive after refreshNow or a
 * new loadPost are dropped. The sheet's vertical translation is recomputed by
 * updateSheetTranslation after layouts, scrolls and state changes, so that it follows the end of
 * the list.
 */
package com.ralritec.app.ui.discussion;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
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
import com.ralritec.app.ui.follow.UpvotesFragment;
import com.ralritec.app.ui.playground.CodePickerFragment;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.app.views.MentionAutoComlateView;
import com.ralritec.app.views.loading.LoadingView;
import app.bundle.BundleBuilder;
import app.bundle.StringUtils;
import app.courses.CurrentUser;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.Post;
import com.ralritec.core.web.DiscussionPostResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.SearchDiscussionResult;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;

import java.util.Date;

/**
 * Acts as the adapter's action listener, the global layout listener for the input sheet, the
 * floating button client and the listener for both popup menus and the two input buttons.
 */
public class DiscussionThreadFragment extends InfiniteScrollingFragment
        implements DiscussionAdapter.PostActionListener, ViewTreeObserver.OnGlobalLayoutListener,
        FabController.FabClient, PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Sort order for replies; null until onCreate or onSortChanged sets it, and when non-null it
     * overrides the ordering of a question freshly loaded by loadPost.
     */
    private Integer ordering;
    /**
     * Captured by each asynchronous request and compared in its callback; loadPost and refreshNow
     * increment it, so any callback still holding the old value returns without touching the view.
     */
    private int loadGeneration = 1;
    /**
     * While true, updateSheetTranslation pins the sheet fully visible whatever the list position;
     * set by the floating button and the retry action, cleared by back press, reply submission and
     * refresh.
     */
    boolean pendingScroll;
    /**
     * Estimated in onLayoutCompleted from the fragment's height as a share of the window height;
     * while true the sheet is pinned at translation 0.
     */
    private boolean isKeyboardVisible;
    /**
     * True only while a translation animation runs; the next updateSheetTranslation cancels it
     * before computing a new position.
     */
    private boolean isSheetAnimating;
    /**
     * Tracks whether the sheet currently sits above its hidden position; its transitions trigger
     * onDismiss or onStateChanged.
     */
    private boolean isSheetShown;
    /**
     * Current translationY of the sheet in pixels, 0 for fully shown and bottomSheetHeight for
     * pushed below the screen; the initial -1 equals neither, so the first update is applied
     * directly instead of animated.
     */
    private int sheetTranslation = -1;
    /**
     * Measured height of the sheet, used as the hidden translation and the upper clamp; 0 until
     * the first global layout.
     */
    private int bottomSheetHeight;
    /**
     * Laid-out height of the sheet, passed to the adapter as its spacer height whenever it
     * changes.
     */
    private int lastBottomHeight;
    /**
     * Blocks loadReplies while the question request or a forward page request is outstanding.
     */
    private boolean isLoading;
    /**
     * True during the 500 ms window opened by suspendItemAnimations; refreshSheetPosition passes
     * it as the animate flag, which makes sheet moves apply directly.
     */
    private boolean isAnimatingItems;
    private int postId;
    /**
     * Reply to locate and highlight on the first page; 0 when none, and reset to 0 once the scroll
     * has been done.
     */
    private int findPostId;
    /**
     * Guards onLoadNewerClick against a second backward request before the first returns.
     */
    private boolean isLoadingPrevious;
    private boolean reachedStart;
    private boolean reachedEnd;
    /**
     * The question post; null until it is taken from the data store or loaded, and cleared by
     * refreshNow so the next loadReplies fetches it again.
     */
    private Post post;
    private DiscussionAdapter adapter;
    private View invalidThreadMessage;
    ImageButton attachButton;
    ImageButton postButton;
    private View bottomSheet;
    private ViewGroup coordinatorLayout;
    /**
     * The post whose overflow menu was opened last; read by onMenuItemClick when an item is
     * chosen.
     */
    private Post menuPost;
    private SwipeRefreshLayout refreshLayout;
    private MentionAutoComlateView inputPost;
    AvatarDraweeView avatarView;
    private LoadingView loadingView;
    /**
     * The reply being edited inline; while it is non-null the input sheet stays GONE.
     */
    private Post editingPost;
    private RecyclerView recyclerView;

    /**
     * Opens the thread without backstack awareness.
     */
    public static Destination newPostScreen( int postId) {
        return newPostScreenWithBackstack(postId, false);
    }

    /**
     * No find_post_id argument is stored, so onCreate reads its default of 0 and no reply is
     * searched for.
     */
    public static Destination newPostScreenWithBackstack( int postId, boolean keepInBackstack) {
        SimpleDestination screen = SimpleDestination.of(DiscussionThreadFragment.class);
        BundleBuilder builder = new BundleBuilder();
        builder.putInt("post_id", postId);
        builder.putBoolean("backstack_aware", keepInBackstack);
        screen.withArgs(builder.getBundle());
        return screen;
    }

    /**
     * Adds find_post_id, which makes the first reply page request include that id and the screen
     * scroll to and highlight it once loaded.
     */
    public static Destination newFindPostScreen( int postId, int findPostId, boolean backstackAware) {
        SimpleDestination screen = SimpleDestination.of(DiscussionThreadFragment.class);
        BundleBuilder builder = new BundleBuilder();
        builder.putInt("post_id", postId);
        builder.putInt("find_post_id", findPostId);
        builder.putBoolean("backstack_aware", backstackAware);
        screen.withArgs(builder.getBundle());
        return screen;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_discussion);
        setHasOptionsMenu(true);

        // getInt yields 0 when post_id is absent; find_post_id defaults to 0, meaning nothing to
        // find.
        postId = getArguments().getInt("post_id");
        findPostId = getArguments().getInt("find_post_id", 0);

        // A question cached by the previous screen lets the header show before any network call;
        // when none is cached post stays null and loadReplies will fetch it through loadPost.
        post = getApp().getDataStore().get(Post.class);

        adapter = new DiscussionAdapter( getApp().getUserManager().getUserId());
        adapter.setListener(this);
        // Ordering rules: a reply to find forces ordering 2, an unset ordering of 0 becomes 1, any
        // other value is kept; for example a cached question with ordering 0 and findPostId 55
        // ends up with 2.
        if (post != null) {
            if (findPostId > 0) {
                post.setOrdering(2);
            } else if (post.getOrdering() == 0) {
                post.setOrdering(1);
            }
            ordering = post.getOrdering();
            adapter.setQuestion(post);
        } else if (findPostId > 0) {
            ordering = 2;
        }

        // Moderator controls in the adapter follow the admin flag of the current user.
        adapter.setModerator(getApp().getUserManager().isAdmin());

        // add tracking
        getLifecycle().addObserver(new TimeTrackerObserver("qaDiscussions"));
    }

    @Override
    public void onCreateOptionsMenu( Menu menu,  MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.discuss, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            getApp().getEventsLogger().logEvent("discussion_share_post");
            // The shared text embeds a thread link built from postId.
            ShareUtils.shareText( null,  getString(R.string.discussion_post_share_text, "https://www.codeforum.example/Discuss/" + postId + "/?ref=app"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discussion_thread, container, false);

        attachButton = view.findViewById(R.id.attach_button);
        postButton = view.findViewById(R.id.write_page_post_btn);
        avatarView = view.findViewById(R.id.post_avatar);

        coordinatorLayout = view.findViewById(R.id.coordinator_layout);
        inputPost = view.findViewById(R.id.input_post);
        recyclerView = view.findViewById(R.id.recycler_view);
        bottomSheet = view.findViewById(R.id.bottom_sheet);
        inputPost = view.findViewById(R.id.input_post);
        refreshLayout = view.findViewById(R.id.forum_refresh_layout);
        loadingView = view.findViewById(R.id.loading_view);
        invalidThreadMessage = view.findViewById(R.id.invalid_thread_message);

        // Send is enabled only while the trimmed text is non-empty, so input of only spaces leaves
        // the button disabled.
        inputPost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count) {
                setSendEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged( Editable s) {

            }
        });

        recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(), LinearLayoutManager.VERTICAL));
        // This layout manager also estimates keyboard visibility, since each layout pass is a
        // point where the fragment height may have changed.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            private int lastHeight;

            @Override
            public void onLayoutCompleted( RecyclerView.State state) {
                super.onLayoutCompleted(state);

                View rootView = DiscussionThreadFragment.this.getView();
                if (rootView != null) {
                    int newHeight = rootView.getHeight();
                    // Worked example: a fragment 900 px high in a 2000 px window gives 0.45, below
                    // 0.6, so the keyboard counts as visible; 1800 px gives 0.9 and counts as
                    // hidden. The ratio is only recomputed when the height changes.
                    if (lastHeight != newHeight) {
                        // the fragment shrinks well below the window height while the keyboard is open
                        float measuredSize = newHeight * 1.0f / rootView.getRootView().getHeight();
                        isKeyboardVisible = measuredSize < 0.6f;
                        lastHeight = newHeight;
                    }
                }

                // Runs after every layout, because the position of the last item, which the sheet
                // follows, may have moved.
                refreshSheetPosition();
            }
        });

        recyclerView.setAdapter(adapter);
        // Removed again in onDestroyView.
        bottomSheet.getViewTreeObserver().addOnGlobalLayoutListener(this);

        attachButton.setOnClickListener(this);
        postButton.setOnClickListener(this);

        inputPost.setHelper(new MentionSearch(getApp(), "Discussion/SearchMentionUsers", postId, null));
        // bottomSheetHeight holds whatever was last measured, 0 before the first layout;
        // onGlobalLayout updates the spacer once the real height is known.
        adapter.setSpacerHeight(bottomSheetHeight);

        refreshLayout.setColorSchemeResources(R.color.app_primary_color_700,
                R.color.app_primary_color,
                R.color.app_accent_color,
                R.color.app_accent_color_700);
        // refreshNow clears post, so loadReplies(true) goes through loadPost, and fromRefresh
        // keeps the full-screen loading view from appearing over the refresh spinner; when offline
        // only the spinner is stopped.
        refreshLayout.setOnRefreshListener(() -> {
            if (getApp().getWebService().isNetworkAvailable()) {
                refreshNow();
                getApp().hideKeyboard();
                loadReplies(true);
            } else {
                refreshLayout.setRefreshing(false);
            }
        });

        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        // Retry goes through loadReplies, which reloads the question first if it is still missing.
        loadingView.setOnRetryListener(() -> loadReplies(false));

        avatarView.setUser(getApp().getUserManager().getProfile());
        avatarView.setImageURI(getApp().getUserManager().getAvatarUrl());

        // mutate gives this button its own drawable state, so the tint does not spread to other
        // users of the same drawable.
        attachButton.getDrawable().mutate().setColorFilter(ColorUtils.resolveThemeColor(attachButton.getContext(), R.attr.textColorPrimaryColoredDark),
                PorterDuff.Mode.SRC_IN);
        // The input starts empty, so send starts disabled.
        setSendEnabled(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bottomSheet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Two heights are tracked separately: the measured height drives the translation maths, while
     * the laid-out height sizes the adapter's spacer row; each triggers work only when it changes.
     */
    @Override
    public void onGlobalLayout() {
        int newHeight = bottomSheet.getMeasuredHeight();
        if (newHeight != bottomSheetHeight) {
            bottomSheetHeight = newHeight;
            refreshSheetPosition();
        }
        newHeight = bottomSheet.getHeight();
        if (newHeight != lastBottomHeight) {
            lastBottomHeight = newHeight;
            adapter.setSpacerHeight(lastBottomHeight);
        }
    }

    @Override
    public void onClick( View view) {
        switch (view.getId()) {
            case R.id.attach_button:
                // 31790 is forwarded as the request code and matched again in onActivityResult to
                // append the picked item to the reply input.
                onAttachClick(view, 31790);
                break;
            case R.id.write_page_post_btn:
                submitReply();
                break;
        }
    }

    /**
     * The message is read before the keyboard is hidden; the insert runs 300 ms later and is
     * skipped if a refresh or reload changed loadGeneration in between.
     */
    private void submitReply() {
        String message = inputPost.getTextWithTags();
        getApp().hideKeyboard();

        int currentGen = loadGeneration;
        inputPost.postDelayed(() -> {
            if (currentGen != loadGeneration) {
                return;
            }

            // -1 means the adapter has no place to insert; the reply is then dropped and the input
            // text is kept. Other negative positions set the alignment: -2 gives -1, and any other
            // negative value such as -3 gives -2.
            int position = adapter.findOrderedInsertIndex();
            int tempId = adapter.nextTempId();
            if (position == -1) {
                return;
            }

            // The input is cleared only once the reply is sure to be inserted.
            inputPost.setText("");

            Post answer = new Post();
            answer.setStableId(tempId);
            answer.setMessage(message);
            answer.setUserId(getApp().getUserManager().getUserId());
            answer.setUserName(getApp().getUserManager().getUserName());
            answer.setBadge(getApp().getUserManager().getBadge());
            answer.setAvatarUrl(getApp().getUserManager().getAvatarUrl());
            answer.setDate(new Date());
            answer.setParentId(post.getId());
            if (position < 0) {
                answer.setAlignment(position == -2 ? -1 : -2);
            }

            adapter.insertPost(position, answer);
            // Unpinning the sheet lets it move back to where the list end puts it.
            pendingScroll = false;
            refreshSheetPosition();

            // Scrolling to the new reply happens only when a network is available.
            if (getApp().getWebService().isNetworkAvailable()) {
                scrollToPost(tempId);
            }

            // The answer count rises now and drops again if the request fails; on failure the
            // reply is also removed and an indefinite snackbar offers to restore the text into the
            // input.
            adjustAnswerCount(1);
            getApp().getEventsLogger().logEvent("discussion_new_answer");
            getApp().getWebService().request(DiscussionPostResult.class, "Discussion/CreateReply",
                    ParamMap.create()
                            .add("postId", postId)
                            .add("message", message),
                    result -> {
                        if (result.isSuccessful()) {
                            if (post != null) {
                                post.setFollowing(true);
                                adapter.notifyItemChangedWith(post, "payload_following");
                            }
                            // The temporary reply takes the server id while keeping its temporary
                            // stable id.
                            answer.setId(result.getPost().getId());
                        } else {
                            adapter.removeAnswer(answer);
                            adjustAnswerCount(-1);
                            Snackbar snackbar = Snackbar.make(this.getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.action_retry, view -> {
                                inputPost.setTextWithTags(message);
                                // Restoring text into a sheet that is not fully shown also pins
                                // it, so the user sees the restored input.
                                if (sheetTranslation != 0) {
                                    pendingScroll = true;
                                    refreshSheetPosition();
                                }
                            });
                            snackbar.show();
                        }
                    });
        }, 300);
    }

    /**
     * Tints the send icon with the theme color when enabled and gray when disabled.
     */
    private void setSendEnabled( boolean enabled) {
        // the text watcher may fire while the view is no longer active
        if (!isViewActive()) {
            return;
        }

        postButton.setEnabled(enabled);
        if (enabled) {
            postButton.getDrawable().mutate().setColorFilter(ColorUtils.resolveThemeColor(postButton.getContext(), R.attr.textColorPrimaryColoredDark),
                    PorterDuff.Mode.SRC_IN);
        } else {
            postButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.gray),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Clears the list and both paging flags, re-adds the question and reloads the first page;
     * forward paging restarts from index 0 because the adapter no longer holds answers.
     */
    @Override
    public void onSortChanged(int ordering) {
        this.ordering = ordering;

        adapter.clear();
        reachedStart = false;
        reachedEnd = false;

        adapter.setQuestion(post);
        loadReplies(false);
    }

    @Override
    public void onMoreClick( View view,  Post post) {
        menuPost = post;
        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.setGravity(Gravity.END);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.forum_post, menu);

        if (post.getUserId() == getApp().getUserManager().getUserId()) {
            menu.findItem(R.id.action_report).setVisible(false);
        } else if (getApp().getUserManager().isAdmin()) {
            menu.findItem(R.id.action_delete).setTitle(R.string.action_remove);
        } else {
            menu.findItem(R.id.action_edit).setVisible(false);
            if (getApp().getUserManager().isModerator()) {
                menu.findItem(R.id.action_delete).setTitle(R.string.action_request_removal);
            } else {
                menu.findItem(R.id.action_delete).setVisible(false);
            }
        }

        MenuItem followItem = menu.findItem(R.id.action_follow);
        if (post.getParentId() == 0) {
            followItem.setTitle(post.isFollowing() ? R.string.profile_unfollow : R.string.profile_follow);
            followItem.setVisible(true);
        } else {
            followItem.setVisible(false);
        }

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick( MenuItem item) {
        // No post has been stored for the menu, so the click is not handled.
        if (menuPost == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.action_edit:
                startEditPost(menuPost);
                break;
            case R.id.action_delete:
                deleteOrRequestRemoval(menuPost);
                break;
            case R.id.action_report:
                ReportDialog.showReportDialog((BaseActivity) getActivity(), menuPost.getId(), 2);
                break;
            case R.id.action_follow:
                onFollowClick(menuPost);
                break;
            // The copied text is the title, the formatted message, or both joined by a blank line;
            // blank parts are left out, and the same text serves as the clip label.
            case R.id.action_copy:
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                String copiedText = "";
                if (!StringUtils.isBlank(menuPost.getTitle())) {
                    copiedText = menuPost.getTitle();
                }
                if (!StringUtils.isBlank(menuPost.getMessage())) {
                    if (!copiedText.isEmpty()) {
                        copiedText += "\n\n";
                    }
                    copiedText += TextFormatter.formatText(getContext(), menuPost.getMessage(), false);
                }

                ClipData clip = ClipData.newPlainText(copiedText, copiedText);

                clipboard.setPrimaryClip(clip);
                break;
        }

        return true;
    }

    /**
     * The author or an admin deletes directly; isRemove is true only when someone other than the
     * author removes the post. A moderator instead confirms and files a report with reason 100.
     */
    private void deleteOrRequestRemoval( Post post) {
        CurrentUser currentUser = getApp().getUserManager();
        if (currentUser.getUserId() == post.getUserId() || currentUser.isAdmin()) {
            confirmDelete(post, currentUser.getUserId() != post.getUserId());
        } else if (currentUser.isModerator()) {
            MessageDialog.createWithOptions(getContext(),
                    R.string.forum_request_removal_prompt_title,
                    R.string.forum_request_removal_prompt_text,
                    R.string.action_confirm,
                    R.string.action_cancel, (whichButton) -> {
                        // Only the button value -1 proceeds; any other choice dismisses without a
                        // request.
                        if (whichButton != -1) {
                            return;
                        }

                        LoadingDialog dialog = new LoadingDialog();
                        dialog.showDialog(getChildFragmentManager());

                        getApp().getWebService().request(ServiceResult.class, "ReportItem",
                                ParamMap.create()
                                        .add("reason", 100)
                                        .add("itemId", post.getId())
                                        .add("itemType", 2), result -> {
                                    dialog.dismiss();
                                    if (result.isSuccessful()) {
                                        MessageDialog.create(getContext(), R.string.report_successful_title, R.string.report_successful_message, R.string.action_close)
                                                .showDialog(getChildFragmentManager());
                                    } else {
                                        MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                                    }
                                });
                    })
                    .showDialog(getChildFragmentManager());
        }
    }

    /**
     * The question is edited on a separate screen that receives it through the data store; replies
     * are edited inline. Because editingPost is replaced before the previous edit is cancelled,
     * that cancel does not reveal the sheet, which stays hidden for the new edit.
     */
    private void startEditPost( Post post) {
        if (post.getParentId() == 0) {
            getApp().getDataStore().register(post);
            navigateToDestination(DiscussionPostFragment.buildEditRequest(post));
        } else {
            Post prevEditPost = editingPost;
            editingPost = post;
            if (prevEditPost != null) {
                onCancelEditClick(prevEditPost);
            }

            onStateChanged();

            bottomSheet.setVisibility(View.GONE);
            post.setInEditMode(true);
            post.setValidationError(null);

            adapter.refreshItem(post);
        }
    }

    /**
     * A blank message only shows a validation error and sends nothing. On success the server's
     * message and a modification stamp for the current user are applied and edit mode ends; on
     * failure edit mode stays and only the loading state is hidden.
     */
    @Override
    public void onSaveEditClick( Post post,  String message) {
        if (StringUtils.isBlank(message)) {
            post.setValidationError(getString(R.string.discussion_answer_error));
            adapter.notifyItemChangedWith(post, "payload_validate_load");
            return;
        }
        message = message.trim();
        adapter.notifyItemChangedWith(post, "payload_edit_show_load");
        getApp().getWebService().request(DiscussionPostResult.class, "Discussion/EditPost",
                ParamMap.create()
                        .add("id", post.getId())
                        .add("message", message), result -> {
                    if (result.isSuccessful()) {
                        post.setMessage(result.getPost().getMessage());
                        post.setInEditMode(false);
                        post.setModifyUserId(getApp().getUserManager().getUserId());
                        post.setModifyUserName(getApp().getUserManager().getUserName());
                        post.setModifyDate(new Date());

                        adapter.refreshItem(post);

                        // The sheet comes back only if this post is still the one being edited.
                        if (post == editingPost) {
                            revealBottomSheet();
                            editingPost = null;
                        }
                    } else {
                        Snackbar.make(this.getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
                        adapter.notifyItemChangedWith(post, "payload_edit_hide_load");
                    }
                });

        getApp().hideKeyboard();
    }

    /**
     * Leaves edit mode without sending anything; the sheet returns only when this post was the
     * active edit.
     */
    @Override
    public void onCancelEditClick( Post post) {
        post.setInEditMode(false);
        adapter.refreshItem(post);

        getApp().hideKeyboard();

        if (post == editingPost) {
            revealBottomSheet();
            editingPost = null;
        }
    }

    /**
     * Back first unpins the sheet, then cancels an inline edit, and only then falls through to the
     * default handling.
     */
    @Override
    public boolean onBackPressed() {
        if (pendingScroll) {
            pendingScroll = false;
            refreshSheetPosition();
            return true;
        }
        if (editingPost != null) {
            onCancelEditClick(editingPost);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Deleting the question waits behind a loading dialog and, on success, drops the cached
     * question and clears the back stack. Deleting a reply removes it at once and remembers its
     * position, so a failed request can reinsert it at the same place and restore the count.
     */
    private void confirmDelete( Post post, boolean isRemove) {
        MessageDialog.createWithOptions(getContext(),
                isRemove ? R.string.forum_remove_prompt_title : R.string.forum_delete_prompt_title,
                isRemove ? R.string.forum_remove_prompt_text : R.string.forum_delete_prompt_text,
                isRemove ? R.string.action_remove : R.string.action_delete,
                R.string.action_cancel, (whichButton) -> {
                    if (whichButton != -1) {
                        return;
                    }

                    if (post.getParentId() == 0) {
                        // handle question delete
                        LoadingDialog dialog = new LoadingDialog();
                        dialog.showDialog(getChildFragmentManager());

                        getApp().getWebService().request(ServiceResult.class, "Discussion/DeletePost",
                                ParamMap.create()
                                        .add("id", post.getId()), result -> {
                                    // stop if view was closed / destroyed
                                    if (!isViewActive()) {
                                        return;
                                    }

                                    dialog.dismiss();
                                    if (result.isSuccessful()) {
                                        getApp().getDataStore().remove(Post.class);
                                        clearBackStack();
                                    } else {
                                        if (result.getError() == ServiceError.NO_CONNECTION) {
                                            MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                                        } else {
                                            MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                                        }
                                    }
                                });
                    } else {
                        int position = adapter.indexOfPost(post);
                        adapter.removeAnswer(post);
                        adjustAnswerCount(-1);

                        getApp().getWebService().request(ServiceResult.class, "Discussion/DeletePost",
                                ParamMap.create()
                                        .add("id", post.getId()), result -> {
                                    if (!isViewActive()) {
                                        return;
                                    }

                                    if (!result.isSuccessful()) {
                                        adapter.insertPost(position, post);
                                        adjustAnswerCount(+1);
                                        Snackbar.make(this.getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }).showDialog(getChildFragmentManager());
    }

    /**
     * Loads up to 20 replies that come before the first loaded one. Worked example: a first index
     * of 45 requests index 25 with count 20; a first index of 7 gives -13, so the count shrinks to
     * 7 and the index becomes 0.
     */
    @Override
    public void onLoadNewerClick() {
        if (isLoadingPrevious || reachedStart || !adapter.hasAnyAnswer()) {
            return;
        }

        int currentGen = loadGeneration;
        isLoadingPrevious = true;

        // The top load state is set to 1 while the request runs and to 3 on failure.
        Post firstAnswer = adapter.getFirstAnswer(false);
        adapter.setTopLoadState(1);

        int earlyItemCount = 20;
        int firstIndex = firstAnswer.getIndex() - earlyItemCount;
        if (firstIndex < 0) {
            earlyItemCount += firstIndex;
            firstIndex = 0;
        }

        ParamMap params = ParamMap.create()
                .add("postid", postId)
                .add("index", firstIndex)
                .add("count", earlyItemCount)
                .add("orderby", post.getOrdering());

        getApp().getWebService().request(SearchDiscussionResult.class, "Discussion/GetReplies", params, result -> {
            if (currentGen != loadGeneration) {
                return;
            }

            isLoadingPrevious = false;
            if (result.isSuccessful()) {
                // keep the previously first answer at the same screen offset
                RecyclerView.ViewHolder topViewHolder = recyclerView.findViewHolderForItemId(firstAnswer.getId());
                // The anchor's offset is read before the insert, and scrollToPositionWithOffset
                // restores it afterwards, so the visible replies do not jump when rows appear
                // above them.
                int scrollTopDistance = topViewHolder != null ? recyclerView.getLayoutManager().getDecoratedTop(topViewHolder.itemView) : 0;

                adapter.syncAnswers(result.getPosts());
                adapter.addBottomAnswers(result.getPosts());

                // The start is reached when nothing came back or the first returned reply has
                // index 0.
                reachedStart = result.getPosts().size() == 0 || result.getPosts().get(0).getIndex() == 0;
                adapter.setTopLoadState(0);
                if (!reachedStart) {
                    // State 2 is applied on the next frame and only if the start has still not
                    // been reached by then.
                    recyclerView.post(() -> {
                        if (!reachedStart) {
                            adapter.setTopLoadState(2);
                        }
                    });
                }
                if (topViewHolder != null) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(topViewHolder.getAdapterPosition(), scrollTopDistance);
                }
            } else {
                adapter.setTopLoadState(3);
            }
        });
    }

    @Override
    public void onAvatarClick( View view,  Post post) {
        getApp().getEventsLogger().logEvent("discussion_open_profile");

        ProfileDestination profile = ProfileDestination.create();
        profile.withUserItem(post);
        profile.withSharedView(view);
        navigateToDestination(profile);
    }

    /**
     * Flips the follow state at once, picks the follow or unfollow request from the new state, and
     * flips it back with a snackbar if the request fails.
     */
    @Override
    public void onFollowClick( Post post) {
        post.setFollowing(!post.isFollowing());
        adapter.notifyItemChangedWith(post, "payload_following");

        if (post.isFollowing()) {
            getApp().getEventsLogger().logEvent("discussion_follow");
        }
        if (!post.isFollowing()) {
            getApp().getEventsLogger().logEvent("discussion_unfollow");
        }

        WebService service = getApp().getWebService();
        String method = post.isFollowing() ?
                "Discussion/FollowPost" :
                "Discussion/UnfollowPost";

        service.request(DiscussionPostResult.class, method,
                ParamMap.create()
                        .add("id", post.getId()), result -> {
                    if (!isViewActive()) {
                        return;
                    }

                    if (result.isSuccessful()) {
                        Snackbar.make(getView(), post.isFollowing() ? R.string.discussion_following_toast : R.string.discussion_not_following_toast, Snackbar.LENGTH_SHORT).show();
                    } else {
                        post.setFollowing(!post.isFollowing());
                        adapter.notifyItemChangedWith(post, "payload_following");
                        Snackbar.make(this.getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onTagClick( String tag) {
        getApp().getEventsLogger().logEvent("discussion_search_tag");
        navigateToDestination(DiscussionFragment.newSearchInstance(tag));
    }

    @Override
    public void onVoteCountClick( Post post) {
        getApp().getEventsLogger().logEvent("discussion_show_votes");
        navigateToDestination(UpvotesFragment.createVotesPage(post.getId(), 2, getApp().getUserManager().isStaff()));
    }

    @Override
    public ViewGroup getRootView() {
        return coordinatorLayout;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public void onLoadOlderClick() {
        loadReplies(false);
    }

    /**
     * Loads only when the adapter holds no posts, so returning to the screen does not reload a
     * filled list.
     */
    @Override
    public void refreshContent() {
        super.refreshContent();
        if (!adapter.hasPosts()) {
            loadReplies(false);
        }
    }

    /**
     * Incrementing loadGeneration invalidates every request still in flight; clearing post makes
     * the next loadReplies fetch the question again before any replies.
     */
    @Override
    public void refreshNow() {
        super.refreshNow();
        adapter.clear();

        loadGeneration++;
        isLoading = false;
        isLoadingPrevious = false;
        pendingScroll = false;
        reachedStart = false;
        reachedEnd = false;
        post = null;

        refreshSheetPosition();
    }

    /**
     * The previously accepted answer is remembered so a failed toggle can restore it. The adapter
     * is reverted before the view-active check, so the model is restored even when the view has
     * gone.
     */
    @Override
    public void onSolvedClick( Post post) {
        Post acceptedAnswer = adapter.getAcceptedAnswer();

        adapter.setAcceptedAnswer(post, !post.isAccepted());
        getApp().getWebService().request(ServiceResult.class, "Discussion/ToggleAcceptedAnswer",
                ParamMap.create()
                        .add("id", post.getId())
                        .add("accepted", post.isAccepted()), result -> {
                    if (!result.isSuccessful()) {
                        if (acceptedAnswer != null) {
                            adapter.setAcceptedAnswer(acceptedAnswer, true);
                        } else {
                            adapter.setAcceptedAnswer(post, !post.isAccepted());
                        }
                    }
                    if (!isViewActive()) {
                        return;
                    }

                    if (result.isSuccessful()) {
                        if (post.isAccepted()) {
                            Snackbar.make(this.getRootView(), R.string.snack_answer_accepted, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Snackbar.make(this.getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * After 100 ms the sheet is shown and repositioned; onDismiss is called when the new position
     * still leaves it hidden.
     */
    private void revealBottomSheet() {
        final View target = bottomSheet;
        target.postDelayed(() -> {
            target.setVisibility(View.VISIBLE);
            refreshSheetPosition();
            if (!isSheetShown) {
                onDismiss();
            }
        }, 100);
    }

    /**
     * Increments loadGeneration, so responses to earlier requests are discarded. A refresh keeps
     * the full-screen loading mode off because the spinner already shows.
     */
    private void loadPost( boolean fromRefresh) {
        int currentGen = ++loadGeneration;

        invalidThreadMessage.setVisibility(View.GONE);

        isLoading = true;
        if (!fromRefresh) {
            loadingView.setMode(1);
        }
        onStateChanged();
        getApp().getWebService().request(DiscussionPostResult.class, "Discussion/GetPost",
                ParamMap.create()
                        .add("id", postId), result -> {
                    if (currentGen != loadGeneration) {
                        return;
                    }

                    // isLoading is cleared before loadReplies is called below, which would
                    // otherwise return at once.
                    isLoading = false;
                    refreshLayout.setRefreshing(false);
                    if (result.isSuccessful()) {
                        bottomSheet.setVisibility(View.VISIBLE);
                        if (!isSheetShown) {
                            onDismiss();
                        }

                        loadingView.setMode(0);

                        post = result.getPost();
                        // An ordering chosen earlier, by sort change or find request, replaces the
                        // one sent by the server.
                        if (ordering != null) {
                            post.setOrdering(ordering);
                        }

                        adapter.setQuestion(post);
                        loadReplies(false);
                    } else {
                        // Fault 256 shows the invalid-thread message instead of the retryable
                        // error state 2.
                        if (result.getError().hasFault(256)) {
                            loadingView.setMode(0);
                            invalidThreadMessage.setVisibility(View.VISIBLE);
                        } else {
                            loadingView.setMode(2);
                        }
                    }
                });
    }

    /**
     * Does nothing while a load runs or after the end is reached, and loads the question first
     * when it is missing. Forward paging starts after the last loaded reply: a last index of 39
     * requests index 40, count 20.
     */
    private void loadReplies( boolean fromRefresh) {
        if (isLoading || reachedEnd) {
            return;
        }

        int currentGen = loadGeneration;
        if (post == null) {
            loadPost(fromRefresh);
            return;
        }

        isLoading = true;

        Post lastAnswer = adapter.getLastAnswer(false);
        int startIndex = lastAnswer != null ? lastAnswer.getIndex() + 1 : 0;

        ParamMap params = ParamMap.create()
                .add("postid", postId)
                .add("index", startIndex)
                .add("count", 20)
                .add("orderby", post.getOrdering());

        // The reply to find is sent only with the first page, while no answer is loaded yet.
        boolean first = !adapter.hasAnyAnswer();
        if (findPostId > 0 && first) {
            params.put("findPostId", findPostId);
        }

        adapter.setBottomLoadState(1);
        getApp().getWebService().request(SearchDiscussionResult.class, "Discussion/GetReplies", params, result -> {
            if (currentGen != loadGeneration) {
                return;
            }

            isLoading = false;
            if (result.isSuccessful()) {
                // Only the first page decides whether earlier replies exist, using the index of
                // its first reply.
                if (first && result.getPosts().size() > 0) {
                    reachedStart = result.getPosts().get(0).getIndex() == 0;
                    adapter.setTopLoadState(reachedStart ? 0 : 2);
                }
                // Item animations are switched off before the insert, so the jump to the found
                // reply happens without animated rows.
                if (first && findPostId > 0) {
                    suspendItemAnimations();
                }

                // A short page ends paging: 13 replies, for example, means no more remain.
                reachedEnd = result.getPosts().size() < 20;
                adapter.syncAnswers(result.getPosts());
                adapter.addTopAnswers(result.getPosts());

                adapter.setBottomLoadState(0);

                if (!reachedEnd) {
                    // Bottom state 2 is applied on the next frame, and only if no other load has
                    // started and the end is still not reached.
                    recyclerView.post(() -> {
                        if (!reachedEnd && !isLoading) {
                            adapter.setBottomLoadState(2);
                        }
                    });
                } else {
                    // Once the end is reached the sheet may now follow the last item, so its
                    // position is recomputed.
                    refreshSheetPosition();
                }

                if (first && findPostId > 0) {
                    scrollToPost(findPostId);
                    // Reset so that later pages no longer carry the find request.
                    findPostId = 0;
                }
            } else {
                adapter.setBottomLoadState(3);
            }
        });
    }

    /**
     * Sets all item animation durations to 0 for 500 ms, then restores add and remove to 120 ms
     * and move and change to 250 ms; a second call inside the window does nothing.
     */
    private void suspendItemAnimations() {
        if (isAnimatingItems) {
            return;
        }

        isAnimatingItems = true;
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);

        recyclerView.postDelayed(() -> {
            isAnimatingItems = false;
            recyclerView.getItemAnimator().setAddDuration(120);
            recyclerView.getItemAnimator().setRemoveDuration(120);
            recyclerView.getItemAnimator().setMoveDuration(250);
            recyclerView.getItemAnimator().setChangeDuration(250);
        }, 500);
    }

    /**
     * Skipped when no question is held or the adapter is empty; otherwise the header at position 0
     * is refreshed with the answers payload.
     */
    private void adjustAnswerCount( int amount) {
        if (post == null || adapter.getItemCount() <= 0) {
            return;
        }

        post.setAnswers(post.getAnswers() + amount);
        adapter.notifyItemChanged(0, "payload_answers");
    }

    /**
     * Highlights and scrolls only when the adapter finds the stable id; a missing post is ignored.
     */
    private void scrollToPost( int stableId) {
        int position = adapter.findPositionByStableId(stableId);
        if (position >= 0) {
            adapter.highlightPost(stableId);
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Infinite-scroll hook from the base fragment; loads only when the adapter reports more to
     * load.
     */
    @Override
    protected void fetchPage() {
        if (adapter.canLoadMore()) {
            loadReplies(false);
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_add_white;
    }

    /**
     * Pins the sheet fully visible and opens the keyboard on the input.
     */
    @Override
    public void onFabClick() {
        pendingScroll = true;
        refreshSheetPosition();
        getApp().showKeyboard(inputPost);
    }

    @Override
    public void onVoteChange( Post post, int value) {
        if (value > 0) {
            getApp().getEventsLogger().logEvent("discussion_upvote");
        }
        if (value < 0) {
            getApp().getEventsLogger().logEvent("discussion_downvote");
        }

        // applyVote returns the previous vote, which is reapplied if the request fails.
        int oldValue = VoteController.applyVote(post, value);
        adapter.notifyItemChangedWith(post, "payload_vote");
        getApp().getWebService().request(ServiceResult.class, "Discussion/VotePost",
                ParamMap.create()
                        .add("id", post.getId())
                        .add("vote", value), result -> {
                    if (!isViewActive()) {
                        return;
                    }

                    if (!result.isSuccessful()) {
                        VoteController.applyVote(post, oldValue);
                        adapter.notifyItemChangedWith(post, "payload_vote");
                        VoteController.handleError( this, result);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored. Code 31790 appends to the reply input, on a new line
        // when it already has text; 31791 appends the same way to the edit text of the reply being
        // edited, if any.
        if (data != null && data.getData() != null) {
            if (requestCode == 31790) {
                Editable message = inputPost.getText();
                if (!StringUtils.isBlank(message)) {
                    message.append("\n");
                }

                message.append(data.getData().toString());
            } else if (requestCode == 31791) {
                if (editingPost != null) {
                    if (!StringUtils.isBlank(editingPost.getEditMessage())) {
                        editingPost.setEditMessage(editingPost.getEditMessage() + "\n" + data.getData());
                    } else {
                        editingPost.setEditMessage(data.getData().toString());
                    }

                    adapter.refreshItem(editingPost);
                }
            }
        }
    }

    /**
     * Ends the input focus begun in onResume, keeping the two calls paired.
     */
    @Override
    public void onPause() {
        super.onPause();

        getMainActivity().endInputFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        getMainActivity().beginInputFocus();
    }

    /**
     * Inserting code requires the playground level to be unlocked and otherwise shows a locked
     * notice; the request code is forwarded, so the result lands in the matching branch of
     * onActivityResult.
     */
    @Override
    public void onAttachClick( View view, int requestCode) {
        PopupMenu popup = new PopupMenu(getContext(), view);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.discussion_post_insert_menu, menu);

        popup.setOnMenuItemClickListener((item) -> {
            switch (item.getItemId()) {
                case R.id.action_insert_code:
                    if (getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)) {
                        navigateForResult(CodePickerFragment.class, requestCode);
                    } else if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).showLockedToast();
                    }
                    return true;
                case R.id.action_insert_post:
                    navigateForResult(PostPickerFragment.class, requestCode);
                    return true;
            }
            return false;
        });

        popup.show();
    }

    /**
     * Scrolling moves the sheet directly, with no animation, and only once answers exist or the
     * end has been reached.
     */
    @Override
    protected void onListScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onListScrolled(recyclerView, dx, dy);

        if (adapter.hasAnyAnswer() || reachedEnd) {
            updateSheetTranslation(true);
        }
    }

    /**
     * Moves are applied directly while item animations are suspended and may be animated
     * otherwise.
     */
    private void refreshSheetPosition() {
        updateSheetTranslation(isAnimatingItems);
    }

    // Moves the input sheet so it follows the end of the list; when "animate" is true the jump is applied directly.
    private void updateSheetTranslation( boolean animate) {
        if (recyclerView == null) {
            return;
        }

        if (isSheetAnimating) {
            ViewCompat.animate(bottomSheet).cancel();
            isSheetAnimating = false;
        }

        int oldTranslation = sheetTranslation;
        if (isKeyboardVisible || pendingScroll) {
            sheetTranslation = 0;
        } else {
            sheetTranslation = bottomSheetHeight;
            if (reachedEnd || !adapter.canLoadMore()) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapter.getItemCount() - 1);
                if (holder != null) {
                    if (adapter.hasAnyAnswer() || reachedEnd) {
                        sheetTranslation -= (recyclerView.getHeight() - holder.itemView.getTop());
                    }
                }

                if (sheetTranslation < 0) {
                    sheetTranslation = 0;
                }
                if (sheetTranslation > bottomSheetHeight) {
                    sheetTranslation = bottomSheetHeight;
                }
            }
        }

        // Only a full flip between 0 and the sheet height is animated, over 300 ms; any other
        // change is applied at once.
        if (!animate && (oldTranslation == 0 && sheetTranslation == bottomSheetHeight || oldTranslation == bottomSheetHeight && sheetTranslation == 0)) {
            isSheetAnimating = true;
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(bottomSheet);
            animator.translationY(sheetTranslation);
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.withEndAction(() -> isSheetAnimating = false);
            animator.start();
        } else {
            bottomSheet.setTranslationY(sheetTranslation);
        }

        // Crossing into or out of the hidden position updates isSheetShown once and notifies
        // through onDismiss or onStateChanged.
        if (isSheetShown && sheetTranslation == bottomSheetHeight) {
            isSheetShown = false;
            onDismiss();
        }
        if (!isSheetShown && sheetTranslation < bottomSheetHeight) {
            isSheetShown = true;
            onStateChanged();
        }
    }
}
