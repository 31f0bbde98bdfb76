/*
 * Base RecyclerView adapter for post lists, where subclasses supply the item layouts, the tag
 * layout and the view types of plain items. onCreateViewHolder turns reserved view types into
 * holders: 99 and 98 give footer holders, 95 and 97 give ad holders, and any other type gives a
 * PostViewHolder inflated from getItemLayout. Binds that carry the "payload_following" or
 * "payload_answers" payload refresh only the star tint or the reply count. Selection mode keeps a
 * set of selected post ids that bind reads to show the checked state, and answerSortValues, loaded
 * on attach, lets bind position the answer sort spinner.
 */
package com.ralritec.app.ui.discussion;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.ads.AdViewHolder;
import com.ralritec.app.ui.ads.NativeAdViewHolder;
import com.ralritec.app.ui.base.ItemListAdapter;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Item;
import com.ralritec.core.models.Post;

import app.bundle.DateUtils;
import app.bundle.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PostListAdapter extends ItemListAdapter {
    /**
     * Filled in onAttachedToRecyclerView, so a holder with a sort spinner must be bound after the
     * adapter is attached.
     */
    private int[] answerSortValues;
    private boolean selectionMode;
    /**
     * Created by setSelectionMode, so that call has to come before toggleSelection or a bind in
     * selection mode.
     */
    private Set<Integer> selectedIds;
    /**
     * When set, reply counts are capped as "99+" and tinted with the accent color, and a click on
     * the row is forwarded to itemListener.
     */
    private boolean showSortSpinner;

    public PostListAdapter(int viewType, boolean showSortSpinner) {
        this.showSortSpinner = showSortSpinner;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        answerSortValues = recyclerView.getResources().getIntArray(R.array.answer_sort_values);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int id) {
        // A position equal to items.size() is the slot after the last item, and a footer there is
        // bound with a null state.
        if (id == this.items.size() && (holder instanceof LoadFooterHolder)) {
            ((LoadFooterHolder) holder).bindState(null);
        } else {
            // Ad holders bind the item themselves, and every other holder is treated as a
            // PostViewHolder.
            Item item = this.items.get(id);
            if (holder instanceof NativeAdViewHolder) {
                ((NativeAdViewHolder) holder).onBind(item);
            } else if (holder instanceof AdViewHolder) {
                ((AdViewHolder) holder).onBind(item);
            } else {
                ((PostViewHolder) holder).bind(item);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i, List<Object> payloads) {
        // "payload_following" is checked first, so when both payloads are present only the star is
        // refreshed. Any other payload falls back to the base class.
        if (payloads.contains("payload_following")) {
            PostViewHolder postHolder = (PostViewHolder) holder;
            postHolder.updateFollowing(postHolder.post.isFollowing());
        } else if (payloads.contains("payload_answers")) {
            ((PostViewHolder) holder).updateReplies();
        } else {
            super.onBindViewHolder(holder, i, payloads);
        }
    }

    protected abstract int getItemLayout(int i);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 99) {
            return new LoadFooterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_load_more, parent, false));
        }
        if (viewType == 98) {
            return new LoadFooterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_fab_placeholder, parent, false));
        }
        if (viewType == 95) {
            return new NativeAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_discussion_ads, parent, false), parent.getContext().getString(R.string.post_list_item));
        }
        if (viewType == 97) {
            return new AdViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.view_code_ads, parent, false), parent.getContext().getString(R.string.post_list_item));
        }
        // Every view type other than the reserved ones is taken as a post layout supplied by the
        // subclass.
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(viewType), parent, false);
        return new PostViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Native ad holders schedule their cleanup when their view is recycled.
        if (holder instanceof NativeAdViewHolder) {
            ((NativeAdViewHolder) holder).scheduleCleanup();
        }
    }

    protected abstract int getTagLayout();

    protected abstract int getViewType(int i);

    public Set<Integer> getSelectedIds() {
        return this.selectedIds;
    }

    public int getPostPosition(Post post) {
        // Looks the post up with List.indexOf, which gives -1 when the post is not in items.
        return this.items.indexOf(post);
    }

    public void setSelectionMode(boolean b) {
        this.selectionMode = b;
        // Each call starts with an empty selection, including a call that turns the mode off.
        this.selectedIds = new HashSet<>();
    }

    /**
     * Flips the id's membership in the set and rebinds that row so its check state updates. The
     * return value is always true.
     */
    public boolean toggleSelection(Post post) {
        if (this.selectedIds.contains(post.getId())) {
            this.selectedIds.remove(post.getId());
        } else {
            this.selectedIds.add(post.getId());
        }
        notifyItemChanged(getPostPosition(post));
        return true;
    }

    @Override
    public int getItemViewType(int i) {
        // A base type of 0 marks a plain item whose type the subclass chooses, and non-zero types
        // such as footers and ads pass through unchanged.
        int viewType = super.getItemViewType(i);
        if (viewType == 0) {
            return getViewType(i);
        }
        return viewType;
    }

    /**
     * Several views are optional, depending on the layout, and bind null-checks them. user, date
     * and views are used directly, so every post layout must contain them, and date and views also
     * need a left compound drawable.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder implements VoteController.VoteListener, AdapterView.OnItemSelectedListener {
        AvatarDraweeView avatar;
        ViewGroup tags;
        ImageView followingStar;
        TextView date;
        TextView replies;
        TextView views;
        View checkLayout;
        ViewGroup layoutRoot;
        private Post post;
        LoadingView loadingView;
        Spinner sortSpinner;
        TextView title;
        TextView user;
        TextInputLayout inputLayout;
        TextView message;
        private VoteController voteHelper;

        public PostViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.post_avatar);
            title = view.findViewById(R.id.post_title);
            inputLayout = view.findViewById(R.id.input_layout_post);
            message = view.findViewById(R.id.post_message);
            user = view.findViewById(R.id.post_user);
            date = view.findViewById(R.id.post_date);
            replies = view.findViewById(R.id.post_replies);
            tags = view.findViewById(R.id.post_tags);
            loadingView = view.findViewById(R.id.loading_view);
            followingStar = view.findViewById(R.id.post_following_star);
            sortSpinner = view.findViewById(R.id.sort_spinner);
            layoutRoot = view.findViewById(R.id.layout_root);
            checkLayout = view.findViewById(R.id.check_layout);
            views = view.findViewById(R.id.post_views);
            // Connects the layout's vote views to this holder as the VoteListener.
            voteHelper = VoteController.bind(view, this);
            // Link taps are enabled only on a read-only message, so an EditText keeps its own text
            // handling.
            if (message != null && !(message instanceof EditText)) {
                message.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (PostListAdapter.this.showSortSpinner) {
                replies.getBackground().setColorFilter(ColorUtils.resolveThemeColor(replies.getContext(), R.attr.colorAccentDark), PorterDuff.Mode.SRC_IN);
                // A tap on the row passes the bound post to itemListener.onItemRemoved.
                view.setOnClickListener(itemView -> PostListAdapter.this.itemListener.onItemRemoved(post));
            }
            // Index 0 of getCompoundDrawables is the left drawable, and it is tinted with the
            // theme's icon color.
            views.getCompoundDrawables()[0].setColorFilter(ColorUtils.resolveThemeColor(views.getContext(), R.attr.iconColor),
                    PorterDuff.Mode.SRC_IN);
            date.getCompoundDrawables()[0].setColorFilter(ColorUtils.resolveThemeColor(date.getContext(), R.attr.iconColor),
                    PorterDuff.Mode.SRC_IN);
        }

        private void updateReplies() {
            if (replies != null) {
                if (PostListAdapter.this.showSortSpinner) {
                    // With the sort spinner, 150 answers show "99+" and 42 show "42". Otherwise a
                    // plural string gets the count both as the quantity and as the format
                    // argument.
                    if (post.getAnswers() > 99) {
                        replies.setText("99+");
                    } else {
                        replies.setText(Integer.toString(post.getAnswers()));
                    }
                } else {
                    replies.setText(itemView.getContext().getResources().getQuantityString(R.plurals.discussion_replies_format, post.getAnswers(), post.getAnswers()));
                }
            }
        }

        private void updateFollowing(boolean following) {
            // Following posts get the alternative light primary color, and all others get the
            // plain icon color.
            followingStar.getBackground().setColorFilter(ColorUtils.resolveThemeColor(followingStar.getContext(),
                    following ? R.attr.colorPrimaryLightAlternative : R.attr.iconColor), PorterDuff.Mode.SRC_IN);
        }

        public void bind(Item item) {
            post = (Post) item;
            if (title != null) {
                title.setText(post.getTitle());
            }
            if (message != null) {
                if (post.getMessage() != null) {
                    message.setText(TextFormatter.format(itemView.getContext(), post.getMessage()));
                } else {
                    // A post without a message clears the text, so a recycled holder does not keep
                    // the previous post's message.
                    message.setText("");
                }
            }
            if (inputLayout != null) {
                inputLayout.setError(post.getValidationError());
                // An in-progress edit replaces the formatted message, and the layout shows the
                // post's validation error.
                if (post.getEditMessage() != null) {
                    message.setText(post.getEditMessage());
                }
            }
            user.setText(BadgeUtils.getBadgedName(user.getContext(), post));
            // Caps the name at half the screen width in pixels.
            user.setMaxWidth(Resources.getSystem().getDisplayMetrics().widthPixels / 2);
            voteHelper.setVotable(post);
            updateReplies();
            if (views != null) {
                views.setText(StringUtils.formatCompact(post.getViewCount(), false));
            }
            date.setText(DateUtils.formatRelativeSigned(post.getDate(), false, App.getInstance()));
            if (loadingView != null) {
                loadingView.setMode(0);
            }
            if (tags != null) {
                // Removes the tag views of the previously bound post before inflating one view per
                // tag.
                tags.removeAllViews();
                for (String tagName : post.getTags()) {
                    View view = LayoutInflater.from(itemView.getContext()).inflate(PostListAdapter.this.getTagLayout(), tags, false);
                    ((TextView) view.findViewById(R.id.name)).setText(tagName);
                    tags.addView(view);
                }
            }
            // Outside selection mode, the check view and background are left as the layout set
            // them.
            if (PostListAdapter.this.selectionMode) {
                if (PostListAdapter.this.selectedIds.contains(post.getId())) {
                    checkLayout.setVisibility(View.VISIBLE);
                    layoutRoot.setBackgroundResource(R.drawable.list_checked_item_background);
                } else {
                    checkLayout.setVisibility(View.GONE);
                    layoutRoot.setBackgroundResource(R.drawable.list_item_background);
                }
            }
            if (avatar != null) {
                avatar.setUser(post);
                avatar.setImageURI(post.getAvatarUrl());
            }
            if (followingStar != null) {
                updateFollowing(post.isFollowing());
            }
            if (sortSpinner != null) {
                int currPos = 0;
                // Picks the last index whose value equals the post's ordering, or 0 when none
                // matches.
                for (int i = 0; i < PostListAdapter.this.answerSortValues.length; i++) {
                    if (PostListAdapter.this.answerSortValues[i] == post.getOrdering()) {
                        currPos = i;
                    }
                }
                sortSpinner.setSelection(currPos);
            }
        }

        @Override
        public void onVoteClick(int vote) {
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
}
