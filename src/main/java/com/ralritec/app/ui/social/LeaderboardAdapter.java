/*
 * Shows leaderboard rows in a RecyclerView built from sections, with an optional loading footer
 * after the last section row. setItems splits a ranked list into a filterable top section and,
 * when the numbering jumps, a second range section. addItems appends to that top section. Item
 * holders highlight the row of the current user and restore the normal text colors when a holder
 * is reused for another user. The filter header holder reports spinner and country-button actions
 * to the LeaderboardListener and writes the chosen filter back into the adapter's filter field,
 * which the item holders read when they format XP.
 */
package com.ralritec.app.ui.social;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.app.ui.base.SectionedAdapter;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.LeaderboardItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The type, social, filter and countryCode setters do not notify the view, so their values only
 * take effect on the next setItems or bind.
 */
public class LeaderboardAdapter extends SectionedAdapter<RecyclerView.ViewHolder> {

    /**
     * Called without a null check by item clicks, filter changes and country clicks, so it must be
     * set before rows are shown.
     */
    private LeaderboardListener listener;
    /**
     * First section built by setItems; addItems writes into it, so setItems must have run before
     * addItems.
     */
    private LeaderboardSection header;
    private int type;
    private boolean social;
    private boolean footerVisible;
    private int currentUserId;

    private Context context;

    /**
     * 0 means overall, which shows total XP and disables the range split; any other value shows
     * range XP.
     */
    private int filter = 1;
    /**
     * Text colors are saved once per adapter, from the first holder that gets highlighted, and are
     * shared by all item holders when they drop the highlight.
     */
    private boolean colorsSaved = false;
    private int savedNameColor;
    private int savedRankColor;
    private int savedXpColor;
    private String countryCode;

    public LeaderboardAdapter(Context context, int currentUserId) {
        this.context       = context;
        this.currentUserId = currentUserId;
        // Ids come from getItemId: user ids for rows, the section type for headers, 0 for the
        // footer.
        this.setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The footer sits one past the base adapter's count and has no data to bind.
        if (position == super.getItemCount()) return; // Footer
        if (viewHolder instanceof ItemViewHolder) {
            ((ItemViewHolder) viewHolder).bind(((LeaderboardItem)getItemAt(position)));
        } else if (viewHolder instanceof FilterHeaderViewHolder) {
            ((FilterHeaderViewHolder)viewHolder).bind(((LeaderboardSection) getItemAt(position)));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // -1: footer, 0: filterable header, 1: plain header, anything else: item
        if (viewType == -1) {
            return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_list_footer, parent, false));
        } else if (viewType == 0 || viewType == 1) {
            final LayoutInflater li = LayoutInflater.from(context);
            final View view = li.inflate(viewType == 0 ? R.layout.view_leaderboard_filter_header : R.layout.view_leaderboard_header, parent, false);
            return new FilterHeaderViewHolder(view);
        }

        final View itemView = LayoutInflater.from(context).inflate(R.layout.view_leaderboard_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // Adds the footer row on top of the section rows that the base adapter counts.
        return super.getItemCount() + (footerVisible ? 1 : 0);
    }

    public void addItems(List<LeaderboardItem> currentItems) {
        header.getItems().addAll(currentItems);
        // The top section's list is changed in place, so positions must be recomputed before the
        // new rows can be looked up.
        recalculatePositions();
    }

    /**
     * Counts only data rows, leaving out section headers and the footer.
     */
    public int getDataCount() {
        int count = 0;
        for (Section section : getSections()) {
            count += section.getItems().size();
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        if (position == super.getItemCount()) return 0; // Footer
        final Object item = getItemAt(position);
        if (item instanceof LeaderboardItem) return ((LeaderboardItem) item).getUserId();
        // Headers use their section type (-1 top, -2 range) as id, and neither can clash with the
        // footer's 0 unless a user id is 0 or negative.
        if (item instanceof LeaderboardSection) return ((LeaderboardSection)item).getType();
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == super.getItemCount()) return -1; // Footer
        Object item = getItemAt(position);
        if (item instanceof LeaderboardSection) {
            final LeaderboardSection section = (LeaderboardSection) item;
            return section.isFilterable() ? 0 : 1;
        }
        return 2;
    }

