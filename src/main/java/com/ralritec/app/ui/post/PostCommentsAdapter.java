/*
 * Shows one user post followed by its threaded comments in a RecyclerView, keeping a flat items
 * list in which index 0 holds the post, index 1 can hold a load-more row, and comments and loaders
 * follow. The row one past the last item is a footer. Comment state comes from
 * LessonCommentAdapter, and this class extends it with the post row, the load-more row and the
 * placement rules for reply batches. Partial updates are sent as string payloads, and each one is
 * routed to a single view-holder refresh method. Each user action on a row is passed to a
 * PostActionListener, which the holders call without a null check. The adapter must be attached
 * before the post row binds, because the sort spinner reads orderingValues.
 */
package com.ralritec.app.ui.post;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.chips.AspectRatioImageListener;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.LinkAttachments;
import com.ralritec.app.ui.common.widgets.MentionSearch;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.ui.discussion.LessonCommentAdapter;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.ExpandableTextView;
import com.ralritec.app.views.MentionAutoComlateView;
import com.ralritec.app.views.TextViewFixTouchConsume;
import com.ralritec.app.views.postBackground.DrawableBackground;
import com.ralritec.app.views.postBackground.ImageBackground;
import com.ralritec.app.views.postBackground.PostBackgroundHelper;
import com.ralritec.core.models.LessonComment;
import com.ralritec.core.models.PostBackground;
import com.ralritec.core.models.UserPost;

import app.bundle.DateUtils;
import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adapter for a post and its comments. The base class supplies items, topComments, editing,
 * repliesLocked, highlightedId, mentionHelper and footerHeight, and this class reads them
 * directly.
 */
public class PostCommentsAdapter extends LessonCommentAdapter {
    /**
     * The post shown at index 0. The post holders read this field rather than their bound item for
     * the name, avatar, date and most content. setUserPost uses it to choose between inserting and
     * replacing the post, and clearAll resets it to null.
     */
    private UserPost userPost;
    /**
     * The single load-more row model. Type 5 makes getItemViewType return 5, which builds a
     * LoadMoreViewHolder. Its state starts at LOAD_NONE, so it is not part of items until
     * setLoadMoreState moves it to another state.
     */
    private LoadMoreItem loadMoreItem = new LoadMoreItem(-2, 5);
    private PostActionListener listener;
    /**
     * One map shared by every LinkAttachments instance made by the holders. Each instance receives
     * it through setPreloaded.
     */
    private Map<String, Object> attachmentExtras = new HashMap<>();
    /**
     * Ordering codes that run in parallel with the comment_filter_titles spinner entries, so
     * spinner position i means orderingValues[i].
     */
    private int[] orderingValues;

    public PostCommentsAdapter(int highlightedId) {
        super(highlightedId);
    }

