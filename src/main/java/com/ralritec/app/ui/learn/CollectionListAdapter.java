/*
 * Shows a vertical list of collections, each card holding a horizontal RecyclerView of its items.
 * Both levels build on LoadMoreAdapter: they report their content count and use a fixed sentinel
 * id and view type for the slot just past the content. All inner lists share one RecycledViewPool,
 * and each card's horizontal scroll position is saved by adapter position when recycled and
 * restored on its next bind. Clicks go to a CollectionItemListener, and the holders check at run
 * time whether it also implements ItemMenuListener or CollectionActionListener before offering
 * menu and collection-level actions.
 */
package com.ralritec.app.ui.learn;

import android.graphics.Color;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.RoundedColorDrawable;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.LoadMoreAdapter;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.AppUnlockLevelState;
import com.ralritec.core.models.Collection;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CollectionListAdapter extends LoadMoreAdapter<CollectionListAdapter.CollectionViewHolder>
{
    private ArrayList<Collection> collections = new ArrayList<>();
    private CollectionItemListener listener;
    /**
     * Shared by every inner RecyclerView, so item views created for one card can be reused by
     * another.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    private int version = 0;
    /**
     * Inner LayoutManager states keyed by outer adapter position; each entry is removed once it
     * has been restored.
     */
    private SparseArray<Parcelable> savedLayoutStates = new SparseArray<>();

    /**
     * Payload that lets a caller refresh a card's items without a full rebind; see
     * onBindViewHolder.
     */
    public static String PAYLOAD_COLLECTION_CHANGED = "payload_collection_content_changed";

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // The payload path reads items from the Collection object the holder already holds, so it
        // only sees changes made to that same object. It swaps the inner list in place and returns
        // the inner list to the start when the first item's id changed. When either the old or the
        // new list is empty, the base adapter's normal binding is used instead.
        if(payloads.contains(PAYLOAD_COLLECTION_CHANGED)) {
            CollectionViewHolder collectionViewHolder = ((CollectionViewHolder)holder);
            List<Collection.Item> items = collectionViewHolder.collection.getItems();

            if(collectionViewHolder.itemAdapter.getItems() != null
                    && collectionViewHolder.itemAdapter.getItems().size() > 0 && items.size() > 0) {
                // Read before replaceItems, because replaceItems swaps the inner adapter's list
                // for a new one.
                Collection.Item previousFirstItem = collectionViewHolder.itemAdapter.getItems().get(0);
                collectionViewHolder.itemAdapter.replaceItems(items);
                if(items.size() > 0 && previousFirstItem.getId() != collectionViewHolder.itemAdapter.getItems().get(0).getId()) {
                    ((CollectionViewHolder)holder).innerRecyclerView.scrollToPosition(0);
                }
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Saved here so a card scrolled sideways returns to the same offset when its position is
        // bound again.
        if(holder instanceof CollectionViewHolder) {
            ((CollectionViewHolder)holder).saveScrollState();
        }
    }

    public CollectionListAdapter() {
        // Stable ids come from collection ids, so every collection shown must have a distinct id.
        setHasStableIds(true);
    }

    @Override
    public int getContentCount() {
        return collections.size();
    }

    @Override
    protected void onLoadMore() {
        listener.onLoadMore();
    }

    /**
     * The new row's position is the size before adding; e.g. with 3 collections the insert is
     * reported at position 3.
     */
    public void addCollection(Collection collection) {
        int originalCount = collections.size();
        collections.add(collection);
        notifyItemInserted(originalCount);
    }

    /**
     * The parameter shadows the field, so the range length is the number added: adding 2 to 3
     * existing reports 2 inserted from position 3.
     */
    public void addCollections(List<Collection> collections) {
        int originalCount = this.collections.size();
        this.collections.addAll(collections);
        notifyItemRangeInserted(originalCount, collections.size());
    }

    public ArrayList<Collection> getCollections() {
        return collections;
    }

    /**
     * Returns null when the list is empty, otherwise the id of the last collection.
     */
    public Integer getLastCollectionId() {
        Integer id = null;
        if(collections.size() > 0) {
            id = collections.get(collections.size() - 1).getId();
        }
        return id;
    }

    public boolean isEmpty() {
        return collections.isEmpty();
    }

    @Override
    public void onBindContent(CollectionViewHolder holder, int position) {
        holder.bind(collections.get(position));
    }

    @Override
    public CollectionViewHolder createContentHolder(ViewGroup parent, int viewType) {
        return new CollectionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_collection, parent, false));
    }

    /**
     * Resets the base adapter's loading mode to 0 before clearing, then redraws everything.
     */
    public void clear() {
        setLoadingMode(0);
        collections.clear();
        notifyDataSetChanged();
    }

    public void setListener(CollectionItemListener listener) {
        this.listener = listener;
    }

    /**
     * Notified without a payload, so the whole card is rebound from the new collection.
     */
    public void replaceCollection(Collection newCollection, int adapterPosition) {
        collections.set(adapterPosition, newCollection);
        notifyItemChanged(adapterPosition);
    }

    public class CollectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Collection collection;
        private TextView nameView;
        private TextView descriptionView;
        private RecyclerView innerRecyclerView;
        private LinearLayoutManager layoutManager;
        private Button moreButton;
        private Button bookmarksButton;
        private View disableLayerView;
        private Button unlockButton;
        private TextView lockedTextView;
        private TextView emptyListTextView;
        private Button emptyListButton;
        /**
         * Captured when the holder is created and compared with version in bind.
         */
        private int boundVersion = version;
        /**
         * Read once at creation, so a change in login state only affects holders created
         * afterwards.
         */
        private boolean bookmarksEnabled;

        private CardView cardView;

        private CollectionItemAdapter itemAdapter;

        public CollectionViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card);
            nameView = itemView.findViewById(R.id.collection_name);
            descriptionView = itemView.findViewById(R.id.collection_description);
            innerRecyclerView = itemView.findViewById(R.id.inner_recycler_view);
            // Set before the adapter is attached so all inner lists draw from the shared pool.
            innerRecyclerView.setRecycledViewPool(viewPool);

            layoutManager = new LinearLayoutManager(innerRecyclerView.getContext(), RecyclerView.HORIZONTAL, false);
            // Prefetches four inner items when the card scrolls into view, so the row is partly
            // laid out before it appears.
            layoutManager.setInitialPrefetchItemCount(4);
            innerRecyclerView.setLayoutManager(layoutManager);

            innerRecyclerView.setHasFixedSize(true);
            // Vertical scrolling stays with the outer list while the inner list only scrolls
            // sideways.
            innerRecyclerView.setNestedScrollingEnabled(false);
            innerRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

            moreButton = itemView.findViewById(R.id.more_button);
            moreButton.setOnClickListener(this);

            bookmarksButton = itemView.findViewById(R.id.bookmarks_button);
            disableLayerView = itemView.findViewById(R.id.disable_layer_view);
            unlockButton = itemView.findViewById(R.id.tap_to_unlock_button);

            lockedTextView = itemView.findViewById(R.id.locked_text_view);
            unlockButton.setOnClickListener(this);
            bookmarksButton.setOnClickListener(this);

            emptyListTextView = itemView.findViewById(R.id.empty_list_text);
            emptyListButton = itemView.findViewById(R.id.empty_list_button);
            emptyListButton.setOnClickListener(this);

            // Setting this listener makes the card clickable, but bind turns clickability off
            // again except for empty course lists.
            cardView.setOnClickListener(this);

            itemAdapter = new CollectionItemAdapter();
            // Copies the outer listener at this moment, so setListener must run before holders are
            // created; later calls do not reach existing inner adapters.
            itemAdapter.setListener(listener);
            innerRecyclerView.setAdapter(itemAdapter);
            bookmarksEnabled = App.getInstance().isUserLoggedIn();
        }

        private void saveScrollState() {
            // Keyed by the current adapter position, which bind later uses to look the state up.
            savedLayoutStates.put(getAdapterPosition(), layoutManager.onSaveInstanceState());
        }

        public void bind(Collection collection) {
            this.collection = collection;
            nameView.setText(collection.getName());

            descriptionView.setText(collection.getDescription());
            // A blank description is hidden rather than shown as an empty line.
            descriptionView.setVisibility(StringUtils.isBlank(collection.getDescription()) ? View.GONE : View.VISIBLE);

            if(boundVersion != version) {
                itemAdapter.resetItems();
                boundVersion = version;
            }

            // Null items empty the inner list so a recycled card does not keep the previous
            // collection's items.
            if(collection.getItems() != null) {
                itemAdapter.replaceItems(collection.getItems());
            } else {
                itemAdapter.resetItems();
            }

            if(collection.getBackgroundColor() != null) {
                // The background color string is parsed on every bind; collections without one use
                // the card_background color.
                cardView.setCardBackgroundColor(Color.parseColor(collection.getBackgroundColor()));
            } else {
                cardView.setCardBackgroundColor(ContextCompat.getColor(cardView.getContext(), R.color.card_background));
            }

            int position = getAdapterPosition();
            Parcelable existingState = savedLayoutStates.get(position);

            // Restored only once, then dropped, so a later bind of the same position starts from
            // the layout's current state.
            if(existingState != null) {
                savedLayoutStates.remove(position);
                layoutManager.onRestoreInstanceState(existingState);
            }

            // Every bind first resets the empty, more and bookmark views to defaults, because the
            // holder may have shown another collection before.
            emptyListTextView.setVisibility(View.GONE);
            emptyListButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setText(moreButton.getContext().getString(R.string.collection_view_more));
            cardView.setClickable(false);

            bookmarksButton.setVisibility(View.GONE);
            if(collection.isCourseList()) {
                // An empty course list replaces the more button with the empty-list text and
                // button and makes the whole card clickable.
                if(collection.getItems() == null || collection.getItems().size() == 0) {
                    emptyListTextView.setVisibility(View.VISIBLE);
                    emptyListButton.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.GONE);
                    cardView.setClickable(true);
                } else {
                    moreButton.setText(moreButton.getContext().getString(R.string.action_manage));
                }
                if(bookmarksEnabled) {
                    bookmarksButton.setVisibility(View.VISIBLE);
                }
            }

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)cardView.getLayoutParams();
            // Course lists get a top margin equal to their bottom margin; all other cards get
            // none.
            layoutParams.topMargin = collection.isCourseList() ? layoutParams.bottomMargin : 0;

            // The disabling overlay covers the card for any unlock state except null and
            // ALREADY_UNLOCKED.
            disableLayerView.setVisibility(collection.getUnlockLevelState() == null ||
                    collection.getUnlockLevelState() == AppUnlockLevelState.ALREADY_UNLOCKED ? View.GONE : View.VISIBLE);

            // Only LOCKED and TO_UNLOCK show one of these two views. For null or any other state
            // both are hidden.
            lockedTextView.setVisibility(View.GONE);
            unlockButton.setVisibility(View.GONE);
            if(collection.getUnlockLevelState() != null) {
                if (collection.getUnlockLevelState() == AppUnlockLevelState.LOCKED) {
                    lockedTextView.setVisibility(View.VISIBLE);
                    unlockButton.setVisibility(View.GONE);
                } else if (collection.getUnlockLevelState() == AppUnlockLevelState.TO_UNLOCK) {
                    unlockButton.setVisibility(View.VISIBLE);
                    lockedTextView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Nothing happens unless the listener implements CollectionActionListener; plain
            // CollectionItemListener clients get no collection-level clicks.
            if(listener instanceof CollectionActionListener) {
                switch (v.getId()) {
                    // Card, more button and empty-list button all open the collection.
                    case R.id.card:
                    case R.id.more_button:
                    case R.id.empty_list_button:
                        ((CollectionActionListener) listener).onCollectionClicked(collection);
                        break;

                    case R.id.bookmarks_button:
                        ((CollectionActionListener) listener).onBookmarksClicked();
                        break;

                    case R.id.tap_to_unlock_button:
                        // The state is changed and the card rebound before the listener is told,
                        // so the lock overlay and unlock button disappear at once.
                        collection.setUnlockLevelState(AppUnlockLevelState.ALREADY_UNLOCKED);
                        replaceCollection(collection, getAdapterPosition());
                        ((CollectionActionListener) listener).onUnlockRequested(collection.getId());
                        break;
                }
            }
        }
    }

    /**
     * Adapter for the horizontal item list inside a card. The view type comes from the item type,
     * or -1 for a list holding exactly one item of type 1, and picks the layout in
     * createContentHolder. Course and item layouts can be replaced through the setters before
     * holders are created.
     */
    public static class CollectionItemAdapter extends LoadMoreAdapter<CollectionItemAdapter.CollectionItemViewHolder> {

        protected ArrayList<Collection.Item> items = new ArrayList<>();
        private CollectionItemListener listener;
        /**
         * Colors keyed by lower-case language name; used for the icon background when an item has
         * no color of its own.
         */
        private HashMap<String, Integer> languageColors;
        private int itemLayoutRes = R.layout.view_collection_item;
        private int courseLayoutRes = R.layout.view_collection_item_course;

        public CollectionItemAdapter() {
            setHasStableIds(true);
        }

        @Override
        public int getContentCount() {
            return items.size();
        }

        @Override
        protected void onLoadMore() {
            listener.onLoadMore();
        }

        public void addItems(List<Collection.Item> items) {
            int originalCount = this.items.size();
            this.items.addAll(items);
            notifyItemRangeInserted(originalCount, items.size());
        }

        /**
         * Assigns a new list rather than clearing, so a list returned earlier by getItems is left
         * as it was.
         */
        public void resetItems() {
            setLoadingMode(0);
            this.items = new ArrayList<>();
            notifyDataSetChanged();
        }

        public ArrayList<Collection.Item> getItems() {
            return items;
        }

        public Integer getLastItemId() {
            Integer id = null;
            if(items.size() > 0) {
                id = items.get(items.size() - 1).getId();
            }
            return id;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        /**
         * Uses indexOf, so matching follows Collection.Item's equals; an item not in the list is
         * ignored.
         */
        public void updateItem(Collection.Item item) {
            int itemIndex = items.indexOf(item);
            if(itemIndex != -1) {
                notifyItemChanged(itemIndex);
            }
        }

        @Override
        public void onBindContent(CollectionItemAdapter.CollectionItemViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public CollectionItemAdapter.CollectionItemViewHolder createContentHolder(ViewGroup parent, int viewType) {
            // Example: a list holding only one item of type 1 gets view type -1 from
            // getItemViewType and this single-course layout.
            if(viewType == -1)//single item
            {
                return new CollectionItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_collection_item_single_course, parent, false));
            } else if(viewType == 1 || viewType == 5)
            {
                return new CollectionItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(courseLayoutRes, parent, false));
            } else if(viewType == 4)
            {
                return new CollectionItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_collection_item_factory, parent, false));
            }
            return new CollectionItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutRes, parent, false));
        }

        /**
         * Clears the current list in place, unlike resetItems and replaceItems, which assign a new
         * one.
         */
        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        public void setLanguageColors(HashMap<String, Integer> languageColors) {
            this.languageColors = languageColors;
        }

        public void setCourseLayoutRes(int courseLayoutRes) {
            this.courseLayoutRes = courseLayoutRes;
        }

        public void setItemLayoutRes(int itemLayoutRes) {
            this.itemLayoutRes = itemLayoutRes;
        }

        public void replaceItems(List<Collection.Item> items) {
            // Copies the given items into a new list, so later changes to the caller's list do not
            // reach the adapter.
            this.items = new ArrayList<>();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public void setListener(CollectionItemListener listener) {
            this.listener = listener;
        }

        public class CollectionItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private Collection.Item item;
            private SimpleDraweeView icon;
            private TextView nameView;
            protected TextView commentsView;
            private TextView viewsView;
            private TextView languageView;
            private TextView assignmentView;
            private TextView userView;
            private ProgressBar progressBar;
            private Button continueButton;
            private ImageButton menuButton;

            public CollectionItemViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.item_icon);
                nameView = itemView.findViewById(R.id.item_name);
                progressBar = itemView.findViewById(R.id.progress);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                commentsView = itemView.findViewById(R.id.item_comments);
                viewsView = itemView.findViewById(R.id.item_views);
                languageView = itemView.findViewById(R.id.item_language);
                assignmentView = itemView.findViewById(R.id.item_assignment);
                userView = itemView.findViewById(R.id.item_user);
                continueButton = itemView.findViewById(R.id.continue_button);
                menuButton = itemView.findViewById(R.id.menu_button);
                // Views such as the menu button exist only in some layouts, hence the null checks
                // here and in bind. The menu's visibility depends on the listener set on the
                // adapter when this holder is created.
                if(menuButton != null) {
                    menuButton.setVisibility(listener instanceof ItemMenuListener
                            ? View.VISIBLE : View.GONE);
                    menuButton.setOnClickListener(this);
                }
            }

            public void bind(Collection.Item item) {
                this.item = item;

                // Type 4 uses the factory layout; the item is stored for clicks, but nothing else
                // is bound.
                if(item.getItemType() == 4) {
                    return;
                }

                nameView.setText(item.getName());

                if(icon != null) {
                    if(item.getIconUrl() != null) {
                        icon.setImageURI(item.getIconUrl());
                    } else {
                        icon.setImageResource(R.drawable.ic_user_lesson_default);
                    }

                    // An item color comes first, drawn as a circle when the drawee rounds as a
                    // circle. Next comes the language color, falling back to
                    // code_extension_background; with no language map the background is 0, which
                    // is transparent.
                    if(item.getColor() != null) {
                        RoundingParams params = icon.getHierarchy().getRoundingParams();
                        if(params != null && params.getRoundAsCircle()) {
                            RoundedColorDrawable drawable = new RoundedColorDrawable(Color.parseColor(item.getColor()));
                            drawable.setCircle(true);
                            icon.setBackgroundDrawable(drawable);
                        } else {
                            icon.setBackgroundColor(Color.parseColor(item.getColor()));
                        }
                    } else if(languageColors != null) {
                        Integer color = null;
                        if(item.getLanguage() != null) {
                            color = languageColors.get(item.getLanguage().toLowerCase());
                        }
                        if(color == null) {
                            color = ContextCompat.getColor(icon.getContext(), R.color.code_extension_background);
                        }
                        icon.setBackgroundColor(color);
                    } else {
                        icon.setBackgroundColor(0);
                    }
                }

                if(progressBar != null) {
                    // Progress is a fraction for courses: 0.35 becomes 35 on the bar. Other item
                    // types hide the bar.
                    if(item.getItemType() == 1 || item.getItemType() == 5) {
                        progressBar.setProgress((int) (item.getProgress() * 100));
                        ThemeUtils.tintProgressBar(progressBar);
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                if(commentsView != null) {
                    commentsView.setText(StringUtils.formatCompact(item.getComments(), false));
                    ColorUtils.tintDrawablesLegacy(commentsView.getContext(), R.attr.iconColor, commentsView.getCompoundDrawables()[0]);
                }
                if(viewsView != null) {
                    if(item.getItemType() == 2) {
                        viewsView.setText(StringUtils.formatCompact(item.getViewCount(), false));
                        ColorUtils.tintDrawablesLegacy(viewsView.getContext(), R.attr.iconColor, viewsView.getCompoundDrawables()[0]);
                        viewsView.setVisibility(View.VISIBLE);
                    } else {
                        viewsView.setVisibility(View.GONE);
                    }
                }
                if (userView != null) {
                    // For course types the view count is shown as a learner count; other types
                    // show the author's badged name.
                    if(item.getItemType() == 1 || item.getItemType() == 5) {
                        userView.setText(itemView.getContext().getString(R.string.course_learners_format, StringUtils.formatCompact(item.getViewCount(), false)));
                    } else {
                        userView.setText(BadgeUtils.getBadgedName(userView.getContext(), item.getUserName(), item.getBadge()));
                    }
                }
                if(languageView != null) {
                    if(item.getLanguage() != null) {
                        languageView.setText(item.getLanguage());
                        languageView.setVisibility(View.VISIBLE);
                        // When the language line is shown, the name is limited to two lines
                        // instead of three.
                        nameView.setMaxLines(2);
                    } else {
                        languageView.setVisibility(View.GONE);
                        nameView.setMaxLines(3);
                    }
                }
                if(assignmentView != null) {
                    assignmentView.setVisibility(item.getType() == 1 ? View.VISIBLE : View.GONE);
                }
                if(continueButton != null) {
                    // A progress of exactly 1 relabels the button to open.
                    if(item.getProgress() == 1) {
                        continueButton.setText(R.string.action_open);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // The menu button goes to onItemMenuClicked only for an ItemMenuListener; every
                // other click on the holder opens the item when a listener is set.
                if(v.getId() == R.id.menu_button) {
                    if(listener instanceof ItemMenuListener) {
                        ((ItemMenuListener)listener).onItemMenuClicked(menuButton, item);
                    }
                } else {
                    if (listener != null) {
                        listener.onItemClicked(item);
                    }
                }
            }

            @Override
            public boolean onLongClick(View v) {
                // Only type 1 items consume a long click, recording an open-course action for the
                // item's id; other types return false and leave the event unhandled.
                if(item.getItemType() == 1) {
                    App.getInstance().getContentCache().recordCountedAction("open-course", item.getId());
                    return true;
                }
                return false;
            }
        }

        @Override
        public long getItemId(int position) {
            // The slot just past the content gets a fixed sentinel id; every other position uses
            // the item's id, so ids must be unique within one inner list.
            if (position == items.size()) {
                return -2147483606L;
            }
            return items.get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == items.size()) {
                return -2147483606;
            }
            // A list of exactly one type 1 item gets -1 so it can use the single-course layout.
            if(items.size() == 1 && items.get(position).getItemType() == 1) {
                return -1; //Single course
            }
            return items.get(position).getItemType();
        }
    }

    @Override
    public long getItemId(int position) {
        // As in the inner adapter, the slot past the last collection gets the sentinel id, and
        // each other position uses its collection's id.
        if (position == collections.size()) {
            return -2147483606L;
        }
        return collections.get(position).getId();
    }

    /**
     * Base listener for both levels: onLoadMore is called from each adapter's onLoadMore, and
     * onItemClicked from item clicks.
     */
    public interface CollectionItemListener {
        void onItemClicked(Collection.Item item);
        void onLoadMore();
    }

    /**
     * Implementing this shows the menu button on item holders created afterwards and routes its
     * clicks here.
     */
    public interface ItemMenuListener extends CollectionItemListener {
        void onItemMenuClicked(View anchor, Collection.Item item);
    }

    /**
     * Implementing this enables card, more, empty-list, bookmarks and unlock clicks in
     * CollectionViewHolder.
     */
    public interface CollectionActionListener extends CollectionItemListener {
        void onBookmarksClicked();
        void onCollectionClicked(Collection collection);
        void onUnlockRequested(int collectionId);
    }
}