    public void showFooter() {
        // The guard keeps a repeated call from sending a second insert for a row that is already
        // there.
        if (footerVisible) return;
        footerVisible = true;
        // The footer's position equals the section-row count, which is where it is inserted or
        // removed.
        notifyItemInserted(super.getItemCount());
    }

    public void hideFooter() {
        if (!footerVisible) return;
        footerVisible = false;
        notifyItemRemoved(super.getItemCount());
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Rebuilds every section from a list ordered by getNumber, with notifications held back until
     * the end so the view sees one update.
     */
    public void setItems(List<LeaderboardItem> items) {
        deferNotifications();
        clearSections();
        LeaderboardSection lastSection;
        LeaderboardSection section;
        lastSection = section = new LeaderboardSection();
        section.setTitle(context.getString(R.string.leaderboard_header_top));
        header = section;
        if (type == 1) {
            // Type 1 replaces the default top title with a social title; the country title for
            // type 2 is set later by the header holder.
            section.setTitle(context.getString(social ? R.string.leaderboard_header_social : R.string.leaderboard_header_social_their));
        }
        section.setType(-1);
        section.setFilter(filter);
        section.setFilterable(true);
        final boolean isOverall = filter == 0;
        List<LeaderboardItem> currentItems = section.getItems();
        // Starting as true when filter is 0 stops any split, so an overall list stays in one
        // section.
        boolean myRangeCreated =isOverall;
        int previousNumber = 0;
        for (LeaderboardItem li : items) {
            // a gap in the numbering starts the user's own range section
            if (previousNumber != li.getNumber() - 1 && !myRangeCreated) {
                myRangeCreated = true;
                // The top section is added as soon as the split happens, so it comes before the
                // range section.
                addSection(lastSection);
                section = new LeaderboardSection();
                section.setType(-2);
                section.setTitle(context.getString(social ? R.string.leaderboard_header_your_range : R.string.leaderboard_header_their_range));
                currentItems = section.getItems();
            }
            currentItems.add(li);
            previousNumber = li.getNumber();

        }
        // The top section is always added, even with no items, so its filter header still shows; a
        // range section is only added when it holds items.
        if (currentItems.size() > 0 || section == header) {
            addSection(section);
        }
        resumeNotifications();
    }

    public interface LeaderboardListener {
        void onFilterChanged(int filter);
        void onItemClicked(View sender, LeaderboardItem item);
        void onCountryChangeClicked();
    }

    public void setListener(LeaderboardListener listener) {
        this.listener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSocial(boolean social) {
        this.social = social;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
        // Rebinding all rows moves the highlight to the new user.
        notifyDataSetChanged();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView xpView;
        private TextView rankView;
        private AvatarDraweeView avatar;
        private LeaderboardItem item;
        private ViewGroup container;
        /**
         * Whether this holder is currently styled as the current user's row; restyling only
         * happens when this changes, since a reused holder keeps its old styling.
         */
        private boolean selected = false;

        public ItemViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.leaderboard_item);

            avatar = itemView.findViewById(R.id.user_avatar);

            nameView = itemView.findViewById(R.id.leaderboard_item_name);

            xpView = itemView.findViewById(R.id.leaderboard_item_points);

            rankView = itemView.findViewById(R.id.leaderboard_item_rank);

            container.setOnClickListener(view -> {
                // Passes the item from the last bind, so a click reports whichever user the holder
                // shows now.
                listener.onItemClicked(itemView, item);
            });

        }

        public void bind(LeaderboardItem item) {
            this.item = item;
            nameView.setText(BadgeUtils.getBadgedName(nameView.getContext(), item));
            rankView.setText(String.valueOf(item.getRank()));
            avatar.setUser(item);
            avatar.setImageURI(item.getAvatarUrl());
            if (filter == 0) {
                xpView.setText(context.getString(R.string.leaderboard_xp, item.getXp()));
            } else {
                // With a range filter, a gain of 0 or more uses the gained-XP string and a loss
                // uses the plain XP string.
                xpView.setText(context.getString(item.getRangeXp() >= 0 ? R.string.leaderboard_gained_xp : R.string.leaderboard_xp, item.getRangeXp()));
            }
            final boolean currentUserSelected = this.item.getUserId() == currentUserId;
            if (currentUserSelected != selected) {
                if (currentUserSelected) {
                    if (!colorsSaved) {
                        // Colors are read before the text is turned white, so what is saved is the
                        // layout's normal styling.
                        savedNameColor = nameView.getCurrentTextColor();
                        savedRankColor = rankView.getCurrentTextColor();
                        savedXpColor = xpView.getCurrentTextColor();
                        colorsSaved = true;
                    }
                    container.setBackgroundResource(R.drawable.list_selected_item_background);
                    nameView.setTextColor(Color.WHITE);
                    xpView.setTextColor(Color.WHITE);
                    rankView.setTextColor(Color.WHITE);
                } else {
                    // Reached only after this holder was highlighted, so colorsSaved is already
                    // true and the saved colors are set.
                    container.setBackgroundResource(R.drawable.list_item_background);
                    nameView.setTextColor(savedNameColor);
                    xpView.setTextColor(savedXpColor);
                    rankView.setTextColor(savedRankColor);
                }
            }
            selected = currentUserSelected;
        }
    }