    /**
     * Loads the ordering codes from the RecyclerView's resources when the adapter is attached,
     * before any post row can bind and build its spinner.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        orderingValues = recyclerView.getResources().getIntArray(R.array.comment_filters);
    }

    /**
     * Full bind. It casts the item at the position according to the holder type.
     * CommentEditViewHolder and LessonCommentViewHolder both take the BaseCommentViewHolder
     * branch. Footer holders match no branch and so receive no data.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BaseCommentViewHolder) {
            ((BaseCommentViewHolder) holder).bind((LessonComment) items.get(position));
        } else if (holder instanceof UserPostViewHolder) {
            ((UserPostViewHolder) holder).bind((UserPost) items.get(position));
        } else if (holder instanceof CommentLoaderViewHolder) {
            ((CommentLoaderViewHolder) holder).bind((LessonComment.Loader) items.get(position));
        } else if (holder instanceof LoadMoreViewHolder) {
            ((LoadMoreViewHolder) holder).bind((LoadMoreItem) items.get(position));
        }
    }

    /**
     * Partial bind. The payloads are tested in a fixed order and only the first match is handled,
     * so a list holding both "vote" and "payload_highlight" only refreshes the votes.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // "vote" is sent for comment rows and casts the holder straight to
        // LessonCommentViewHolder.
        if (payloads.contains("vote")) {
            ((LessonCommentViewHolder) holder).updateVotes();
        } else if (payloads.contains("payload_user_vote")) {
            if (holder instanceof UserPostViewHolder) {
                ((UserPostViewHolder) holder).updateVotes();
            }
        } else if (payloads.contains("payload_comments_nesting")) {
            if (holder instanceof UserPostViewHolder) {
                ((UserPostViewHolder) holder).updateCommentsVisibility();
            }
        } else if (payloads.contains("payload_highlight")) {
            if (holder instanceof LessonCommentViewHolder) {
                ((LessonCommentViewHolder) holder).highlightIfSelected();
            }
        } else if (payloads.contains("payload_comments")) {
            if (holder instanceof UserPostViewHolder) {
                ((UserPostViewHolder) holder).updateRepliesText();
            }
        } else if (payloads.contains("id")) {
            // An "id" payload deliberately causes no rebind at all, so the row keeps its current
            // views.
            return;
        } else {
            // Anything unmatched goes to the superclass, including the "payload_load" sent by
            // setLoadMoreState and an empty payload list.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * The view-type codes mirror getItemViewType: 3 is an edit row, 2 a loader, 100 the post, 98
     * and 99 footers, and 5 load-more. Every other value, which is 1 in practice, builds a plain
     * comment row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        // Runs before every holder is built, ahead of the type 98 branch, which reads
        // footerHeight.
        loadDimensions(ctx);
        switch (viewType) {
            case 3:
                return new CommentEditViewHolder(LayoutInflater.from(ctx)
                        .inflate(R.layout.view_lesson_comment_edit, parent, false));
            case 2:
                return new CommentLoaderViewHolder(LayoutInflater.from(ctx)
                        .inflate(R.layout.view_lesson_comment_loader, parent, false));
            case 100:
                return new UserPostViewHolder(LayoutInflater.from(ctx)
                        .inflate(R.layout.view_user_post, parent, false));
            case 98:
                // The footer used while not editing is an empty View that holds no content and
                // only takes up footerHeight of space.
                View v = new View(ctx);
                v.setMinimumHeight(footerHeight);
                return new FooterViewHolder(v);
            // The footer used while editing inflates the forum list footer layout.
            case 99:
                return new FooterViewHolder(LayoutInflater.from(ctx)
                        .inflate(R.layout.forum_list_footer, parent, false));
            case 5:
                return new LoadMoreViewHolder(LayoutInflater.from(ctx)
                        .inflate(R.layout.view_feed_load_more, parent, false));
            default:
                return new LessonCommentViewHolder(LayoutInflater.from(ctx)
                        .inflate(R.layout.view_lesson_comment, parent, false));
        }
    }

    /**
     * Returns the first LessonComment in display order, or null. It skips loaders and the
     * load-more row, so with a load-more row at 1 the result comes from index 2 or later.
     */
    public LessonComment findFirstComment() {
        // The scan starts at 1 because index 0 always holds the post once setUserPost has run.
        for (int i = 1; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof LessonComment) {
                return (LessonComment) item;
            }
        }
        return null;
    }

    /**
     * Finds the item with indexOf, which compares with equals, and sends a partial update. It does
     * nothing when the item is not in the list.
     */
    public void updateItemPayload(Object item, Object payload) {
        int position = items.indexOf(item);
        if (position != -1) {
            notifyItemChanged(position, payload);
        }
    }

    /**
     * Handles three transitions, and does nothing when the state is unchanged. Leaving LOAD_NONE
     * inserts the row at index 1, entering LOAD_NONE removes it, and a move between two visible
     * states sends "payload_load". For example, NONE→PROGRESS inserts, PROGRESS→ERROR updates in
     * place, and ERROR→NONE removes.
     */
    public void setLoadMoreState(int state) {
        if (loadMoreItem.state != state) {
            int prevState = loadMoreItem.state;
            loadMoreItem.state = state;
            if (prevState == LoadMoreItem.LOAD_NONE) {
                // Without the post there is no index 1 to insert at. The state is rolled back so
                // that a later call still sees LOAD_NONE and tries the insert again.
                if (1 > items.size()) {
                    loadMoreItem.state = prevState;
                    return;
                }
                items.add(1, loadMoreItem);
                notifyItemInserted(1);
            } else if (state == LoadMoreItem.LOAD_NONE) {
                // The row is found by indexOf because comments inserted at index 1 can push it
                // further down.
                int index = items.indexOf(loadMoreItem);
                if (index != -1) {
                    items.remove(index);
                    notifyItemRemoved(index);
                }
            } else {
                // The row is already on screen, so only its contents need rebinding.
                updateItemPayload(loadMoreItem, "payload_load");
            }
        }
    }

    public void setListener(PostActionListener listener) {
        this.listener = listener;
    }

    /**
     * The first call appends the post and shows the loading footer. Later calls swap the new post
     * into the old post's slot and rebind that row.
     */
    public void setUserPost(UserPost userPost) {
        if (this.userPost != null) {
            int position = items.indexOf(this.userPost);
            items.set(position, userPost);
            this.userPost = userPost;
            notifyItemChanged(position);
        } else {
            // notifyItemInserted(0) relies on items being empty at this point, so the appended
            // post really lands at index 0.
            this.userPost = userPost;
            items.add(userPost);
            notifyItemInserted(0);
            showLoadingFooter();
        }
    }

    /**
     * Inserts a batch of comments that share a parent. It finds the sibling list and the first row
     * of the thread level, scans for where that level ends, removes forced-down comments that the
     * batch reloads, and then inserts the batch after the level's existing comments or, for an
     * earlier page, at its start. A top comment followed by its replies is split and handled
     * recursively.
     */
    @Override
    public void addComments(List<LessonComment> comments) {
        int parentId;
        List<LessonComment> loadedReplies;
        int firstIndex;
        if (comments.size() == 0) {
            return;
        }
        // The first comment's parent decides which level the whole batch belongs to.
        parentId = comments.get(0).getParentId();
        LessonComment parent;
        loadedReplies = null;
        firstIndex = -1;
        // For a reply batch, the parent is looked up among the loaded top comments. Its rows then
        // start right after the parent.
        if (parentId != 0) {
            Iterator<LessonComment> it = topComments.iterator();
            while (true) {
                if (!it.hasNext()) break;
                LessonComment lessonComment = it.next();
                if (lessonComment.getId() == parentId) {
                    parent = lessonComment;
                    loadedReplies = parent.getLoadedReplies();
                    firstIndex = items.indexOf(parent) + 1;
                    break;
                }
            }
        } else {
            // Top-level comments start at index 1, directly below the post.
            loadedReplies = topComments;
            firstIndex = 1;
        }
        // Stops when no loaded top comment has the batch's parent id.
        if (loadedReplies == null || firstIndex == -1) {
            Log.wtf("LessonComments", "no parent comment is found for replies... skipping");
            return;
        }

        // forceDownLoaders stores the row indexes of forced-down siblings that the batch reloads.
        // foundForceDown counts the forced-down siblings that remain.
        List<Integer> forceDownLoaders = new ArrayList<>();
        int k = firstIndex;
        int endIndex = k;
        int foundForceDown = 0;

        // Find where this level's comments end; forced-down comments that are reloaded get replaced,
        // the others stay below the new ones
        while (k < items.size()) {
            // Every sibling moves endIndex to just past itself, so endIndex ends up one past the
            // level's last sibling row.
            if (items.get(k) instanceof LessonComment) {
                LessonComment c = (LessonComment) items.get(k);
                if (c.getParentId() == parentId) {
                    endIndex = k + 1;
                    // A forced-down sibling that also appears in the batch, matched by id, is
                    // recorded for removal so that the fresh copy replaces it. One that is not in
                    // the batch is counted, and the new comments are inserted above it.
                    if (c.isForceDown()) {
                        boolean found = false;
                        for (LessonComment newComment : comments) {
                            if (newComment.getId() == c.getId()) {
                                forceDownLoaders.add(k);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            foundForceDown++;
                        }
                    }
                } else if (parentId != 0) {
                    // A reply level ends at the first comment from another thread.
                    break;
                }
            } else if (parentId != 0 && !(items.get(k) instanceof LessonComment.Loader && ((LessonComment.Loader) items.get(k)).isTop())) {
                // A reply level also ends at any non-comment row other than a top loader. The top
                // level scans to the end of the list and skips replies and loaders.
                break;
            }
            k++;
        }
        // Pulls the insertion point up one row for each kept forced-down sibling. For example, if
        // siblings sit at rows 1–4 and rows 3 and 4 are forced-down and kept, endIndex goes from 5
        // to 3.
        endIndex -= foundForceDown;

        // Removes rows from the highest index down so the indexes still to be removed stay valid.
        // Each removal also moves the insertion point up by one row.
        for (int i = forceDownLoaders.size() - 1; i >= 0; i--) {
            int loaderIndex = forceDownLoaders.get(i);
            LessonComment loader = (LessonComment) items.get(loaderIndex);
            loadedReplies.remove(loader);
            items.remove(loaderIndex);
            notifyItemRemoved(loaderIndex);
            endIndex--;
        }

        // A top-level batch whose second element is a reply holds one top comment followed by its
        // replies. For example, [T(id 7, parent 0), R1(parent 7), R2(parent 7)] inserts T, adds
        // its loader, and then adds R1 and R2 under T.
        if (parentId == 0 && comments.size() > 1 && comments.get(1).getParentId() != 0) {
            LessonComment c = comments.get(0);
            loadedReplies.add(loadedReplies.size() - foundForceDown, c);
            items.add(endIndex, c);
            notifyItemInserted(endIndex);
            // The loader is added before the recursive call, so the reply scan stops at it and the
            // replies go directly under the top comment.
            addLoader(c);
            List<LessonComment> replies = comments.subList(1, comments.size());
            // The recursive call takes the reply path and finds the new top comment, which was
            // just added to topComments.
            addComments(replies);
            // A first reply with an index above 0 means earlier replies were not loaded, so a top
            // loader is added above them.
            if (replies.get(0).getIndex() > 0) {
                addTopLoader(c);
                return;
            }
            return;
        }

        // When the batch starts below the smallest index already loaded, it is an earlier page.
        // For example, with loaded indexes 10–14 and a batch starting at 5, the batch goes to
        // position 0 of the sibling list, because foundForceDown equals the list size, and to row
        // firstIndex + 1 in items.
        if (loadedReplies.size() > 0) {
            int smallestIndex = loadedReplies.get(0).getIndex();
            for (LessonComment existingComment : loadedReplies) {
                if (existingComment.getIndex() < smallestIndex) {
                    smallestIndex = existingComment.getIndex();
                }
            }
            if (smallestIndex > comments.get(0).getIndex()) {
                foundForceDown = loadedReplies.size();
                endIndex = firstIndex + 1;
            }
        }

        // The batch goes in before the kept forced-down siblings in the sibling list and at
        // endIndex in the display list.
        loadedReplies.addAll(loadedReplies.size() - foundForceDown, comments);
        items.addAll(endIndex, comments);
        notifyItemRangeInserted(endIndex, comments.size());
        showLoadingFooter();
    }

    /**
     * A new comment goes first among the top comments and at row 1. If a load-more row is present,
     * the comment sits above it.
     */
    @Override
    public void prependComment(LessonComment comment) {
        topComments.add(0, comment);
        items.add(1, comment);
        notifyItemInserted(1);
    }

    /**
     * Stable ids let RecyclerView keep rows apart across list changes. The post has the fixed id
     * -1000. Loaders are shifted by -2000, so a loader with stable id 15 reports -1985. The footer
     * position and the load-more row both report 0.
     */
    @Override
    public long getItemId(int position) {
        if (position >= items.size()) {
            return 0;
        }
        Object item = items.get(position);
        if (item instanceof LessonComment) {
            return ((LessonComment) item).getStableId();
        } else if (item instanceof UserPost) {
            return -1000;
        } else if (item instanceof LessonComment.Loader) {
            return ((LessonComment.Loader) item).getStableId() - 2000;
        }

        return 0;
    }

    /**
     * The position equal to items.size() is the footer, which uses 99 while editing and 98
     * otherwise. Any item that is not the post, a loader or the load-more row is cast to
     * LessonComment, and its edit mode picks 3 or 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == items.size()) {
            return editing ? 99 : 98;
        } else if (items.get(position) instanceof UserPost) {
            return 100;
        } else if (items.get(position) instanceof LessonComment.Loader) {
            return 2;
        } else if (items.get(position) instanceof LoadMoreItem) {
            // The load-more row supplies its own type, which is 5 for the shared instance.
            return ((LoadMoreItem)(items.get(position))).type;
        } else if (((LessonComment) items.get(position)).isInEditMode()) {
            return 3;
        }
        return 1;
    }

    @Override
    public void clearAll() {
        super.clearAll();
        // Forgetting the post makes the next setUserPost take the insert path rather than look up
        // a post that is gone.
        userPost = null;
    }

    /**
     * Only stores the helper. CommentEditViewHolder hands it to the input field on each bind.
     */
    @Override
    public void setMentionHelper(MentionSearch mentionHelper) {
        this.mentionHelper = mentionHelper;
    }

    /**
     * Locking replies sends "payload_comments_nesting" to the post row, which hides its comments
     * layout and shows the show-all button. Unlocking sends nothing to the post row here.
     */
    @Override
    public void setRepliesLocked(boolean locked) {
        super.setRepliesLocked(locked);
        if (locked && userPost != null) {
            int index = items.indexOf(userPost);
            if (index != -1) {
                notifyItemChanged(index, "payload_comments_nesting");
            }
        }
    }

    /**
     * Loaders for the top level go in row 1, right below the post.
     */
    @Override
    public int getLoaderPosition() {
        return 1;
    }

    /**
     * The holders report every user action through these callbacks. The adapter does not load data
     * or change votes in the shown code, and it calls the listener without a null check, so the
     * listener must be set before rows can be clicked.
     */
    public interface PostActionListener {
        void onCommentVote(LessonComment comment, int value);
        void onLoadMore();
        void onPostVote(UserPost post, int value);
        void onPostVotesClick(UserPost post);
        void onVotesClick(LessonComment comment);
        void onUserClick(View view, UserPost post);
        void onAvatarClick(View view, LessonComment comment);
        void onImageClick(SimpleDraweeView imageView, String url);
        void onMenuClick(View view, LessonComment comment);
        void showPostMenu(View view, UserPost post);
        void sharePost(String url);
        void onOrderingChanged(int ordering);
        void onLoadTop(LessonComment comment);
        void onLoadMoreReplies(LessonComment comment);
        void onExpandReplies(LessonComment comment);
        void onReply(LessonComment comment);
        void onCancelEdit(LessonComment comment);
        void onSaveEdit(LessonComment comment, String message);
        void startAttach(View view, int requestCode, LessonComment lessonComment);
        void showAllComments();
    }

    /**
     * Model for the load-more row. type is the view type returned by getItemViewType, and state is
     * one of the LOAD_ constants.
     */
    private class LoadMoreItem {
        public static final int LOAD_NONE = 0;
        public static final int LOAD_PROGRESS = 1;
        public static final int LOAD_READY = 2;
        public static final int LOAD_ERROR = 3;
        private int type;
        /**
         * Defaults to 0, which is LOAD_NONE. Only setLoadMoreState changes it.
         */
        private int state;

        // The state argument is not stored; the item starts in LOAD_NONE
        public LoadMoreItem(int state, int type) {
            this.type = type;
        }
    }

    /**
     * Shows the load-more row in one of four layouts that depend on the item's state. A single
     * button serves as both "load more" and "retry".
     */
    private class LoadMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView messageView;
        private Button loadButton;
        private ProgressBar loadProgress;
        private LoadMoreItem item;

        /**
         * ERROR shows the message and a retry button. NONE hides everything. PROGRESS shows only
         * the spinner. READY shows the button with the load-more text.
         */
        public void bind(LoadMoreItem item) {
            this.item = item;
            switch (item.state) {
                case LoadMoreItem.LOAD_ERROR:
                    messageView.setVisibility(View.VISIBLE);
                    loadButton.setVisibility(View.VISIBLE);
                    loadButton.setText(R.string.action_retry);
                    loadProgress.setVisibility(View.GONE);
                    break;
                case LoadMoreItem.LOAD_NONE:
                    messageView.setVisibility(View.GONE);
                    loadButton.setVisibility(View.GONE);
                    loadProgress.setVisibility(View.GONE);
                    break;
                case LoadMoreItem.LOAD_PROGRESS:
                    messageView.setVisibility(View.GONE);
                    loadButton.setVisibility(View.GONE);
                    loadProgress.setVisibility(View.VISIBLE);
                    break;
                case LoadMoreItem.LOAD_READY:
                    messageView.setVisibility(View.GONE);
                    loadButton.setVisibility(View.VISIBLE);
                    loadButton.setText(R.string.feed_load_more_button);
                    loadProgress.setVisibility(View.GONE);
                    break;
            }

        }

        private LoadMoreViewHolder(View view) {
            super(view);
            messageView = (TextView) view.findViewById(R.id.load_text);
            loadButton = (Button) view.findViewById(R.id.load_button);
            loadProgress = (ProgressBar) view.findViewById(R.id.load_circle);
            loadButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The shared item is created with type 5, so any visible button press asks the
            // listener for more, whether it is a retry or a first load.
            if (item.type == 5) {
                listener.onLoadMore();
            }
        }
    }

    /**
     * Row for a loader entry. A top loader fetches earlier replies, and any other loader fetches
     * further replies of the loader's comment.
     */
    public class CommentLoaderViewHolder extends RecyclerView.ViewHolder {
        private Button loadButton;
        private View placeholder;
        private LessonComment.Loader loader;
        private View loadLayout;

        public CommentLoaderViewHolder(View itemView) {
            super(itemView);
            loadButton = (Button) itemView.findViewById(R.id.load_button);
            loadLayout = itemView.findViewById(R.id.load_layout);
            placeholder = itemView.findViewById(R.id.placeholder);
            loadButton.setOnClickListener(v -> {
                // Presses that arrive after the end is reached or while a load is running are
                // ignored, which prevents duplicate requests.
                if (!loader.hasReachedEnd() && !loader.isLoading()) {
                    if (loader.isTop()) {
                        listener.onLoadTop(loader.getComment());
                    } else {
                        listener.onLoadMoreReplies(loader.getComment());
                    }
                }
            });
        }

        public void bind(LessonComment.Loader loader) {
            this.loader = loader;
            // Non-top loaders show the placeholder view, and top loaders hide it.
            placeholder.setVisibility(loader.isTop() ? View.GONE : View.VISIBLE);
            // The button appears only while more can be loaded and no load is running. For
            // example, loading and not at the end hides the button and shows the progress layout,
            // while at the end both are hidden.
            loadButton.setVisibility(loader.hasReachedEnd() || loader.isLoading() ? View.GONE : View.VISIBLE);
            loadLayout.setVisibility(loader.hasReachedEnd() || !loader.isLoading() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Binds the post row: header, message, image, optional text background, view count, votes,
     * sort order and reply count. Most content is read from the adapter's userPost field rather
     * than the bound item.
     */
    private class UserPostViewHolder extends PostViewHolderBase implements AdapterView.OnItemSelectedListener, VoteController.VoteListener, View.OnLayoutChangeListener {
        private LinearLayout commentsLayout;
        private Button showAllButton;
        private TextView viewsView;
        private VoteController voteController;
        private TextView repliesView;
        private SimpleDraweeView backgroundView;
        /**
         * Background text sizing for the current bind. It is null when no background is shown, and
         * onLayoutChange then does nothing.
         */
        private PostBackgroundHelper.BackgroundTextSizing textSizing;
        /**
         * The last width ratio from onLayoutChange. It survives rebinds, so a fresh sizing starts
         * at the scale measured before.
         */
        private float scale = 1f;
        /**
         * The layout's original left padding, captured once so that binds without a background can
         * restore it.
         */
        private int paddingStart;
        private ExpandableTextView messageView;
        private SimpleDraweeView imageView;
        private Spinner sortSpinner;
        private LinkAttachments attachments;

        private UserPostViewHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.post_message);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            sortSpinner = (Spinner) itemView.findViewById(R.id.sort_spinner);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.user_post_image);
            ImageButton menuButton = (ImageButton) itemView.findViewById(R.id.btn_more);
            repliesView = (TextView) itemView.findViewById(R.id.post_replies);
            commentsLayout = itemView.findViewById(R.id.comments_layout);
            showAllButton = itemView.findViewById(R.id.show_all_comments_button);
            Button repostButton = itemView.findViewById(R.id.action_repost);
            ViewGroup attachContainer = itemView.findViewById(R.id.attachment_container);
            viewsView = itemView.findViewById(R.id.user_post_views);
            backgroundView = itemView.findViewById(R.id.post_background);

            // The spinner titles come from comment_filter_titles in the same order as
            // orderingValues.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(sortSpinner.getContext(), R.array.comment_filter_titles,
                    R.layout.view_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            sortSpinner.setAdapter(adapter);
            sortSpinner.setOnItemSelectedListener(this);
            attachments = new LinkAttachments(attachContainer);
            // Shares the adapter-wide preloaded map with this holder's attachment previews.
            attachments.setPreloaded(attachmentExtras);
            menuButton.setOnClickListener(this);
            showAllButton.setOnClickListener(this);
            voteController = VoteController.bind(itemView, this);
            itemView.findViewById(R.id.votes_parent).setOnClickListener(this);
            // Tints the left compound drawable, index 0 of getCompoundDrawables, of the show-all
            // button.
            ColorUtils.tintDrawables(showAllButton.getContext(), R.attr.textColorPrimaryColoredDark, showAllButton.getCompoundDrawables()[0]);
            // The repost button is optional in the layout, so it is null-checked both here and
            // when it is tinted.
            if (repostButton != null) {
                repostButton.setOnClickListener(this);
            }
            paddingStart = messageView.getPaddingLeft();

            if (repostButton != null) {
                ColorUtils.tintDrawables(repostButton.getContext(), R.attr.iconColor, repostButton.getCompoundDrawables()[0]);
            }
        }

        /**
         * Selects the spinner entry whose code equals the post's ordering. The last match wins,
         * and position 0 is used when nothing matches. setSelection can call onItemSelected, which
         * ignores an unchanged ordering, so binding does not report a change.
         */
        private void selectSortOrder() {
            int item = 0;
            for (int i = 0; i < orderingValues.length; i++) {
                if (orderingValues[i] == userPost.getOrdering()) {
                    item = i;
                }
            }
            sortSpinner.setSelection(item);
        }

        /**
         * The base header is bound first. The layout listener and textSizing are then cleared so
         * that a recycled row does not rescale text for the previous post's background.
         */
        @Override
        public void bind(UserPost item) {
            super.bind(item);
            backgroundView.removeOnLayoutChangeListener(this);
            textSizing = null;
            // Holds the formatted message as plain text. It decides background eligibility and
            // text size, and it stays null when the post has no message.
            String message = null;
            if (userPost.getMessage() != null) {
                CharSequence markup = TextFormatter.format(itemView.getContext(), userPost.getMessage());
                message = markup.toString();
                messageView.setText(markup);
            }
            // A null message becomes an empty string so that the attachments are still reset.
            attachments.attach(userPost.getMessage() == null ? "" : userPost.getMessage());
            viewsView.setText(StringUtils.formatCompact(userPost.getViewCount(), false));
            // A blank image URL hides the image view. Any other URL gets a Fresco controller that
            // reuses the old controller, autoplays animations, adjusts the aspect ratio through
            // the listener and reports taps to onImageClick.
            if (StringUtils.isBlank(userPost.getImageUrl())) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                AspectRatioImageListener listener = new AspectRatioImageListener(imageView, true, true);
                listener.setOnClickListener(v -> PostCommentsAdapter.this.listener.onImageClick(imageView, userPost.getImageUrl()));
                AbstractDraweeController controller =
                        Fresco.newDraweeControllerBuilder()
                                .setUri(Uri.parse(userPost.getImageUrl()))
                                .setOldController(imageView.getController())
                                .setAutoPlayAnimations(true)
                                .setControllerListener(listener)
                                .build();
                imageView.setController(controller);
                imageView.getHierarchy().setProgressBarImage(new ProgressBarDrawable());
            }
            // Sort order, votes, reply count and comment visibility use the same methods as the
            // partial payload updates.
            selectSortOrder();
            updateVotes();
            updateRepliesText();
            updateCommentsVisibility();

            // A background is drawn only when the post has a null image URL, a background, a
            // message the helper accepts, and a non-null sizing. Otherwise the plain layout below
            // is applied.
            boolean hasBackground = false;
            PostBackground background = userPost.getBackground();
            // This check uses the image URL being null, while the image branch above uses isBlank.
            if (userPost.getImageUrl() == null && background != null && PostBackgroundHelper.shouldAllowBackground(message)) {
                textSizing = PostBackgroundHelper.getSizing(itemView.getContext(), message);
                if (textSizing != null) {
                    hasBackground = true;
                    textSizing.setScale(scale);
                    backgroundView.addOnLayoutChangeListener(this);

                    // A drawable background is set directly, and an image background is loaded
                    // from its URL.
                    if (background instanceof DrawableBackground) {
                        backgroundView.setImageDrawable(((DrawableBackground) background).getDrawable());
                    } else if (background instanceof ImageBackground) {
                        backgroundView.setImageURI(((ImageBackground) background).getImageUrl());
                    }

                    // The background's own text colour string is parsed when present. Otherwise
                    // the theme's secondary text colour is used.
                    if (background.getTextColor() != null) {
                        messageView.setTextColor(Color.parseColor(background.getTextColor()));
                    } else {
                        messageView.setTextColor(ColorUtils.resolveThemeColor(messageView.getContext(), R.attr.textColorSecondary));
                    }
                    backgroundView.setVisibility(View.VISIBLE);
                    messageView.setGravity(Gravity.CENTER);
                    // Background posts are centred in a 1.8 aspect box, with the text size taken
                    // from the scaled sizing.
                    messageView.setAspectRatio(1.8f);
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizing.getTextSize());
                }
            }

            // Restores the plain look: no aspect ratio, start gravity and theme colour. Text is
            // enlarged when there is no image and uses the default size otherwise.
            if (!hasBackground) {
                backgroundView.setVisibility(View.GONE);
                messageView.setAspectRatio(0);
                messageView.setGravity(Gravity.START);
                float size = StringUtils.isBlank(userPost.getImageUrl()) ?
                        PostBackgroundHelper.getEnlargedTextSize(message) : PostBackgroundHelper.getDefaultTextSize();
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                messageView.setTextColor(ColorUtils.resolveThemeColor(messageView.getContext(), R.attr.textColorSecondary));
            }

            // Both sides use the sizing's horizontal padding with a background and the original
            // padding without one. Top and bottom padding are always 0.
            messageView.setPadding(hasBackground ? textSizing.getHorizontalPadding() : paddingStart, 0,
                    hasBackground ? textSizing.getHorizontalPadding() : paddingStart, 0);
        }

        /**
         * repliesLocked shows exactly one of the two: the inline comments layout or the show-all
         * button.
         */
        public void updateCommentsVisibility() {
            commentsLayout.setVisibility(repliesLocked ? View.GONE : View.VISIBLE);
            showAllButton.setVisibility(repliesLocked ? View.VISIBLE : View.GONE);
        }

        /**
         * The post's comment count is both the plural quantity and the format argument. The
         * replies view is optional in the layout.
         */
        public void updateRepliesText() {
            if (repliesView != null) {
                repliesView.setText(itemView.getContext().getResources()
                    .getQuantityString(R.plurals.quiz_comments_button_format, userPost.getComments(), userPost.getComments()));
            }
        }

        /**
         * Handles the post-specific buttons and then passes every click to the base class, which
         * handles avatar taps.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_more:
                    listener.showPostMenu(v, post);
                    break;
                case R.id.action_repost:
                    // The share text fills a string resource with a link built from the post id.
                    listener.sharePost(v.getContext().getString(R.string.discussion_post_share_text, "https://www.codehub.example/post/" + post.getId() + "/?ref=app"));
                    break;
                case R.id.show_all_comments_button:
                    listener.showAllComments();
                    break;
                case R.id.votes_parent:
                    listener.onPostVotesClick(post);
                    break;
            }
            super.onClick(v);
        }

        /**
         * Writes the new ordering into the post before reporting it. Selecting the same entry
         * again, or a setSelection during bind, then matches and fires nothing.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (orderingValues[position] != post.getOrdering()) {
                post.setOrdering(orderingValues[position]);
                listener.onOrderingChanged(post.getOrdering());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        /**
         * Runs only while a background is shown, because bind adds the listener in that case and
         * removes it at every bind. It rescales the text to the real width.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (textSizing == null) {
                return;
            }
            // The scale is the actual width divided by the width the sizing was measured for. For
            // example, 540 px against 360 px gives a scale of 1.5.
            scale = (right - left) * 1f / textSizing.getMeasureWidth();
            textSizing.setScale(scale);

            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizing.getTextSize());
            messageView.setPadding(textSizing != null ? textSizing.getHorizontalPadding() : paddingStart, 0,
                    textSizing != null ? textSizing.getHorizontalPadding() : paddingStart, 0);
        }

        /**
         * Forwards a vote on the post to the listener with the bound post.
         */
        @Override
        public void onVoteClick(int value) {
            listener.onPostVote(post, value);
        }

        /**
         * Pushes the adapter's current post into the vote controller. This is the refresh behind
         * the "payload_user_vote" payload.
         */
        public void updateVotes() {
            voteController.setVotable(userPost);
        }
    }

    /**
     * Shared header for post rows: avatar, badged user name and date. Subclasses call super.bind
     * and super.onClick so the header stays in sync with them.
     */
    private abstract class PostViewHolderBase extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected AvatarDraweeView avatarView;
        protected TextView userNameView;
        protected TextView dateView;
        protected UserPost post;

        /**
         * Stores the item for click callbacks. The name, avatar and date, however, come from the
         * adapter's userPost.
         */
        public void bind(UserPost item) {
            post = item;
            // The name and date views are optional in the layout. The avatar is not optional and
            // is used without a check.
            if (userNameView != null) {
                userNameView.setMovementMethod(TextViewFixTouchConsume.LinkTouchMovementMethod.getInstance());
                // The whole badged name becomes one clickable span. The custom movement method is
                // set so that taps reach the span.
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(BadgeUtils.getBadgedName(userNameView.getContext(), userPost));
                // A tap on the name reports onUserClick with the avatar view, so the callback
                // receives the same anchor as an avatar tap.
                stringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onUserClick(avatarView, item);
                    }

                    // The name is drawn as fake bold with no underline instead of the default link
                    // style.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setFakeBoldText(true);
                        ds.setUnderlineText(false);
                    }
                }, 0, stringBuilder.length(), 0);
                userNameView.setText(stringBuilder);
            }
            avatarView.setUser(userPost);
            avatarView.setImageURI(userPost.getAvatarUrl());
            if (dateView != null) {
                // The date is formatted with the application instance as the context.
                dateView.setText(DateUtils.formatSmart(userPost.getDate(), App.getInstance()));
            }
        }

        private PostViewHolderBase(View itemView) {
            super(itemView);
            avatarView = (AvatarDraweeView) itemView.findViewById(R.id.post_avatar);
            userNameView = (TextView) itemView.findViewById(R.id.post_user);
            dateView = (TextView) itemView.findViewById(R.id.post_date);
            avatarView.setOnClickListener(this);
        }

        /**
         * The base class only handles avatar taps. Subclasses handle their own ids first and then
         * call this.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.post_avatar) {
                listener.onUserClick(v, post);
            }
        }
    }

    /**
     * Row for a normal comment, showing its text, date, votes, reply count, temporary highlight
     * and attachments.
     */
    public class LessonCommentViewHolder extends BaseCommentViewHolder implements VoteController.VoteListener {
        private Button showRepliesButton;
        private TextView dateView;
        private ImageButton menuButton;
        private VoteController voteController;
        private LinkAttachments attachments;

        public LessonCommentViewHolder(View itemView) {
            super(itemView);
            Button replyButton = itemView.findViewById(R.id.reply_button);
            showRepliesButton = itemView.findViewById(R.id.show_replies_button);
            dateView = itemView.findViewById(R.id.post_date);
            menuButton = itemView.findViewById(R.id.menu_button);
            itemView.findViewById(R.id.votes_parent).setOnClickListener(this);
            menuButton.setOnClickListener(v -> listener.onMenuClick(menuButton, comment));
            avatarView.setOnClickListener(v -> listener.onAvatarClick(avatarView, comment));
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            showRepliesButton.setOnClickListener(this);
            replyButton.setOnClickListener(this);
            menuButton.setOnClickListener(v -> listener.onMenuClick(menuButton, comment));
            voteController = VoteController.bind(itemView, this);
            ViewGroup attachContainer = itemView.findViewById(R.id.attachment_container);
            // The attachment container is optional in the comment layout. When it is missing,
            // attachments stays null and bind skips it.
            if (attachContainer != null) {
                attachments = new LinkAttachments(attachContainer);
                attachments.setPreloaded(attachmentExtras);
            }
        }

        /**
         * Marks the row selected when its comment matches highlightedId. The selection is then
         * cleared after 1500 ms, so the highlight only flashes.
         */
        private void highlightIfSelected() {
            boolean selected = comment.getStableId() == highlightedId;
            itemView.setSelected(selected);
            if (selected) {
                itemView.postDelayed(() -> itemView.setSelected(false), 1500);
            }
        }

        /**
         * The replies button is clickable and uses the secondary colour only when there are
         * replies and replies are not locked. Otherwise it uses the tertiary colour.
         */
        private void updateReplyButton(boolean hasReplies) {
            showRepliesButton.setClickable(hasReplies && !repliesLocked);
            showRepliesButton.setTextColor(ColorUtils.resolveThemeColor(showRepliesButton.getContext(), hasReplies && !repliesLocked ? R.attr.textColorSecondary : R.attr.textColorTertiary));
        }

        private void updateVotes() {
            voteController.refresh();
        }

        /**
         * super.bind sets this.comment, which the rest of this method and the click handlers read.
         */
        @Override
        public void bind(LessonComment comment) {
            super.bind(comment);
            Context context = itemView.getContext();

            messageView.setText(TextFormatter.format(context, comment.getMessage()));
            dateView.setText(DateUtils.formatSmart(comment.getDate(), context));
            voteController.setVotable(comment);
            int replies = this.comment.getReplies();
            // Only top-level comments, those with parent id 0, show the replies button.
            showRepliesButton.setVisibility(this.comment.getParentId() != 0 ? View.GONE : View.VISIBLE);
            showRepliesButton.setText(context.getResources().getQuantityString(R.plurals.quiz_comment_replies_format,
                    replies, replies));
            // A count of 0 leaves the button showing its text but not clickable.
            updateReplyButton(replies > 0);
            highlightIfSelected();
            if (attachments != null) {
                attachments.attach(this.comment.getMessage());
            }
        }

        /**
         * Routes the vote-count, show-replies and reply buttons to the listener.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.votes_parent:
                    listener.onVotesClick(comment);
                    break;
                case R.id.show_replies_button:
                    // The boolean returned by addLoader decides between asking the listener for
                    // replies and expanding replies already loaded.
                    if (addLoader(comment)) {
                        listener.onLoadMoreReplies(comment);
                    } else {
                        listener.onExpandReplies(comment);
                    }
                    break;
                case R.id.reply_button:
                    listener.onReply(comment);
                    break;
            }
        }

        /**
         * Forwards a vote on this comment to the listener.
         */
        @Override
        public void onVoteClick(int value) {
            listener.onCommentVote(this.comment, value);
        }
    }

    /**
     * Row for a comment in edit mode, view type 3. Its message view is a MentionAutoComlateView,
     * which is why it is cast for the tag-aware text calls.
     */
    public class CommentEditViewHolder extends BaseCommentViewHolder {
        private TextInputLayout inputLayout;

        /**
         * The save, cancel and attach buttons all route to this holder's onClick.
         */
        public CommentEditViewHolder(View view) {
            super(view);
            Button saveButton = (Button) view.findViewById(R.id.save_button);
            Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
            saveButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            inputLayout = view.findViewById(R.id.input_layout_post);
            Button attachButton = view.findViewById(R.id.attach_button);
            attachButton.setOnClickListener(this);
        }

        /**
         * Shows any validation error and attaches the mention helper before filling the text, so
         * that tags in the text can be handled.
         */
        @Override
        public void bind(LessonComment comment) {
            super.bind(comment);
            inputLayout.setError(comment.getValidationError());
            ((MentionAutoComlateView) messageView).setHelper(mentionHelper);
            // A saved draft takes priority over the stored message, so text typed before a save
            // attempt or an attachment survives a rebind.
            if (this.comment.getEditMessage() != null) {
                ((MentionAutoComlateView) messageView).setTextWithTags(this.comment.getEditMessage());
            } else {
                ((MentionAutoComlateView) messageView).setTextWithTags(comment.getMessage());
            }
            // Focuses the input and puts the cursor at the end of the text.
            messageView.requestFocus();
            ((MentionAutoComlateView)messageView).setSelection(messageView.getText().length());
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The draft is stored on the comment before the save is reported, so a rebind
                // after a failed save still shows the typed text.
                case R.id.save_button:
                    comment.setEditMessage(((MentionAutoComlateView) messageView).getTextWithTags());
                    listener.onSaveEdit(comment, ((MentionAutoComlateView) messageView).getTextWithTags());
                    break;
                case R.id.cancel_button:
                    listener.onCancelEdit(comment);
                    break;
                case R.id.attach_button:
                    // The draft is also kept before the attachment picker starts, so the typed
                    // text is restored when the row rebinds.
                    comment.setEditMessage(((MentionAutoComlateView) messageView).getTextWithTags());
                    listener.startAttach(v, 31791, comment);
                    break;
            }
        }
    }
}
