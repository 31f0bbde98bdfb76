/*
 * Shows one quiz's comment thread as an endlessly scrolling list, with a bottom composer for new
 * comments and replies, and it handles the edit, vote, delete, report and copy actions raised by
 * the list adapter. Loading runs from fetchPage through loadComments into the adapter. Each reply
 * thread loads separately through onExpandReplies and onLoadTop. Creating, editing, voting and
 * deleting first change the local model and the adapter, then send the request, and each shows a
 * connection snackbar when the request fails. Creating, editing and voting also undo the local
 * change on failure. The replying, keyboardOpen and replyTarget fields together drive the
 * composer's visibility, the floating button and back-press handling. A page counter lets late
 * list responses be recognised and dropped after a reload.
 */
package com.ralritec.app.ui.discussion;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.ReportDialog;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.ui.common.widgets.MentionSearch;
import com.ralritec.app.ui.follow.UpvotesFragment;
import com.ralritec.app.ui.learn.LessonFragmentBase;
import com.ralritec.app.ui.playground.CodePickerFragment;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.app.views.MentionAutoComlateView;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.LessonComment;
import com.ralritec.core.web.LessonCommentResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import app.bundle.StringUtils;
import app.courses.CurrentUser;

import java.util.Date;

/**
 * Serves as the adapter's action listener, the click listener for the fab, post, attach and
 * show-all buttons, and a global layout listener that infers from the view's height whether the
 * soft keyboard is showing.
 */
