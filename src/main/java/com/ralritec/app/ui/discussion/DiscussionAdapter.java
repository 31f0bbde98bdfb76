/*
 * Drives a RecyclerView that shows one discussion thread as a single flat list of Post and
 * ListMarker objects. setQuestion has to run first, because it creates both the question row at
 * position 0 and the closing spacer that later inserts are placed around. After that, callers add
 * answers and switch the load markers on or off through the load-state setters, and every change
 * is reported with a matching notify call. Each row kind has its own holder, and the holders send
 * every user action through one PostActionListener. Small updates travel as string payloads, so a
 * bound holder redraws only the affected part; the holders also read the adapter's userId,
 * moderator, highlightedStableId and sortValues while binding.
 */
package com.ralritec.app.ui.discussion;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.LinkAttachments;
import com.ralritec.app.ui.common.widgets.MentionSearch;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.MentionAutoComlateView;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Post;
import app.bundle.DateUtils;
import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Adapter for the discussion screen: the question comes first, followed by its answers and the
// optional load markers, with a spacer item at the end of the list.
// Temporary ids for posts that are not stored yet count down from -100 (see nextTempId).
public class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every user action from the rows. Holders call it directly, so setListener must run
     * before any row can be clicked; onSortChanged gets the ordering value taken from sortValues,
     * not the spinner position.
     */
    public interface PostActionListener {
        void onAvatarClick(View v, Post p);
        void onLoadNewerClick();
        void onLoadOlderClick();
        void onMoreClick(View v, Post p);
        void onVoteChange(Post p, int vote);
        void onVoteCountClick(Post p);
        void onFollowClick(Post p);
        void onSolvedClick(Post p);
        void onTagClick(String tag);
        void onSortChanged(int order);
        void onSaveEditClick(Post p, String text);
        void onCancelEditClick(Post p);
        void onAttachClick(View v, int requestCode);
    }

    /**
     * Non-post row kept in items. The same three instances live as long as the adapter, so a
     * holder that keeps a reference sees later state changes through refresh.
     */
    private class ListMarker {

        // Marker states; a marker is only part of the list while its state isn't STATE_NONE
        static final int STATE_NONE = 0;
        static final int STATE_LOADING = 1;
        static final int STATE_INFO = 2;
        static final int STATE_ERROR = 3;

        /**
         * Marker view types 4 to 6 sit above the post view types 1 to 3, so onCreateViewHolder can
         * switch on one int for both kinds of row.
         */
        static final int VIEW_TYPE_LOAD_NEWER = 4;
        static final int VIEW_TYPE_LOAD_OLDER = 5;
        static final int VIEW_TYPE_SPACER = 6;

        /**
         * Fixed negative ids that getItemId returns for the three markers; the nextTempId sequence
         * starts at -100 and counts down, so it never reaches these values.
         */
        static final int STABLE_ID_TOP = -1;
        static final int STABLE_ID_BOTTOM = -2;
        static final int STABLE_ID_SPACER = -3;

        /**
         * Sent by the load-state setters when a marker that is already in the list moves between
         * two visible states; LoadMoreViewHolder.refresh handles it.
         */
        static final String LOAD_PAYLOAD = "payload_load";

        /**
         * Read only for the spacer marker, whose holder applies it as the item's minimum height.
         */
        public int height;
        private int stableId; private int viewType; private int state;

        public ListMarker(int stableId, int viewType) {
            this.stableId = stableId;
            this.viewType = viewType;
        }
    }

    /**
     * Shared base for every post row: it binds the author avatar, name and date, and keeps the
     * last bound post, which every click then reports. Subclasses extend bind and onClick and pass
     * ids they don't handle back to this class.
     */
    private abstract class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected AvatarDraweeView avatar;
        protected TextView userName;
        protected TextView dateLabel;
        protected Post post;

        /**
         * Only the avatar is wired to this listener in the base constructor; subclasses route
         * their unmatched ids here.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.post_avatar) {
                listener.onAvatarClick(v, post);
            }
        }

        public void bind(Post post) {
            this.post = post;
            if (userName != null) {
                // QuestionViewHolder extends AnswerViewHolder, so the question header also gets
                // this cap. Resources.getSystem() gives the whole display width, not the list's
                // width; for example, 1080 px becomes a 540 px cap.
                if (this instanceof AnswerViewHolder) {
                    // Cap the answer author name at half the screen width
                    userName.setMaxWidth(Resources.getSystem().getDisplayMetrics().widthPixels / 2);
                }
                userName.setText(BadgeUtils.getBadgedName(userName.getContext(), post));
            }
            avatar.setUser(post);
            avatar.setImageURI(post.getAvatarUrl());
            // The date view is optional in a layout; QuestionViewHolder overwrites this text with
            // its own views-and-date string right after.
            if (dateLabel != null) {
                dateLabel.setText(DateUtils.formatRelativeSigned(post.getDate(), false, App.getInstance()));
            }
        }

        /**
         * The avatar gets a listener without a null check, so every post layout must contain it;
         * name and date are checked for null at bind time instead.
         */
        private PostViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.post_avatar);
            userName = itemView.findViewById(R.id.post_user);
            dateLabel = itemView.findViewById(R.id.post_date);
            avatar.setOnClickListener(this);
        }
    }

    /**
     * Row for an answer that is not being edited, and the base of the question header; it owns the
     * vote widget, the link attachments and the accepted marker.
     */
    private class AnswerViewHolder extends PostViewHolder implements VoteController.VoteListener {

        protected LinkAttachments attachmentsController;
        protected TextView editedLabel;
        protected TextView message;
        protected ViewGroup attachments;
        protected VoteController votes;
        private ImageView solvedButton;
        private View solvedBorder;
        private View container;

        /**
         * Also runs alone for ACCEPTED_ANSWER_PAYLOAD, so it relies only on the post already
         * bound. The solved button shows when the post is accepted or the user may edit the
         * question (a moderator or the question's author), and it is clickable only for users who
         * may edit.
         */
        public void bindAccepted() {
            if (solvedButton != null) {
                boolean showSolved = post.isAccepted() || canEditQuestion();
                solvedButton.setVisibility(showSolved ? View.VISIBLE : View.GONE);
                if (showSolved) {
                    // mutate() gives this view its own drawable state, so the accent or icon tint
                    // doesn't carry over to other views built from the same drawable resource.
                    solvedButton.getDrawable().mutate().setColorFilter(ColorUtils.resolveThemeColor(solvedButton.getContext(), post.isAccepted() ? R.attr.colorAccent : R.attr.iconColor), PorterDuff.Mode.SRC_IN);
                    solvedButton.setClickable(canEditQuestion());
                }
            }
            if (solvedBorder != null) {
                // The border marks acceptance only; editing rights alone never show it.
                solvedBorder.setVisibility(post.isAccepted() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void bind(Post post) {
            super.bind(post);
            if (post.getMessage() != null) {
                message.setText(TextFormatter.format(itemView.getContext(), post.getMessage()));
            }
            updateVotes();
            // An empty string is passed when the message is null, so the attachments controller
            // always receives text to scan.
            attachmentsController.attach(post.getMessage() != null ? post.getMessage() : "");
            bindAccepted();
            highlight();
            // The edited label appears only when a modifier is recorded, differs from the author
            // and has a known name. For example, modifier 7 on a post by user 3 shows the "edited
            // by" line, while an author editing their own post shows nothing.
            if (post.getModifyUserId() != null) {
                if (post.getModifyUserId() != post.getUserId() && post.getModifyUserName() != null) {
                    editedLabel.setText(editedLabel.getContext().getString(R.string.post_last_edited_format_by_user, post.getModifyUserName(), DateUtils.formatRelativeSigned(post.getModifyDate(), false, App.getInstance())));
                    editedLabel.setVisibility(View.VISIBLE);
                } else {
                    editedLabel.setVisibility(View.GONE);
                }
            } else {
                editedLabel.setVisibility(View.GONE);
            }
        }

        /**
         * Runs on full binds and for HIGHLIGHTED_POST_PAYLOAD. It compares against the
         * adapter-wide highlightedStableId, so a row scrolled back into view after highlightPost
         * is selected again.
         */
        public void highlight() {
            // Selects the highlighted post and clears the selection after a short delay
            boolean selected = post.getStableId() == highlightedStableId;
            container.setSelected(selected);
            if (selected) {
                // The reset is queued on the item view and runs 1500 ms after this bind.
                itemView.postDelayed(() -> itemView.setSelected(false), 1500);
            }
        }

        @Override
        public void onVoteClick(int vote) {
            listener.onVoteChange(post, vote);
        }

        /**
         * Also runs alone for VOTES_PAYLOAD, redrawing count and vote state from the bound post.
         */
        public void updateVotes() {
            votes.setVotable(post);
        }

        /**
         * The solved, more and vote-count ids each map to one listener call; any other id, such as
         * the avatar, goes to the base handler.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.solved_answer_button:
                    listener.onSolvedClick(post);
                    break;
                case R.id.btn_more:
                    listener.onMoreClick(view, post);
                    break;
                case R.id.vote_count:
                    listener.onVoteCountClick(post);
                    break;
                default:
                    super.onClick(view);
            }
        }

        /**
         * The more button and vote count get listeners without null checks and must exist in the
         * layout; the solved button and border are optional, as the null checks here and in
         * bindAccepted show.
         */
        private AnswerViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            message = itemView.findViewById(R.id.post_message);
            attachments = itemView.findViewById(R.id.attachment_container);
            ImageButton moreButton = itemView.findViewById(R.id.btn_more);
            editedLabel = itemView.findViewById(R.id.post_edited);
            moreButton.setOnClickListener(this);
            solvedButton = itemView.findViewById(R.id.solved_answer_button);
            solvedBorder = itemView.findViewById(R.id.solved_answer_border);
            if (solvedButton != null) solvedButton.setOnClickListener(this);
            itemView.findViewById(R.id.vote_count).setOnClickListener(this);
            votes = VoteController.bind(itemView, this);
            votes.setEnabled(true);
            attachmentsController = new LinkAttachments(attachments);
            // Every row's controller is given the same adapter-level mentionParams map.
            attachmentsController.setPreloaded(mentionParams);
            // Makes links inside the formatted message respond to taps.
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Row shown while an answer is in edit mode, chosen by getItemViewType from isInEditMode. The
     * unsaved draft lives in the post's edit message so that it survives a rebind.
     */
    private class EditAnswerViewHolder extends PostViewHolder {

        private MentionAutoComlateView editor;
        private TextInputLayout inputLayout;
        private LoadingView loadingView;

        /**
         * true maps to mode 1 and false to mode 0; the edit load payloads toggle it.
         */
        private void setLoading(boolean loading) {
            loadingView.setMode(loading ? 1 : 0);
        }

        /**
         * Also runs alone for VALIDATE_ANSWER_EDIT_PAYLOAD and shows whatever error text the post
         * currently holds.
         */
        private void showValidationError() {
            inputLayout.setError(post.getValidationError());
        }

        @Override
        public void bind(Post post) {
            super.bind(post);
            // userId is the adapter's current user; editing someone else's answer gets the
            // moderator hint.
            inputLayout.setHint(editor.getContext().getString(post.getUserId() != userId ? R.string.discussion_answer_edit_hint_mod : R.string.discussion_answer_edit_hint));
            // Mention suggestions are looked up through this request name, scoped by the answer's
            // parent id.
            editor.setHelper(new MentionSearch(App.getInstance(), "Discussion/SearchMentionUsers", post.getParentId(), null));
            if (post.getMessage() != null) {
                editor.setTextWithTags(post.getMessage());
            } else {
                editor.setText("");
            }
            // A draft in the edit message wins over the saved message, so text typed before a save
            // attempt or an attach reappears after a rebind; with neither, the editor is emptied.
            if (post.getEditMessage() != null) {
                editor.setTextWithTags(post.getEditMessage());
            } else if (post.getMessage() != null) {
                editor.setTextWithTags(post.getMessage());
            } else {
                editor.setText("");
            }

            // A full bind always ends the loading state; only ANSWER_EDIT_SHOW_LOAD_PAYLOAD turns
            // it on.
            setLoading(false);
            showValidationError();
            // Focus the editor and put the cursor at the end of the text
            editor.requestFocus();
            editor.setSelection(editor.getText().length());
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.save_button:
                    // The draft is stored on the post before the listener call, so any later full
                    // rebind keeps the typed text.
                    post.setEditMessage(editor.getTextWithTags());
                    listener.onSaveEditClick(post, editor.getTextWithTags());
                    break;
                case R.id.cancel_button:
                    listener.onCancelEditClick(post);
                    break;
                case R.id.attach_button:
                    // The draft is saved first so a rebind after the attach flow restores it;
                    // 31791 is handed to the listener as the request code.
                    post.setEditMessage(editor.getTextWithTags());
                    listener.onAttachClick(view, 31791);
                    break;
                default:
                    super.onClick(view);
                    break;
            }
        }

        /**
         * The save, cancel and attach buttons get listeners without null checks, so the edit
         * layout must contain all three.
         */
        private EditAnswerViewHolder(View itemView) {
            super(itemView);
            editor = itemView.findViewById(R.id.post_message);
            inputLayout = itemView.findViewById(R.id.input_layout_post);
            Button cancelButton = itemView.findViewById(R.id.cancel_button);
            Button saveButton = itemView.findViewById(R.id.save_button);
            loadingView = itemView.findViewById(R.id.loading_view);
            Button attachButton = itemView.findViewById(R.id.attach_button);
            saveButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            attachButton.setOnClickListener(this);
        }
    }

    /**
     * Row for either load marker; it keeps the ListMarker it was bound to and reads both the state
     * and the direction from it.
     */
    private class LoadMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Button loadButton;
        private TextView loadText;
        private ProgressBar loadProgress;
        private ListMarker marker;

        /**
         * Handles LOAD_PAYLOAD. The marker object is shared with the adapter, so reading its state
         * again is enough to catch up.
         */
        public void refresh() {
            if (marker != null) {
                bindState(marker);
            }
        }

        /**
         * Loading shows only the progress circle, error shows the text plus a retry button, info
         * shows a load-more button, and none hides all three.
         */
        public void bindState(ListMarker marker) {
            this.marker = marker;
            switch (marker.state) {
                case ListMarker.STATE_LOADING:
                    loadText.setVisibility(View.GONE);
                    loadButton.setVisibility(View.GONE);
                    loadProgress.setVisibility(View.VISIBLE);
                    break;
                case ListMarker.STATE_ERROR:
                    loadText.setVisibility(View.VISIBLE);
                    loadButton.setVisibility(View.VISIBLE);
                    loadButton.setText(R.string.action_retry);
                    loadProgress.setVisibility(View.GONE);
                    break;
                case ListMarker.STATE_INFO:
                    loadText.setVisibility(View.GONE);
                    loadButton.setVisibility(View.VISIBLE);
                    loadButton.setText(R.string.feed_load_more_button);
                    loadProgress.setVisibility(View.GONE);
                    break;
                case ListMarker.STATE_NONE:
                    loadText.setVisibility(View.GONE);
                    loadButton.setVisibility(View.GONE);
                    loadProgress.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            if (marker.viewType == ListMarker.VIEW_TYPE_LOAD_NEWER) {
                listener.onLoadNewerClick();
            }
            if (marker.viewType == ListMarker.VIEW_TYPE_LOAD_OLDER) {
                listener.onLoadOlderClick();
            }
        }

        private LoadMoreViewHolder(View itemView) {
            super(itemView);
            loadText = itemView.findViewById(R.id.load_text);
            loadButton = itemView.findViewById(R.id.load_button);
            loadProgress = itemView.findViewById(R.id.load_circle);
            loadButton.setOnClickListener(this);
        }
    }

    /**
     * Header row for the post whose parent id is 0; it adds title, tags, reply count, follow star
     * and the answer sort spinner on top of the answer row.
     */
    private class QuestionViewHolder extends AnswerViewHolder implements AdapterView.OnItemSelectedListener {

        private TextView replies;
        private TextView title;
        private ViewGroup tagContainer;
        private ImageView followingStar;
        private Spinner sortSpinner;

        @Override
        public void bind(Post post) {
            super.bind(post);
            title.setText(post.getTitle());
            // Tag views are rebuilt on every bind, so the old ones are removed first to keep a
            // rebind, for example for QUESTION_PAYLOAD, from duplicating them.
            tagContainer.removeAllViews();
            for (String tag : post.getTags()) {
                View item = LayoutInflater.from(itemView.getContext()).inflate(R.layout.view_discussion_tag, tagContainer, false);
                ((TextView) item.findViewById(R.id.name)).setText(tag);
                tagContainer.addView(item);
                // Each lambda captures its own loop variable, so a click reports the tag of that
                // chip.
                item.setOnClickListener(v -> listener.onTagClick(tag));
            }
            // Replaces the plain date from the base bind with a plural string holding the compact
            // view count and the relative date; the raw view count picks the plural form.
            dateLabel.setText(dateLabel.getResources().getQuantityString(R.plurals.discussion_views_date, post.getViewCount(), StringUtils.formatCompact(post.getViewCount(), false), DateUtils.formatRelativeSigned(post.getDate(), false, App.getInstance())));

            // Each of these three also runs on its own for a payload.
            bindReplies();
            bindFollowing();
            selectSortOrder();
        }

        /**
         * Used alone for REPLIES_PAYLOAD; the answer count both picks the plural form and fills it
         * in.
         */
        public void bindReplies() {
            if (replies != null) {
                replies.setText(itemView.getContext().getResources().getQuantityString(R.plurals.discussion_replies_format, post.getAnswers(), post.getAnswers()));
            }
        }

        /**
         * Used alone for FOLLOWING_PAYLOAD; tints the star's background with the alternative
         * primary color while following, and the icon color otherwise.
         */
        public void bindFollowing() {
            followingStar.getBackground().setColorFilter(ColorUtils.resolveThemeColor(followingStar.getContext(), post.isFollowing() ? R.attr.colorPrimaryLightAlternative : R.attr.iconColor), PorterDuff.Mode.SRC_IN);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.post_following_star) {
                listener.onFollowClick(post);
            } else {
                super.onClick(view);
            }
        }

        /**
         * With no match, index 0 is used; with duplicate values, the last match wins. For example,
         * with sortValues {1, 2} and ordering 2, the loop ends on index 1. This reads sortValues,
         * which onAttachedToRecyclerView loads.
         */
        private void selectSortOrder() {
            // sortValues maps the spinner index to the ordering value
            int selected = 0;
            for (int i = 0; i < sortValues.length; i++) {
                if (sortValues[i] == post.getOrdering()) {
                    selected = i;
                }
            }
            sortSpinner.setSelection(selected);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (sortValues[position] != post.getOrdering()) {
                post.setOrdering(sortValues[position]);
                listener.onSortChanged(post.getOrdering());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        private QuestionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.post_title);
            tagContainer = itemView.findViewById(R.id.post_tags);
            replies = itemView.findViewById(R.id.post_replies);
            followingStar = itemView.findViewById(R.id.post_following_star);

            sortSpinner = itemView.findViewById(R.id.sort_spinner);
            // The spinner titles must line up, index by index, with answer_sort_values, which the
            // adapter loads into sortValues.
            ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(sortSpinner.getContext(), R.array.answer_sort_titles, R.layout.view_spinner_item);
            sortAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            sortSpinner.setAdapter(sortAdapter);
            sortSpinner.setOnItemSelectedListener(this);

            followingStar.setOnClickListener(this);
        }
    }

    /**
     * Holds a bare View created in code, so its size comes only from the minimum height set in
     * bind.
     */
    private class SpacerViewHolder extends RecyclerView.ViewHolder {

        public void bind() {
            // Height is set through setSpacerHeight
            itemView.setMinimumHeight(spacer.height);
        }

        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * getItemViewType returns HEADER for parent id 0, ANSWER_EDIT for answers in edit mode, and
     * ANSWER otherwise.
     */
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_ANSWER = 2;
    private static final int VIEW_TYPE_ANSWER_EDIT = 3;

    // Special insert positions understood by insertPost
    private static final int INSERT_INDEX_TOP = -2;
    /**
     * Both differ from -1, which findOrderedInsertIndex returns when there is no question.
     */
    private static final int INSERT_INDEX_BOTTOM = -3;

    /**
     * The same post that sits at position 0 of items; null until setQuestion runs and again after
     * clear.
     */
    private Post question;
    /**
     * The current user's id, compared with post authors for edit rights and for the edit hint.
     */
    private int userId;
    private boolean moderator;
    /**
     * Handed to every answer row's LinkAttachments; nothing shown in the adapter fills it.
     */
    private Map<String, Object> mentionParams = new HashMap<>();

    /**
     * Mixed Post and ListMarker entries in display order; once setQuestion has run, the question
     * comes first and the spacer last.
     */
    private List<Object> items;

    private ListMarker topLoader;
    private ListMarker bottomLoader;
    private ListMarker spacer;

    private PostActionListener listener;
    private int[] sortValues;
    /**
     * Set by a bottom insert or by syncAnswers finding unmatched bottom posts, reset by clear, and
     * read through canLoadMore.
     */
    private boolean endReached;
    /**
     * Stable id of the post to select whenever it is bound; 0 after clear.
     */
    private int highlightedStableId;
    private int tempIdCounter = -100;

    /**
     * Stable ids are on, so getItemId has to give every row a fixed id. The markers start in
     * STATE_NONE, and none of them is in items yet.
     */
    public DiscussionAdapter(int userId) {
        setHasStableIds(true);
        items = new ArrayList<>();
        this.userId = userId;
        topLoader = new ListMarker(ListMarker.STABLE_ID_TOP, ListMarker.VIEW_TYPE_LOAD_NEWER);
        bottomLoader = new ListMarker(ListMarker.STABLE_ID_BOTTOM, ListMarker.VIEW_TYPE_LOAD_OLDER);
        spacer = new ListMarker(ListMarker.STABLE_ID_SPACER, ListMarker.VIEW_TYPE_SPACER);
    }

    /**
     * Returns the current value, then decrements, giving -100, -101, -102 and so on; clear doesn't
     * reset the counter.
     */
    public int nextTempId() {
        // Temporary ids count down from -100
        return tempIdCounter--;
    }

    /**
     * Returns the first accepted post in list order, or null; setAcceptedAnswer clears the others
     * whenever it accepts one.
     */
    public Post getAcceptedAnswer() {
        for (Object item : items) {
            if (item instanceof Post && ((Post) item).isAccepted()) {
                return (Post) item;
            }
        }
        return null;
    }

    /**
     * Starts at index 1 to skip the question. Without includeHidden, only posts with alignment 0
     * count, and the hasAnswerPosts check returns null early when nothing qualifies.
     */
    public Post getFirstAnswer(boolean includeHidden) {
        if (!hasAnswerPosts(includeHidden)) return null;
        for (int i = 1; i < items.size(); i++) {
            Object o = items.get(i);
            if (o instanceof Post) {
                Post p = (Post) o;
                if (includeHidden || p.getAlignment() == 0) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator;
    }

    /**
     * When accepting, every post already accepted is cleared and redrawn first, so one accepted
     * post is left; un-accepting touches only the given answer. The payload redraws just the
     * solved button and border.
     */
    public void setAcceptedAnswer(Post answer, boolean accepted) {
        if (accepted) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof Post) {
                    Post p = (Post) items.get(i);
                    if (p.isAccepted()) {
                        p.setAccepted(false);
                        notifyItemChanged(i, ACCEPTED_ANSWER_PAYLOAD);
                    }
                }
            }
        }
        answer.setAccepted(accepted);
        notifyItemChangedWith(answer, ACCEPTED_ANSWER_PAYLOAD);
    }

    /**
     * Sends a payload notify for an item found by indexOf, and does nothing if the item isn't in
     * the list.
     */
    public void notifyItemChangedWith(Object item, Object notifyPayload) {
        int pos = items.indexOf(item);
        if (pos != -1) {
            notifyItemChanged(pos, notifyPayload);
        }
    }

    @Override
    public long getItemId(int position) {
        Object item = items.get(position);
        if (item instanceof Post) {
            return ((Post) item).getStableId();
        } else if (item instanceof ListMarker) {
            return ((ListMarker) item).stableId;
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof Post) {
            Post p = ((Post) item);
            if (p.getParentId() == 0) {
                return VIEW_TYPE_HEADER;
            } else if (p.isInEditMode()) {
                return VIEW_TYPE_ANSWER_EDIT;
            } else {
                return VIEW_TYPE_ANSWER;
            }
        } else if (item instanceof ListMarker) {
            return ((ListMarker) item).viewType;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ListMarker.VIEW_TYPE_LOAD_NEWER:
            case ListMarker.VIEW_TYPE_LOAD_OLDER:
                return new LoadMoreViewHolder(inf.inflate(R.layout.view_feed_load_more, parent, false));
            case ListMarker.VIEW_TYPE_SPACER:
                return new SpacerViewHolder(new View(parent.getContext()));
            case VIEW_TYPE_HEADER:
                return new QuestionViewHolder(inf.inflate(R.layout.view_discussion_question, parent, false));
            case VIEW_TYPE_ANSWER:
                return new AnswerViewHolder(inf.inflate(R.layout.view_discussion_answer, parent, false));
            case VIEW_TYPE_ANSWER_EDIT:
                return new EditAnswerViewHolder(inf.inflate(R.layout.view_discussion_answer_edit, parent, false));
        }
        return null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        sortValues = recyclerView.getResources().getIntArray(R.array.answer_sort_values);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PostViewHolder) {
            ((PostViewHolder) holder).bind((Post) items.get(position));
        } else if (holder instanceof LoadMoreViewHolder) {
            ((LoadMoreViewHolder) holder).bindState((ListMarker) items.get(position));
        } else if (holder instanceof SpacerViewHolder) {
            ((SpacerViewHolder) holder).bind();
        }
    }

    // Payloads update only part of an already bound holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Only the first payload kind found, in this order, is applied; for example, a list
        // holding both VOTES_PAYLOAD and REPLIES_PAYLOAD only updates votes. LOAD_PAYLOAD is cast
        // without a type check because only the load markers are notified with it. An empty
        // payload list falls through to super, which does a full bind.
        if (payloads.contains(ListMarker.LOAD_PAYLOAD)) {
            ((LoadMoreViewHolder) holder).refresh();
        } else if (payloads.contains(HIGHLIGHTED_POST_PAYLOAD)) {
            if (holder instanceof AnswerViewHolder) {
                ((AnswerViewHolder) holder).highlight();
            }
        } else if (payloads.contains(ACCEPTED_ANSWER_PAYLOAD)) {
            if (holder instanceof AnswerViewHolder) {
                ((AnswerViewHolder) holder).bindAccepted();
            }
        } else if (payloads.contains(VOTES_PAYLOAD)) {
            if (holder instanceof AnswerViewHolder) {
                ((AnswerViewHolder) holder).updateVotes();
            }
        } else if (payloads.contains(REPLIES_PAYLOAD)) {
            if (holder instanceof QuestionViewHolder) {
                ((QuestionViewHolder) holder).bindReplies();
            }
        } else if (payloads.contains(FOLLOWING_PAYLOAD)) {
            if (holder instanceof QuestionViewHolder) {
                ((QuestionViewHolder) holder).bindFollowing();
            }
        } else if (payloads.contains(QUESTION_PAYLOAD)) {
            if (holder instanceof QuestionViewHolder) {
                ((QuestionViewHolder) holder).bind((Post) items.get(position));
            }
        } else if (payloads.contains(ANSWER_EDIT_SHOW_LOAD_PAYLOAD) || payloads.contains(ANSWER_EDIT_HIDE_LOAD_PAYLOAD)) {
            // When both edit load payloads are present, hiding wins.
            if (holder instanceof EditAnswerViewHolder) {
                ((EditAnswerViewHolder) holder).setLoading(!payloads.contains(ANSWER_EDIT_HIDE_LOAD_PAYLOAD));
            }
        } else if (payloads.contains(VALIDATE_ANSWER_EDIT_PAYLOAD)) {
            if (holder instanceof EditAnswerViewHolder) {
                ((EditAnswerViewHolder) holder).showValidationError();
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * The height is stored on the marker either way, but a rebind happens only once setQuestion
     * has put the spacer in the list.
     */
    public void setSpacerHeight(int spacerHeight) {
        spacer.height = spacerHeight;
        refreshItem(spacer);
    }

    /**
     * Inserts the posts one position past the end of the pinned run. For example, [question,
     * pinned, marker, answer, ...] ends the run at 2, so the posts go in at 3.
     */
    public void addBottomAnswers(List<Post> posts) {
        int pos = findPinnedEnd() + 1;
        if (pos == -1) return;

        items.addAll(pos, posts);
        notifyItemRangeInserted(pos, posts.size());
    }

    /**
     * Inserts at findAnswerInsertIndex, after the last regular post and before any trailing bottom
     * posts with alignment -2 and the spacer; on an empty list that index is -1 and nothing
     * happens.
     */
    public void addTopAnswers(List<Post> posts) {
        int pos = findAnswerInsertIndex();
        if (pos == -1) return;

        items.addAll(pos, posts);
        notifyItemRangeInserted(pos, posts.size());
    }

    /**
     * Takes a real position or one of the two INSERT_INDEX codes, such as those from
     * findOrderedInsertIndex. TOP places the post right after the pinned run; BOTTOM places it
     * just before the spacer, which stays last, and marks the end as reached.
     */
    public void insertPost(int insertIndex, Post post) {
        if (insertIndex < 0) {
            if (insertIndex == INSERT_INDEX_TOP) {
                insertIndex = findPinnedEnd();
            } else if (insertIndex == INSERT_INDEX_BOTTOM) {
                insertIndex = items.size() - 1;
                endReached = true;
            }
        }
        items.add(insertIndex, post);
        notifyItemInserted(insertIndex);
    }

    /**
     * The position is taken before removal so notifyItemRemoved gets the old index; posts not in
     * the list are ignored.
     */
    public void removeAnswer(Post post) {
        int pos = items.indexOf(post);
        if (pos != -1) {
            items.remove(post);
            notifyItemRemoved(pos);
        }
    }

    public void syncAnswers(ArrayList<Post> sourceAnswers) {
        // Locally inserted answers (non-zero alignment) that the source list contains are removed;
        // remaining bottom-inserted ones (alignment -2) mark the end as reached
        List<Post> inAnswersCopy = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Post && ((Post) item).getAlignment() != 0) {
                inAnswersCopy.add((Post) item);
            }
        }

        // Example: local posts A (alignment -2, in the source), B (-2, not in the source) and C
        // (-1, not in the source). A is removed, B is counted, and C stays without being counted,
        // so endReached becomes true.
        int unmatchedBottomCount = 0;
        for (Post post : inAnswersCopy) {
            boolean found = false;
            for (Post out : sourceAnswers) {
                if (post.getId() == out.getId()) {
                    removeAnswer(post);
                    found = true;
                    break;
                }
            }
            if (!found && post.getAlignment() == -2) {
                unmatchedBottomCount++;
            }
        }
        // Overwritten on each sync, so a sync with no unmatched bottom posts clears a flag that
        // insertPost set earlier.
        endReached = unmatchedBottomCount > 0;
    }

    /**
     * Counts the question too, so this is true as soon as setQuestion has run.
     */
    public boolean hasPosts() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Post) {
                return true;
            }
        }
        return false;
    }

    public int indexOfPost(Post post) {
        return items.indexOf(post);
    }

    /**
     * True for moderators or for the question's author; for a non-moderator, false while no
     * question is set.
     */
    public boolean canEditQuestion() {
        return moderator || (question != null && question.getUserId() == userId);
    }

    public boolean canLoadMore() {
        return !endReached;
    }

    public boolean hasAnyAnswer() {
        return hasAnswerPosts(true);
    }

    /**
     * Answers are posts with a parent id above 0; without includeHidden, only those with alignment
     * 0 count.
     */
    public boolean hasAnswerPosts(boolean includeHidden) {
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            if (o instanceof Post) {
                Post p = (Post) o;
                if (p.getParentId() > 0 && (includeHidden || p.getAlignment() == 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches posts only, so marker ids never match; returns -1 when the id is absent.
     */
    public int findPositionByStableId(int stableId) {
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            if (o instanceof Post && ((Post) o).getStableId() == stableId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans backwards and stops before index 0, so the question is never returned; the spacer and
     * markers are skipped as non-posts.
     */
    public Post getLastAnswer(boolean includeHidden) {
        if (!hasAnswerPosts(includeHidden)) return null;
        for (int i = items.size() - 1; i > 0; i--) {
            Object o = items.get(i);
            if (o instanceof Post) {
                Post p = (Post) o;
                if (includeHidden || p.getAlignment() == 0) {
                    return p;
                }
            }
        }
        return null;
    }

    // Returns where a new answer goes: INSERT_INDEX_TOP, INSERT_INDEX_BOTTOM or the position after
    // the last answer with non-negative votes; -1 while there is no question
    public int findOrderedInsertIndex() {
        // Ordering 2 always sends a new answer to the bottom, as does a list with no visible
        // answers; otherwise the vote rules below decide.
        if (question == null) return -1;
        if (question.getOrdering() == 2) {
            return INSERT_INDEX_BOTTOM;
        }
        if (!hasAnswerPosts(false)) {
            return INSERT_INDEX_BOTTOM;
        }
        Post firstAnswer = getFirstAnswer(false);
        Post lastAnswer = getLastAnswer(false);
        // The first and last checks use visible answers only: a negative first answer gives TOP,
        // and a non-negative last answer gives BOTTOM.
        if (firstAnswer.getVotes() < 0) {
            return INSERT_INDEX_TOP;
        }
        if (lastAnswer.getVotes() >= 0) {
            return INSERT_INDEX_BOTTOM;
        }
        // Otherwise the result is the position right after the last answer with non-negative
        // votes, counting hidden answers too. For example, [question, +5, +2, -1, -3, spacer]
        // gives 3, between +2 and -1.
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Post) {
                Post p = (Post) items.get(i);

                if (p.getParentId() != 0 && p.getVotes() >= 0) {
                    index = i + 1;
                }
            }
        }
        return index;
    }

    /**
     * Scans backwards from the item just before the last one (the spacer), stopping at a post
     * whose alignment isn't -2 or at the load-newer marker, and returns the next position. For
     * example, [Q, A1, A2, B(-2), spacer] stops at A2 and returns 3. Reaching index 0 returns 1, a
     * one-item list gives 0, and an empty list gives -1.
     */
    private int findAnswerInsertIndex() {
        int i;
        for (i = items.size() - 2; i > 0; i--) {
            if (items.get(i) instanceof Post && ((Post) items.get(i)).getAlignment() != -2 || items.get(i) instanceof ListMarker && ((ListMarker) items.get(i)).viewType == ListMarker.VIEW_TYPE_LOAD_NEWER) {
                break;
            }
        }
        return i + 1;
    }

    /**
     * Walks forward from index 1 over consecutive posts with alignment -1 and returns the first
     * index after them. For example, [Q, P(-1), P(-1), A, ...] gives 3, and a list with no pinned
     * posts gives 1.
     */
    private int findPinnedEnd() {
        int i = 1;
        for (; i < items.size() && items.get(i) instanceof Post && ((Post) items.get(i)).getAlignment() == -1; i++) ;
        return i;
    }

    /**
     * The marker is inserted when leaving STATE_NONE, removed when entering it, and otherwise
     * redrawn in place with LOAD_PAYLOAD; a call with the current state does nothing.
     */
    public void setBottomLoadState(int state) {
        if (bottomLoader.state != state) {
            int prevState = bottomLoader.state;
            bottomLoader.state = state;
            if (prevState == ListMarker.STATE_NONE) {
                // The marker is only in the list while its state isn't STATE_NONE
                int index = findAnswerInsertIndex();
                // An empty list has no place for the marker, so the old state is restored and
                // nothing is inserted.
                if (index == -1) {
                    bottomLoader.state = prevState;
                    return;
                }
                items.add(index, bottomLoader);
                notifyItemInserted(index);
            } else if (state == ListMarker.STATE_NONE) {
                int index = items.indexOf(bottomLoader);
                items.remove(index);
                notifyItemRemoved(index);
            } else {
                notifyItemChangedWith(bottomLoader, ListMarker.LOAD_PAYLOAD);
            }
        }
    }

    public void setTopLoadState(int state) {
        if (topLoader.state != state) {
            int prevState = topLoader.state;
            topLoader.state = state;
            if (prevState == ListMarker.STATE_NONE) {
                // The top marker goes right after the pinned posts; on an empty list the state
                // change is undone instead.
                int index = items.isEmpty() ? -1 : findPinnedEnd();
                if (index == -1) {
                    topLoader.state = prevState;
                    return;
                }
                items.add(index, topLoader);
                notifyItemInserted(index);
            } else if (state == ListMarker.STATE_NONE) {
                int index = items.indexOf(topLoader);
                items.remove(index);
                notifyItemRemoved(index);
            } else {
                notifyItemChangedWith(topLoader, ListMarker.LOAD_PAYLOAD);
            }
        }
    }

    /**
     * The spacer height, moderator flag, listener and temp-id counter are kept, so the next
     * setQuestion adds the question and spacer again.
     */
    public void clear() {
        question = null;
        highlightedStableId = 0;
        topLoader.state = ListMarker.STATE_NONE;
        bottomLoader.state = ListMarker.STATE_NONE;

        items.clear();
        endReached = false;
        notifyDataSetChanged();
    }

    /**
     * Full rebind of one item located by indexOf; items not in the list are ignored.
     */
    public void refreshItem(Object item) {
        int position = items.indexOf(item);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public void setListener(PostActionListener listener) {
        this.listener = listener;
    }

    /**
     * The id is stored before notifying so that rows bound later, for example when scrolled into
     * view, are selected too; the payload redraws only a row that is already bound.
     */
    public void highlightPost(int stableId) {
        this.highlightedStableId = stableId;
        int index = findPositionByStableId(stableId);
        if (index != -1) {
            notifyItemChanged(index, HIGHLIGHTED_POST_PAYLOAD);
        }
    }

    /**
     * The first call builds the frame of the list, question at 0 and spacer at 1, so it must come
     * before answers or markers are added. Later calls put the new post at the old question's
     * position and send QUESTION_PAYLOAD, which reruns the full question bind.
     */
    public void setQuestion(Post post) {
        if (question != null) {
            // Replace the existing question in place
            int position = items.indexOf(question);
            items.set(position, post);
            question = post;
            notifyItemChanged(position, QUESTION_PAYLOAD);
        } else {
            question = post;
            items.add(post);
            items.add(spacer);
            notifyItemRangeInserted(0, 2);
        }
    }


    /**
     * Payload keys are matched with List.contains, so each one needs a distinct value; the payload
     * overload of onBindViewHolder handles them.
     */
    private static final String ANSWER_EDIT_SHOW_LOAD_PAYLOAD = "payload_edit_show_load";
    private static final String ANSWER_EDIT_HIDE_LOAD_PAYLOAD = "payload_edit_hide_load";
    private static final String VALIDATE_ANSWER_EDIT_PAYLOAD = "payload_validate_load";
    private static final String QUESTION_PAYLOAD = "payload_question";
    private static final String HIGHLIGHTED_POST_PAYLOAD = "payload_highlight";
    private static final String ACCEPTED_ANSWER_PAYLOAD = "payload_accepted_answer";
    private static final String FOLLOWING_PAYLOAD = "payload_following";
    private static final String VOTES_PAYLOAD = "payload_vote";
    private static final String REPLIES_PAYLOAD = "payload_answers";

}