    /**
     * Binds both header layouts; the plain layout may lack the spinner, country button and flag,
     * so the constructor checks them for null and bind only touches them for filterable sections.
     */
    public class FilterHeaderViewHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener, View.OnClickListener {

        private TextView headerText;
        private Spinner filterSpinner;
        /**
         * Read lazily from a resource array whose order matches the spinner titles, so spinner
         * position i maps to filterValues[i].
         */
        private int[] filterValues;
        private Button countryButton;
        private ImageView countryFlag;

        private LeaderboardSection selectedSection;

        public FilterHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.leaderboard_header_text);
            filterSpinner = itemView.findViewById(R.id.filter_spinner);
            countryButton = itemView.findViewById(R.id.country_change_button);
            countryFlag = itemView.findViewById(R.id.country_flag);

            if (filterSpinner != null) {
                filterSpinner.setOnItemSelectedListener(this);
            }
            if (countryButton != null) {
                countryButton.setOnClickListener(this);
            }
        }

        public void bind(LeaderboardSection currentSection) {
            this.selectedSection = currentSection;

            headerText.setText(currentSection.getTitle());
            if (currentSection.isFilterable()) {
                final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.leaderboard_filter_titles, R.layout.view_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
                filterSpinner.setAdapter(adapter);
                // Only type 2 shows the country flag, and the button is shown there only when
                // social is set.
                countryButton.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
                countryFlag.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
                if (type == 2) {
                    countryFlag.setImageDrawable(CountryFlags.loadFlag(context, countryCode));
                    // For a country board the header shows the upper-cased country name in place
                    // of the section title.
                    headerText.setText(CountryFlags.getCountryName(context, countryCode).toUpperCase(Locale.ROOT));
                    countryButton.setVisibility(social ? View.VISIBLE : View.GONE);
                }
                if (filterValues == null) {
                    filterValues = context.getResources().getIntArray(R.array.leaderboard_filters);
                }
                // The spinner is set to the section's stored filter; indexOfValue gives -1 when
                // that value is not in the resource array.
                filterSpinner.setSelection(indexOfValue(filterValues, currentSection.getFilter()));
            }
        }

        private int indexOfValue(int[] values, int searchValue) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == searchValue) return i;
            }
            return -1;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final int newValue = filterValues[position];
            // A selection equal to the section's current filter, such as the one bind sets, is
            // ignored, so only a real change reaches the listener.
            if (newValue != selectedSection.getFilter()) {
                // Changes the adapter-wide filter, so rows bound after this format XP for the new
                // filter even before the list is reloaded.
                filter = newValue;
                selectedSection.setFilter(filter);
                listener.onFilterChanged(filter);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        @Override
        public void onClick(View view) {
            listener.onCountryChangeClicked();
        }
    }

    /**
     * Holds one section's rows and header data; type is -1 for the top section and -2 for the
     * range section as set by setItems.
     */
    public static class LeaderboardSection extends Section<LeaderboardItem> {
        private List<LeaderboardItem> items = new ArrayList<>();
        private String title;
        private int type;
        private int filter;
        private boolean filterable;

        @Override
        public List<LeaderboardItem> getItems() {
            return items;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public int getFilter() {
            return filter;
        }

        public boolean isFilterable() {
            return filterable;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setFilterable(boolean filterable) {
            this.filterable = filterable;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setFilter(int filter) {
            this.filter = filter;
        }
    }
}