public class LessonCommentFragment extends InfiniteScrollingFragment implements LessonCommentAdapter.CommentActionListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final String ARG_QUIZ_ID = "quiz_id";

    private static final String ARG_COMMENT_TYPE = "comment_type";

    /**
     * This argument is optional: getInt returns 0 when the key is absent, and the code treats 0 as
     * "no comment to locate".
     */
    private static final String ARG_FIND_ID = "find_id";

    /**
     * Bumped by every fetchPage and by resetList. Each list callback compares the value it
     * captured with the current one, so a response that arrives after a newer fetch or a reset is
     * ignored. The value is never sent to the server.
     */
    private int page = 1;

    private int quizId;

    private int commentType;

    /**
     * The type sent with list requests. It can differ from commentType, which is sent when
     * creating a comment and used for mention search.
     */
    private int type;

    private LessonCommentAdapter adapter;

    private View postContainer;
    
    private MentionAutoComlateView input;
    
    private FloatingActionButton fab;

    protected LoadingView loadingView;

    protected RecyclerView recyclerView;

    private View noCommentsView;

    /**
     * True while a page request is outstanding. It stops overlapping fetchPage calls and is
     * cleared by the callback or by resetList.
     */
    private boolean loading;

    /**
     * Set once a loaded page begins at index 0, meaning the first comment of the ordering is in
     * the list. It decides the adapter's load state after the first fill.
     */
    private boolean topReached;

    /**
     * Set when a page returns fewer than 20 comments. After that, fetchPage finishes at once
     * without a request until resetList clears it.
     */
    private boolean exhausted;

    /**
     * Sort values read from a resource array. Spinner position i maps to filterValues[i], so the
     * array must line up with the spinner's title array.
     */
    private int[] filterValues;

    /**
     * Current sort value, sent as orderBy with every list request. It starts at 0 until the
     * spinner picks a different value; the value 2 switches new top-level comments to
     * insertByVotes.
     */
    private int orderBy;

    /**
     * True while the composer is open. Kept across view recreation, so onCreateView can restore
     * the composer's visibility.
     */
    private boolean replying;

    /**
     * Comment being replied to, or null for a new top-level comment. Its reply mode is switched
     * off by cancelReplyMode.
     */
    private LessonComment replyTarget;

    /**
     * Id of a comment to locate and highlight. It is sent as findPostId until restoreFindPosition
     * or the show-all button resets it to 0.
     */
    private int findId;

    /**
     * Last measured root view height. onGlobalLayout returns early when it is unchanged, so the
     * keyboard logic runs only on real resizes.
     */
    private int lastHeight;

    /**
     * Sticky flag: set once any layout pass looks like an open keyboard, and cleared only by
     * closeReply or closeReplyIfOpen. It lets a later keyboard close be recognised.
     */
    private boolean keyboardOpen;

    private Snackbar snackbar;

    private View commentsTitle;

    private Button showAllButton;

    private Spinner filterSpinner;

    /**
     * True while only the thread around findId is shown. In that mode the title and filter are
     * hidden, the show-all button is visible and the adapter locks replies.
     */
    private boolean showingAll;

    /**
     * Comment whose edit text receives an inserted post or code link. It is null when the attach
     * menu was opened for the composer.
     */
    private LessonComment attachComment;

    /**
     * Loading view mode captured in onDestroyView. It is reapplied when the view is rebuilt while
     * the adapter is still empty.
     */
    private Integer savedMode;

    // Views
    ImageButton attachButton;
    ImageButton postButton;
    AvatarDraweeView postAvatar;

    /**
     * Builds the fragment without a comment to find, so findId reads as 0 in onCreate.
     */
    public static LessonCommentFragment newInstance(int quizId, int commentType) {
        LessonCommentFragment fragment = new LessonCommentFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_QUIZ_ID, quizId);
        arguments.putInt(ARG_COMMENT_TYPE, commentType);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Same as newInstance, but also stores a comment id to locate. The first list request then
     * carries findPostId, and the result may switch the list into showing-all mode.
     */
    public static LessonCommentFragment newInstanceWithFind(int quizId, int commentType, int findId) {
        LessonCommentFragment fragment = new LessonCommentFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_QUIZ_ID, quizId);
        arguments.putInt(ARG_COMMENT_TYPE, commentType);
        arguments.putInt(ARG_FIND_ID, findId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        quizId = getArguments().getInt(ARG_QUIZ_ID);
        commentType = getArguments().getInt(ARG_COMMENT_TYPE);
        // Example: commentType 3 gives type 3, while commentType 1 gives type 0. List requests and
        // the cached count key use type.
        type = commentType == 3 ? commentType : 0;
        findId = getArguments().getInt(ARG_FIND_ID);

        // The adapter is created here rather than in onCreateView, so it and its loaded comments
        // outlive a destroyed view and are reattached to the new RecyclerView.
        adapter = new LessonCommentAdapter(getApp().getUserManager().getUserId());
        adapter.setActionListener(this);
        filterValues = getResources().getIntArray(R.array.comment_filters);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_comments, container, false);

        attachButton = view.findViewById(R.id.attach_button);
        postButton = view.findViewById(R.id.post_button);
        postAvatar = view.findViewById(R.id.post_avatar);
        fab = view.findViewById(R.id.fab);
        postContainer = view.findViewById(R.id.post_container);
        // Restores the composer after a view rebuild; replying keeps its value from before the
        // view was destroyed.
        postContainer.setVisibility(replying ? View.VISIBLE : View.GONE);
        if (replying) {
            fab.hide();
        }
        input = view.findViewById(R.id.input_post);
        noCommentsView = view.findViewById(R.id.no_comments);
        loadingView = view.findViewById(R.id.loading_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        commentsTitle = view.findViewById(R.id.comments_title);
        showAllButton = view.findViewById(R.id.show_all_comments_button);
        filterSpinner = view.findViewById(R.id.filter_spinner);

        showAllButton.setOnClickListener(this);

        // Editor
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Enables send only when the text has a non-whitespace character, so "   " leaves
                // the button disabled and grey.
                setSendEnabled(text.toString().trim().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence text, int index, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // The composer and the adapter each receive their own MentionSearch, both scoped to this
        // quiz and commentType.
        input.setHelper(createMentionHelper());
        fab.setOnClickListener(this);
        postButton.setOnClickListener(this);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(), 1));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView .setAdapter(adapter);

        adapter.setMentionHelper(createMentionHelper());

        postAvatar.setUser(getApp().getUserManager().getProfile());
        postAvatar.setImageURI(getApp().getUserManager().getAvatarUrl());

        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        // Retry reruns fetchPage. That is a no-op while a request is still marked loading, and it
        // only finishes the load once exhausted is set.
        loadingView.setOnRetryListener(this::fetchPage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loadingView.setLayout(R.layout.view_default_playground);
        }

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.comment_filter_titles, R.layout.view_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        filterSpinner.setAdapter(spinnerAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Reloads only when the chosen sort value differs from the current one, so picking
                // the same entry again keeps the list and scroll position.
                if (filterValues[position] != orderBy) {
                    orderBy = filterValues[position];
                    reloadComments();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        ColorUtils.tintDrawablesLegacy(getContext(),R.attr.textColorPrimaryColoredDark, showAllButton.getCompoundDrawables()[0]);

        attachButton.setOnClickListener(this);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that share the same drawable resource.
        attachButton.getDrawable().mutate().setColorFilter(ColorUtils.resolveThemeColor(attachButton.getContext(), R.attr.textColorPrimaryColoredDark), PorterDuff.Mode.SRC_IN);
        setSendEnabled(false);
        // Only an empty adapter needs the saved mode. A filled adapter shows its comments
        // directly, and the empty view is reconsidered only when no more pages can come.
        if (savedMode != null && adapter.getItemCount() == 0) {
            loadingView.setMode(savedMode);
            if (exhausted) {
                updateEmptyView();
            }
        }
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Stored so onCreateView can put the loading view back into the same state if the
        // fragment's view is recreated.
        savedMode = (loadingView.getMode());
    }
    
    @Override
    public void onGlobalLayout() {
        View view = getView();
        if (view == null) {
            return;
        }

        int height = view.getHeight();
        if (lastHeight == height) {
            return;
        }
        
        lastHeight = height;
        
        // Treats the keyboard as open when the fragment view shrinks below 70% of the root view
        // height. For example, 1200 / 2000 = 0.6 counts as open, while 1500 / 2000 = 0.75 does
        // not.
        boolean nowOpen = height * 1.f / getView().getRootView().getHeight() < 0.7f;
        keyboardOpen |= nowOpen;
        // A keyboard that was seen open and is now closed ends the reply. When not replying and no
        // keyboard is showing, the fab returns. Every other case, including an open keyboard,
        // hides the fab.
        if (!nowOpen && replying && keyboardOpen) {
            closeReplyIfOpen();
        } else if (!nowOpen && !replying) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Input focus and the layout listener are paired with onResume, so the keyboard check runs
        // only while the fragment is resumed.
        getApp().getCurrentActivity().endInputFocus();
        View view = getView();
        if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        getApp().getCurrentActivity().beginInputFocus();
        View view = getView();
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onSaveEdit(LessonComment comment, String message) {
        // A blank edit is not sent. The error is stored on the comment and its row is redrawn so
        // the adapter can show it.
        if (StringUtils.isBlank(message)) {
            comment.setValidationError(getString(R.string.lesson_comment_input_error));
            adapter.notifyItemChangedFor(comment);
            return;
        } else {
            comment.setValidationError(null);
        }
        // The old text is kept so a failed request can restore it. The row shows the trimmed
        // message at once, before the server answers.
        final String oldMessage = comment.getMessage();
        comment.setMessage(message.trim());
        comment.setInEditMode(false);
        adapter.notifyItemChangedFor(comment);
        getApp().getWebService().request(LessonCommentResult.class, editEndpoint(), ParamMap.create()
                .add("id", comment.getId())
                .add("message", comment.getMessage()), result -> {
            // If the view has gone when the answer arrives, even a failed edit is left in place
            // without reverting.
            if (!isViewActive()) {
                return;
            }
            if (!result.isSuccessful()) {
                comment.setMessage(oldMessage);
                adapter.notifyItemChangedFor(comment);
                showConnectionError();
            }
        });

        getApp().hideKeyboard();
    }

    @Override
    public void onCancelEdit(LessonComment comment) {
        getApp().hideKeyboard();
        comment.setInEditMode(false);
        adapter.notifyItemChangedFor(comment);
    }

    @Override
    public void onAvatarClick(View view, LessonComment comment) {
        getApp().getEventsLogger().logEvent(getScreenName() + "_open_profile");

        ProfileDestination destination = ProfileDestination.create();
        destination.withUserItem(comment);
        destination.withSharedView(view);

        navigateToDestination(destination);
    }

    @Override
    public void onMenuClick(View view, LessonComment comment) {
        PopupMenu menu = new PopupMenu(getContext(), view);
        menu.setGravity(Gravity.END);
        Menu menuItems = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.forum_post, menuItems);
        // Own comments lose Report. Other people's comments lose Edit, and Delete is renamed for
        // admins and moderators and hidden for everyone else, unless isReadOnly is true, in which
        // case Delete keeps its default title.
        if (comment.getUserId() == getApp().getUserManager().getUserId()) {
            menuItems.findItem(R.id.action_report).setVisible(false);
        } else {
            menuItems.findItem(R.id.action_edit).setVisible(false);

            if (!isReadOnly()) {
                if (getApp().getUserManager().isAdmin()) {
                    menuItems.findItem(R.id.action_delete).setTitle(R.string.action_remove);
                } else if (getApp().getUserManager().isModerator()) {
                    menuItems.findItem(R.id.action_delete).setTitle(R.string.action_request_removal);
                } else {
                    menuItems.findItem(R.id.action_delete).setVisible(false);
                }
            }
        }
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_edit:
                    startEdit(comment);
                    break;
                case R.id.action_delete:
                    confirmDelete(comment);
                    break;
                case R.id.action_copy:
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The raw message becomes the clip label, and the text passed through
                    // TextFormatter becomes the copied content.
                    ClipData clip = ClipData.newPlainText(comment.getMessage(), TextFormatter.format(getContext(), comment.getMessage(),  false).toString());
                    clipboard.setPrimaryClip(clip);
                    break;
                case R.id.action_report:
                    runAfterLoad("LessonComments", () -> reportComment(comment));
                    break;
            }
            return true;
        });
        menu.show();
    }

    @Override
    public void onVotesClick(LessonComment comment) {
        runAfterLoad("LessonComments", () -> {
            getApp().getEventsLogger().logEvent(getScreenName() + "_show_votes");
            navigateToDestination(UpvotesFragment.createVotesPage(comment.getId(), 4, getApp().getUserManager().isStaff()));
        });
    }

    @Override
    public void onCollapseReplies(LessonComment comment) {
        // The reply rows are removed from the adapter before the comment's loaded list is cleared.
        adapter.removeReplies(comment);
        comment.getLoadedReplies().clear();
    }

    @Override
    public void onLoadTop(LessonComment comment) {
        LessonComment.Loader loader = null;
        Integer id = null;

        int topIndex;
        // A null comment means the top of the main list. Paging starts from the first top-level
        // comment's index, and the adapter's load state, rather than a reply loader, shows
        // progress.
        if (comment == null) {
            loader = null;
            topIndex = adapter.getTopComment(0).getIndex();
            adapter.setLoadState(1);
        } else {
            loader = comment.getTopLoader();
            loader.setLoading(true);
            recyclerView.scrollToPosition(adapter.indexOfItem(loader));
            adapter.notifyItemChangedFor(loader);
            id = comment.getId();
            topIndex = comment.getReplyTopIndex();
        }

        // Requests up to 20 items that end just before topIndex. For topIndex 45 that gives index
        // 25 and count 20; for topIndex 12 it gives index 0 and count 12.
        int index = Math.max(0, topIndex - 20);
        int count = Math.min(20, topIndex - index);

        LessonComment.Loader finalLoader = loader;
        getApp().getWebService().request(LessonCommentResult.class, listEndpoint(), listParams()
                .add("parentId", id)
                .add("index", index)
                .add("count", count)
                .add("orderBy", orderBy), result -> {

            RecyclerView.ViewHolder holder = null;
            int topMargin = 0;
            // For a reply loader, the row just below it and its decorated top are recorded before
            // inserting. The list is then scrolled back to that row with the same offset, so older
            // replies appear above it without the visible content jumping.
            if (finalLoader != null) {
                finalLoader.setLoading(false);

                int loaderIndex = adapter.indexOfItem(finalLoader);
                // The loader may have left the adapter, for example after the replies were
                // collapsed or the list was reloaded. Its result is then dropped.
                if (loaderIndex == -1) {
                    return;
                }

                // Remember the first item below the loader to keep it in place after inserting
                holder = recyclerView.findViewHolderForAdapterPosition(loaderIndex + 1);
                if (holder != null) {
                    topMargin = recyclerView.getLayoutManager().getDecoratedTop(holder.itemView);
                }
            }

            if (result.isSuccessful()) {
                // The top is reached when the first returned comment has index 0. An empty result
                // leaves reachedEnd false.
                boolean reachedEnd = result.getComments().size() > 0 && result.getComments().get(0).getIndex() == 0;
                adapter.addComments(result.getComments());

                if (finalLoader != null) {
                    finalLoader.setReachedEnd(reachedEnd);
                    adapter.notifyItemChangedFor(finalLoader);
                } else {
                    // Load state 0 follows reaching the top; otherwise state 2 is set.
                    adapter.setLoadState(reachedEnd ? 0 : 2);
                }

                if (holder != null) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(holder.getAdapterPosition(), topMargin);
                }
            } else {
                showConnectionError();
            }
        });
    }

    @Override
    public void onExpandReplies(LessonComment comment) {
        LessonComment.Loader loader = comment.getLoader();
        // The loader row is marked loading and scrolled into view before the request, so the user
        // sees progress where the replies will be inserted.
        loader.setLoading(true);
        recyclerView.scrollToPosition(adapter.indexOfItem(loader));
        adapter.notifyItemChangedFor(loader);

        getApp().getWebService().request(LessonCommentResult.class, listEndpoint(), listParams()
                .add("parentId", comment.getId())
                .add("index", comment.getReplyLoadIndex())
                .add("count", 20)
                .add("orderBy", orderBy), result -> {

            loader.setLoading(false);
            if (!isViewActive()) {
                return;
            }

            // The loader may already be gone, for example after collapsing or a reload. The
            // response is then discarded.
            int index = adapter.indexOfItem(loader);
            if (index == -1) {
                return;
            }

            if (result.isSuccessful()) {
                // A short page of fewer than 20 replies means no more exist. A full page of 20
                // leaves the loader available for another request.
                loader.setReachedEnd(result.getComments().size() < 20);
                adapter.addComments(result.getComments());
            } else {
                showConnectionError();
            }
            adapter.notifyItemChangedFor(loader);
        });
    }

    @Override
    public void onVote(LessonComment comment, int vote) {
        runAfterLoad("LessonComments", () -> {
            int position = adapter.indexOfItem(comment);
            // Optimistic vote: votes move by the difference between the new and old vote. With 10
            // votes, a previous vote of 1 and a new vote of -1, the total becomes 10 - 1 - 1 = 8.
            int prevVote = comment.getVote();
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

            getApp().getWebService().request(ServiceResult.class, voteEndpoint(), ParamMap.create()
                    .add("id", comment.getId())
                    .add("vote", vote), result -> {
                if (!result.isSuccessful()) {
                    // Undoes the change on failure. Continuing the example, 8 + 1 - (-1) restores
                    // 10. The position captured before the request is reused, so the undo is
                    // skipped when the comment was not in the adapter.
                    if (position != -1) {
                        comment.setVotes(comment.getVotes() + prevVote - vote);
                        comment.setVote(prevVote);
                        adapter.notifyItemChanged(position, "payload_vote");
                    }
                    VoteController.handleError(this, result);
                }
            });
        });
    }

    @Override
    public void onReply(LessonComment comment) {
        runAfterLoad("LessonComments", () -> beginReply(comment));
    }

    @Override
    public void onReplyMenu(View view, int resultId, LessonComment reply) {
        // Remembers which comment's edit text should get the inserted link. A null value sends the
        // link to the composer in onActivityResult.
        this.attachComment = reply;
        PopupMenu menu = new PopupMenu(getContext(), view);
        Menu menuItems = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.discussion_post_insert_menu, menuItems);
        menu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_insert_post: {
                    getApp().hideKeyboard();
                    // The picker's result comes back to onActivityResult with resultId as the
                    // request code, which decides where the link is inserted.
                    navigateForResult(PostPickerFragment.class, resultId);
                    return true;
                }
                case R.id.action_insert_code: {
                    getApp().hideKeyboard();
                    if (getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)) {
                        navigateForResult(CodePickerFragment.class, resultId);
                    } else if (getActivity() instanceof BaseActivity){
                        ((BaseActivity) getActivity()).showLockedToast();
                    }
                    return true;
                }
            }
            return false;
        });
        menu.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                runAfterLoad("LessonComments", () -> beginReply(null));
                break;
            case R.id.post_button:
                getApp().getEventsLogger().logEvent(getScreenName() + "_post");
                submitComment();
                break;
            case R.id.attach_button:
                // 31790 is the request code that onActivityResult matches in order to append the
                // picked link to the composer.
                onReplyMenu(v, 31790, null);
                break;
            case R.id.show_all_comments_button:
                // Leaves the found-comment view: it clears findId so the reload does not send
                // findPostId again, and it unlocks replies.
                setShowingAll(false);
                findId = 0;
                reloadComments();
                break;
        }
    }

    private void setShowingAll(boolean value) {
        showingAll = value;
        commentsTitle.setVisibility(value ? View.GONE : View.VISIBLE);
        filterSpinner.setVisibility(value ? View.GONE : View.VISIBLE);
        showAllButton.setVisibility(value ? View.VISIBLE : View.GONE);
        adapter.setRepliesLocked(value);
    }

    private void submitComment() {
        // The message must be read before closeReply, because closeReply empties the input, and
        // the parent must be resolved while replyTarget is still set.
        String message = input.getTextWithTags().trim();
        LessonComment parent = adapter.findTopParent(replyTarget);
        closeReply();

        CurrentUser session = getApp().getUserManager();

        LessonComment comment = new LessonComment();
        // A temporary stable id lets the adapter place and later remove the row. The server id is
        // set only once creation succeeds.
        comment.setStableId(adapter.nextTempId());
        comment.setMessage(message);
        comment.setDate(new Date());
        comment.setUserId(session.getUserId());
        comment.setUserName(session.getUserName());
        comment.setAvatarUrl(session.getAvatarUrl());
        comment.setBadge(session.getBadge());
        Integer parentId = null;

        if (parent != null) {
            comment.setParentId(parent.getId());
            parentId = parent.getId();
            comment.setForceDown(true);
            adapter.addReply(parent, comment);
        } else {
            // With sort value 2, the comment goes where its votes place it. If insertByVotes
            // reports that no place was found, the comment is appended with forceDown set.
            if (orderBy == 2) {
                if (!adapter.insertByVotes(comment)) {
                    // Not actually added, just show at the end
                    comment.setForceDown(true);
                    adapter.appendComment(comment);
                }
            } else {
                adapter.prependComment(comment);
            }
        }

        updateEmptyView();
        final int position = adapter.indexOfItem(comment);
        if (position != -1) {
            // The scroll is delayed 300 ms, and it uses the position computed right after
            // insertion.
            recyclerView.postDelayed(() -> recyclerView.scrollToPosition(position), 300);
        }
        final Integer finalParentId = parentId;

        notifyLessonChanged();

        // Uses commentParams, which sends commentType rather than the list type. On failure the
        // optimistic row is removed again.
        getApp().getWebService().request(LessonCommentResult.class, createEndpoint(), commentParams()
                .add("parentId", finalParentId)
                .add("message", message), result -> {
            if (result.isSuccessful()) {
                comment.setId(result.getComment().getId());
            } else {
                showConnectionError();
                adapter.removeComment(comment);
            }
        });
    }

    protected void reloadComments() {
        resetList();
        fetchPage();
    }

    protected void reportComment(LessonComment comment) {
        ReportDialog.showReportDialog((BaseActivity) getActivity(), comment.getId(), reportType());
    }

    @Override
    public boolean onBackPressed() {
        // The base class gets the first chance. After that, an open composer uses back to close
        // through closeReplyIfOpen.
        if (super.onBackPressed()) {
            return true;
        }

        if (replying) {
            closeReplyIfOpen();
            return true;
        }
        
        return false;
    }

    @Override
    protected void fetchPage() {
        // Extra calls while loading are ignored. An exhausted list does not request again; it only
        // finishes, hiding the footer and resetting the loading view.
        if (loading) {
            return;
        }
        if (exhausted) {
            finishLoad(true);
            return;
        }
        loading = true;
        final int page = ++this.page;

        // A next index of 0 means nothing is loaded yet, so the full loading view is used; later
        // pages use the adapter's footer instead.
        int index = adapter.getNextIndex();
        if (index > 0) {
            adapter.showFooter();
        } else {
            loadingView.setMode(1);
        }
        updateEmptyView();
        loadComments(index, result -> {
            // Drops responses from an older fetch, or from one started before resetList bumped the
            // counter.
            if (page != this.page) {
                return;
            }
            loading = false;

            if (result.isSuccessful()) {
                int origCount = adapter.getItemCount();
                adapter.addComments(result.getComments());
                exhausted = result.getComments().size() < 20;
                // Applies only to a request for a specific comment, and only when the second
                // returned comment has a parent id above 0. The list then switches to the
                // showing-all thread view.
                if (findId > 0 && result.getComments().size() >= 2 && result.getComments().get(1).getParentId() > 0) {
                    setShowingAll(true);
                    int findIndex = -1;
                    for (int i = 1; i < result.getComments().size(); i++) {
                        if (result.getComments().get(i).getId() == findId) {
                            findIndex = i;
                            break;
                        }
                    }
                    // If the found comment is within the last ten of the response (for example, at
                    // index 15 of 20, since 15 > 10), the first returned comment's loader is
                    // marked as having reached its end.
                    if (findIndex != -1 && findIndex > result.getComments().size() - 10) {
                        result.getComments().get(0).getLoader().setReachedEnd(true);
                    }
                }

                if (!showingAll && result.getComments().size() > 0 && result.getComments().get(0).getIndex() == 0) {
                    topReached = true;
                }

                // The load state is set only on the page that filled an empty list, and only
                // outside showing-all mode.
                if (origCount == 0 && !showingAll && adapter.getItemCount() > 0) {
                    adapter.setLoadState(topReached ? 0 : 2);
                }
                restoreFindPosition();
            } else if (adapter.getItemCount() > 0) {
                showConnectionError();
            }
            finishLoad(result.isSuccessful());
            if (result.isSuccessful()) {
                updateEmptyView();
            }
        });
    }

    protected boolean isParentBusy() {
        if (getParentFragment() instanceof LessonFragmentBase) {
            // Returns whatever ensureSheetExpanded reports when the parent is a
            // LessonFragmentBase. beginReply waits while this is true.
            return ((LessonFragmentBase) getParentFragment()).ensureSheetExpanded();
        }
        return false;
    }

    protected void resetList() {
        notifyLessonChanged();
        // Clears the paging flags, including loading, so the following fetchPage can start right
        // away. The page bump makes any request still in flight be ignored.
        exhausted = topReached = loading = false;
        loadingView.setMode(0);
        adapter.hideFooter();
        page += 1;
        adapter.clearAll();
    }

    protected void loadComments(int orderIndex, Response.Listener<LessonCommentResult> listener) {
        ParamMap params = listParams()
                .add("index", orderIndex)
                .add("count", 20)
                .add("orderBy", orderBy);
        // findPostId is sent only while a comment is still to be located; restoreFindPosition
        // clears it after the first successful page.
        if (findId > 0) {
            params.add("findPostId", findId);
        }
        
        getApp().getWebService().request(LessonCommentResult.class, listEndpoint(), params, listener);
    }


    /**
     * Parameters for creating a comment: they carry the raw commentType. The list parameters below
     * send the derived type instead.
     */
    protected ParamMap commentParams() {
        return ParamMap.create()
                .add("quizId", quizId)
                .add("type", commentType);
    }

    protected ParamMap listParams() {
        return ParamMap.create()
                .add("quizId", quizId)
                .add("type", type);
    }

    protected void restoreFindPosition() {
        // Runs after each successful page. The id is cleared even when highlightAndScroll finds no
        // matching row.
        if (findId > 0) {
            highlightAndScroll(findId);
            findId = 0;
        }
    }

    protected MentionSearch createMentionHelper() {
        return new MentionSearch(getApp(), "Discussion/SearchLessonCommentMentionUsers", quizId, commentType);
    }

    protected String createEndpoint() {
        return "Discussion/CreateLessonComment";
    }

    protected String editEndpoint() {
        return "Discussion/EditLessonComment";
    }

    protected String listEndpoint() {
        return "Discussion/GetLessonComments";
    }

    protected String deleteEndpoint() {
        return "Discussion/DeleteLessonComment";
    }

    protected String voteEndpoint() {
        return "Discussion/VoteLessonComment";
    }

    /**
     * Protected hooks that subclasses can override to reuse this screen with other endpoints,
     * report types or read-only rules.
     */
    protected boolean isReadOnly() {
        return false;
    }

    protected int reportType() {
        return 3;
    }

    private void highlightAndScroll(int findId) {
        // A negative position means the comment is not in the adapter, so nothing is highlighted
        // or scrolled.
        int position = adapter.positionOfStableId(findId);
        if (position >= 0) {
            adapter.highlightComment(findId);
            recyclerView.scrollToPosition(position);
        }
    }

    private void beginReply(LessonComment replyTo) {
        // While the parent is busy, the reply retries every 100 ms until isParentBusy returns
        // false.
        if (isParentBusy()) {
            recyclerView.postDelayed(() -> beginReply(replyTo), 100);
            return;
        }
        
        // Switching target while already replying first clears reply mode on the previous comment,
        // and the composer stays open.
        if (replying) {
            cancelReplyMode();
        }
        replyTarget = replyTo;
        if (replyTo == null) {
            input.setHint(getString(R.string.lesson_comment_input_hint));
        } else {
            input.setHint(getString(R.string.lesson_comment_reply_input_hint));
            if (replyTo.getUserId() != getApp().getUserManager().getUserId()) {
                // Replying to someone else pre-fills a mention of that user; replying to oneself
                // does not.
                input.completeToken(replyTo.getUserId(), replyTo.getUserName());
            }
            replyTo.setReplyMode(true);
            adapter.notifyItemChangedFor(replyTo);
            final int index = adapter.indexOfItem(replyTo);
            recyclerView.postDelayed(() -> {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(index, 0);
            }, 100);
        }
        postContainer.setVisibility(View.VISIBLE);
        getApp().showKeyboard(input);
        fab.hide();

        // replying is set only on the first entry; a later call only changes the target, hint and
        // scroll.
        if (replying) {
            return;
        }
        
        replying = true;
    }

    private void closeReply() {
        if (!replying) {
            return;
        }
        // Fully closes the composer: it resets the keyboard flag, clears text, hides the
        // container, shows the fab and clears reply mode on the target.
        replying = false;
        keyboardOpen = false;
        getApp().hideKeyboard();
        input.setText("");
        postContainer.setVisibility(View.GONE);
        fab.show();
        cancelReplyMode();
    }

    private void startEdit(LessonComment comment) {
        comment.setInEditMode(true);
        comment.setValidationError(null);
        // The row is redrawn in edit mode, and the adapter is asked to scroll to the highlight.
        adapter.setScrollToHighlight(true);
        adapter.notifyItemChanged(adapter.indexOfItem(comment));
    }

    private void cancelReplyMode() {
        if (replyTarget != null) {
            replyTarget.setReplyMode(false);
            adapter.notifyItemChangedFor(replyTarget);
        }
    }

    public void closeReplyIfOpen() {
        if (!replying) {
            return;
        }
        // Closes in two steps. With the keyboard open, the first call hides only the keyboard and
        // reply mode and keeps the composer. A second call, with the keyboard closed, hides the
        // composer and ends replying.
        if (!keyboardOpen && postContainer.getVisibility() == View.VISIBLE) {
            input.setText("");
            postContainer.setVisibility(View.GONE);
            replying = false;
            fab.show();
        } else {
            keyboardOpen = false;
            getApp().hideKeyboard();
            cancelReplyMode();
        }
    }

    private void setSendEnabled(boolean enable) {
        postButton.setEnabled(enable);
        if (enable) {
            postButton.getDrawable().mutate().setColorFilter(ColorUtils.resolveThemeColor(postButton.getContext(), R.attr.textColorPrimaryColoredDark), PorterDuff.Mode.SRC_IN);
        } else {
            // The disabled look uses a fixed grey, while the enabled look uses the theme colour,
            // the same one used for the attach button.
            postButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateEmptyView() {
        // The empty message shows only when the loading view is in mode 0 and the adapter has no
        // rows, so it never overlaps the loading or error states.
        boolean showEmpty = loadingView.getMode() == 0 && adapter.getItemCount() == 0;
        noCommentsView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
    }

    private void finishLoad(boolean success) {
        adapter.hideFooter();
        // Mode 2 is chosen only when the load failed and the list is empty; a failure with rows
        // shown keeps mode 0 and relies on the snackbar.
        loadingView.setMode(success || adapter.getItemCount() > 0 ? 0 : 2);
    }

    private void showDeleteDialog(final LessonComment comment, boolean removal) {
        MessageDialog dialog = MessageDialog.createWithOptions(getContext(),
                removal ? R.string.lesson_comment_remove_title : R.string.lesson_comment_delete_title,
                removal ? R.string.lesson_comment_remove_message : R.string.lesson_comment_delete_message,
                removal ? R.string.action_remove : R.string.action_delete, R.string.action_cancel,
                w -> {
            // Only the positive button continues; cancel or dismiss leaves the comment untouched.
            if (w != DialogInterface.BUTTON_POSITIVE) {
                return;
            }

            // The row is removed and the cached count cleared before the server answers.
            adapter.removeComment(comment);
            notifyLessonChanged();
            updateEmptyView();

            getApp().getWebService().request(ServiceResult.class, deleteEndpoint(), ParamMap.create()
                    .add("id", comment.getId()), result -> {

                if (!isViewActive()) {
                    return;
                }

                // On failure, the comment's reply loader and loaded replies are reset and the
                // cached count is cleared again.
                if (!result.isSuccessful()) {
                    comment.getLoader().setReachedEnd(false);
                    comment.getLoader().setLoading(false);
                    comment.getLoadedReplies().clear();
                    showConnectionError();
                    notifyLessonChanged();
                    updateEmptyView();
                }
            });
        });
        dialog.showDialog(getChildFragmentManager());
    }

    public void confirmDelete(LessonComment comment) {
        CurrentUser session = getApp().getUserManager();
        // Owners, read-only screens and admins delete directly; the removal wording is used when
        // the comment is not the user's own. Moderators file a report instead, and other users get
        // no dialog.
        if (session.getUserId() == comment.getUserId() || isReadOnly() || session.isAdmin()) {
            showDeleteDialog(comment, session.getUserId() != comment.getUserId());
        } else if (session.isModerator()) {
            // Ask to request removal of comment
            MessageDialog dialog = MessageDialog.createWithOptions(getContext(), R.string.lesson_comment_request_removal_title,
                    R.string.lesson_comment_request_removal_message, R.string.action_confirm, R.string.action_cancel, i -> {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    final LoadingDialog loader = new LoadingDialog();
                    loader.showDialog(getChildFragmentManager());
                    // The removal request goes to the report endpoint with this screen's
                    // reportType, and a loading dialog stays up until the answer arrives.
                    getApp().getWebService().request(ServiceResult.class, "ReportItem", ParamMap.create()
                            .add("reason", 100)
                            .add("itemId", comment.getId())
                            .add("itemType", reportType()), result -> {
                        loader.dismiss();

                        if (result.isSuccessful()) {
                            MessageDialog.create(getContext(), R.string.report_successful_title,
                                    R.string.report_successful_message, R.string.action_close).showDialog(getChildFragmentManager());
                        } else {
                            MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                        }
                    });
                }
            });
            dialog.showDialog(getChildFragmentManager());
        }
    }

    private void notifyLessonChanged() {
        LessonFragmentBase.removeCachedCommentCount(quizId, type);
    }

    private void showConnectionError() {
        // A new snackbar is made only when none is shown or queued, so repeated failures do not
        // stack messages.
        if (snackbar == null || !snackbar.isShownOrQueued()) {
            View view = getView();
            if (view != null) {
                snackbar = Snackbar.make(view, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result without a data URI is ignored, whatever the request code.
        if (data == null || data.getData() == null) {
            return;
        }
        // Composer insert: a newline goes first when the composer already has non-blank text, so
        // the link starts on its own line.
        if (requestCode == 31790) {
            Editable text = input.getText();
            if (!StringUtils.isBlank(text)) {
                text.append("\n");
            }
            text.append(data.getData().toString());
        } else if (requestCode == 31791) {
            if (attachComment != null) {
                if (!StringUtils.isBlank(attachComment.getEditMessage())) {
                    attachComment.setEditMessage(attachComment.getEditMessage() + "\n" + data.getData().toString());
                } else {
                    attachComment.setEditMessage(data.getData().toString());
                }
                int index = adapter.indexOfItem(attachComment);
                adapter.notifyItemChanged(index);
            }
        }
    }
}
