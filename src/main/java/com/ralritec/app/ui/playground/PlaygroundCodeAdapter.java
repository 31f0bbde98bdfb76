/*
 * Feeds a RecyclerView list of code entries mixed with native and standard ad rows and a trailing
 * footer. onCreateViewHolder picks a holder from the view type, and onBindViewHolder binds by
 * holder class. CodeViewHolder renders one Code item: name, language, relative date, badged
 * author, counts, a lock or comment icon and the vote state. In selection mode the
 * selectedPublicIds set is shared with every holder, which marks selected codes with a check and a
 * highlighted background; toggleSelection flips one code's id and rebinds its row. currentUserId
 * decides whether a row shows its menu button.
 */
package com.ralritec.app.ui.playground;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.ads.AdViewHolder;
import com.ralritec.app.ui.ads.NativeAdViewHolder;
import com.ralritec.app.ui.base.ItemListAdapter;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.Item;

import app.bundle.DateUtils;
import app.bundle.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaygroundCodeAdapter extends ItemListAdapter {

    private boolean selectionMode;
    /**
     * Public ids of the selected codes; null until setSelectionMode first runs, and replaced by a
     * new empty set on every call to it.
     */
    private Set<String> selectedPublicIds;

    private int currentUserId;

    public PlaygroundCodeAdapter(int currentUserId) {
        setCurrentUserId(currentUserId);
        // Stable ids come from getItemId: codes use their own id, and other rows get values
        // derived from their position or view type.
        setHasStableIds(true);
    }

    private void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position one past the last item is the footer row, which has no backing item, so it is
        // bound with a null state before items.get could be reached.
        if (position == items.size() && holder instanceof LoadFooterHolder) {
            ((LoadFooterHolder) holder).bindState(null);
            return;
        }

        Item item = items.get(position);

        if (holder instanceof NativeAdViewHolder) {
            ((NativeAdViewHolder) holder).onBind(item);
        } else if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).onBind(item);
        } else {
            // Any holder that is not one of the two ad holders is treated as a code row and cast
            // without a check.
            CodeViewHolder codeHolder = (CodeViewHolder) holder;
            codeHolder.bind(item);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // A "divider" payload only fades the row's divider in and skips a full rebind; any other
        // payload list, including an empty one, goes to the superclass.
        if (holder instanceof CodeViewHolder && payloads.contains("divider")) {
            ((CodeViewHolder) holder).setDividerVisible(true);
        } else super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Types 99 and 98 both use LoadFooterHolder and differ only in layout, a load-more row or
        // a FAB placeholder; 95 and 97 are native and standard ad rows; every other type becomes a
        // code row.
        if (viewType == 99)
            viewHolder = new LoadFooterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_load_more, parent, false));
        else if (viewType == 98)
            viewHolder = new LoadFooterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_fab_placeholder, parent, false));
        else if (viewType == 95)
            viewHolder = new NativeAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_playground_code_ads, parent, false), parent.getContext().getString(R.string.code_list_item));
        else if (viewType == 97)
            viewHolder = new AdViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.view_code_ads, parent, false), parent.getContext().getString(R.string.code_list_item));
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_playground_code, parent, false);
            viewHolder = new CodeViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Native ad holders schedule their cleanup once the base recycling step has run.
        if (holder instanceof NativeAdViewHolder) {
            ((NativeAdViewHolder) holder).scheduleCleanup();
        }
    }

    @Override
    public void setItemListener(ItemActionListener listener) {
        this.itemListener = listener;
    }

    public Set<String> getSelectedPublicIds() {
        return selectedPublicIds;
    }

    public int getCurrentUserId() {
        return currentUserId;
    }

    public int indexOfCode(Code code) {
        return items.indexOf(code);
    }

    /**
     * Switching the mode on or off always starts an empty selection, so at least one call here
     * must come before toggleSelection.
     */
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        selectedPublicIds = new HashSet<>();
    }

    /**
     * Adds the code's public id if absent and removes it if present, then notifies that row so
     * bind redraws its check mark; the result is always true.
     */
    public boolean toggleSelection(Code code) {
        if (selectedPublicIds.contains(code.getPublicId()))
            selectedPublicIds.remove(code.getPublicId());
        else selectedPublicIds.add(code.getPublicId());

        notifyItemChanged(indexOfCode(code));

        return true;
    }

    @Override
    public long getItemId(int position) {
        // Example: a code row returns its own id, a non-code item at position 3 returns -300, and
        // a footer past the list with view type 99 returns -99.
        if (position < items.size()) {
            Item item = items.get(position);
            return item instanceof Code ? item.getId() : -position * 100;
        } else return -getItemViewType(position);
    }

    /**
     * Views are looked up once in the constructor. The click listeners read the code field at
     * click time, so they act on whichever item was bound last.
     */
    public class CodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameText;
        TextView dateText;
        TextView languageText;
        AvatarDraweeView avatarView;
        TextView userText;
        TextView voteCountText;
        TextView commentCountText;
        View menuButton;
        ImageView checkIcon;
        View divider;
        View mainContent;
        TextView viewsText;

        /**
         * Vote widget attached to the row view; it is created disabled and is only handed the code
         * on each bind.
         */
        private final VoteController cardHelper;

        private Code code;

        public CodeViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.code_name);
            dateText = itemView.findViewById(R.id.code_date);
            languageText = itemView.findViewById(R.id.code_language);
            avatarView = itemView.findViewById(R.id.post_avatar);
            userText = itemView.findViewById(R.id.post_user);
            voteCountText = itemView.findViewById(R.id.vote_count);
            commentCountText = itemView.findViewById(R.id.comments_count);
            menuButton = itemView.findViewById(R.id.menu_button);
            checkIcon = itemView.findViewById(R.id.avatar_check);
            divider = itemView.findViewById(R.id.divider);
            mainContent = itemView.findViewById(R.id.main_content);
            viewsText = itemView.findViewById(R.id.code_views);

            menuButton.setOnClickListener(v -> itemListener.onItemClick(code, v));
            avatarView.setOnClickListener(v -> itemListener.onItemLongClick(code, avatarView));

            cardHelper = VoteController.bind(itemView, null);
            cardHelper.setEnabled(false);

            itemView.setOnClickListener(this);
        }

        public void bind(Item item) {
            code = (Code) item;

            nameText.setText(code.getName());
            languageText.setText(code.getLanguage());
            dateText.setText(DateUtils.formatRelativeSigned(code.getModifiedDate(), false, App.getInstance()));
            userText.setText(BadgeUtils.getBadgedName(userText.getContext(), code));

            // In selection mode the avatar shows only the author's name, and the background
            // reflects whether this public id is selected. Outside it, the avatar gets the full
            // user and the background is cleared.
            if (selectionMode) {
                if (selectedPublicIds.contains(code.getPublicId())) {
                    checkIcon.setVisibility(View.VISIBLE);
                    mainContent.setBackgroundResource(R.drawable.list_checked_item_background);
                    // The check icon's background is tinted with the theme's primary color.
                    checkIcon.getBackground().setColorFilter(ColorUtils.resolveThemeColor(commentCountText.getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_IN);
                } else {
                    checkIcon.setVisibility(View.GONE);
                    mainContent.setBackgroundResource(R.drawable.list_item_background);
                }

                // In both modes the menu button appears only on codes owned by the current user.
                menuButton.setVisibility(code.getUserId() == currentUserId ? View.VISIBLE : View.GONE);
                avatarView.setName(code.getUserName());
            } else {
                menuButton.setVisibility(code.getUserId() == currentUserId ? View.VISIBLE : View.GONE);
                checkIcon.setVisibility(View.GONE);
                mainContent.setBackground(null);
                avatarView.setUser(code);
            }

            avatarView.setImageURI(code.getAvatarUrl());

            // Private codes show a lock icon with empty text instead of the comment count.
            if (code.isPublic()) {
                commentCountText.setText(String.format("%d", code.getComments()));
                commentCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comments, 0, 0, 0);
            } else {
                commentCountText.setText("");
                commentCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
            }

            viewsText.setText(StringUtils.formatCompact(code.getViewCount(), false));

            // Each of these four text views must have a left compound drawable, which is tinted
            // with the theme's icon color; the comment drawable was set just above.
            commentCountText.getCompoundDrawables()[0].setColorFilter(ColorUtils.resolveThemeColor(commentCountText.getContext(), R.attr.iconColor), PorterDuff.Mode.SRC_IN);
            voteCountText.getCompoundDrawables()[0].setColorFilter(ColorUtils.resolveThemeColor(voteCountText.getContext(), R.attr.iconColor), PorterDuff.Mode.SRC_IN);
            dateText.getCompoundDrawables()[0].setColorFilter(ColorUtils.resolveThemeColor(dateText.getContext(), R.attr.iconColor), PorterDuff.Mode.SRC_IN);
            viewsText.getCompoundDrawables()[0].setColorFilter(ColorUtils.resolveThemeColor(viewsText.getContext(), R.attr.iconColor), PorterDuff.Mode.SRC_IN);

            cardHelper.setVotable(code);

            // Shows the divider at once without animation, except on the last row, where it stays
            // invisible.
            setDividerVisible(false);
        }

        public void setDividerVisible(boolean visible) {
            boolean last = getAdapterPosition() == items.size() - 1;

            // the last item never shows its divider
            if (last)
                divider.setVisibility(View.INVISIBLE);
            else {
                // Only a true request fades in, resetting alpha to 0 and animating it to 1 over
                // 300 ms; a false request makes the divider visible without touching its alpha.
                if (visible) {
                    divider.setAlpha(0f);
                    ViewPropertyAnimatorCompat animator = ViewCompat.animate(divider);
                    animator.alpha(1f);
                    animator.setDuration(300L);
                    animator.start();
                }

                divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            if (itemListener == null) return;

            itemListener.onItemRemoved(code);
        }
    }
}
