/*
 * Drives the feed's header card: the name of the profile carried by the item, a discover-peers
 * button, a rotating create-post prompt and a spinner for the feed filter. bind selects the
 * spinner entry matching the adapter's getTotalCount. Picking another entry writes that index back
 * through setTotalCount and toggles the host's filter flag. Clicks on the profile card, the
 * discover button and the prompt are logged, then forwarded to FeedActions or open a screen
 * directly.
 */
package com.ralritec.app.ui.feed.cards;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.feed.FeedAdapter;
import com.ralritec.app.ui.follow.SearchFollowFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.Profile;

import java.util.Random;

public class FeedHeaderViewHolder extends FeedItemViewHolder implements AdapterView.OnItemSelectedListener {
    private TextView nameView;
    private Button openProfileButton;
    private Button leaderboardButton;
    private Spinner sortSpinner;
    private FeedItem currentItem;
    private Profile currentProfile;
    private FeedAdapter feedAdapter;
    /**
     * These static fields make every header instance show the same prompt, and the choice changes
     * at most once a minute across all of them. lastHintChange starts at 0, so the first bind
     * always picks a prompt.
     */
    private static Random random = new Random();
    private static int hintVariant;
    private static long lastHintChange;
    private FeedActions actions;

    /**
     * Returns false to the base class's hook; this holder routes its clicks in its own onClick.
     */
    @Override
    protected boolean handleGenericClicks() { return false; }

    public FeedHeaderViewHolder(View itemView, LoadingView loadingView, FeedActions actions, FeedAdapter feedAdapter) {
        super(itemView, actions);
        this.actions = actions;
        this.feedAdapter = feedAdapter;

        // Measures the header unconstrained so the loading view can be offset by the header's
        // natural height.
        itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        loadingView.setMargin(itemView.getMeasuredHeight());

        nameView = (TextView) itemView.findViewById(R.id.profile_name);
        leaderboardButton = (Button) itemView.findViewById(R.id.leaderboard_button);

        itemView.findViewById(R.id.profile_card).setOnClickListener(this);
        openProfileButton = (Button) itemView.findViewById(R.id.open_profile_button);
        openProfileButton.setOnClickListener(this);
        leaderboardButton.setOnClickListener(this);

        avatarView.setUseBorderlessBadge(true);

        sortSpinner = (Spinner) itemView.findViewById(R.id.sort_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(sortSpinner.getContext(),
                R.array.feed_filter_names, R.layout.view_spinner_item_caps);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sortSpinner.setAdapter(adapter);
        sortSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void bind(FeedItem item) {
        super.bind(item);

        currentItem = item;
        // The item's user must be a Profile, or this cast throws ClassCastException.
        currentProfile = (Profile) item.getUser();

        openProfileButton.setText(R.string.feed_profile_discover_peers_button);

        nameView.setText(BadgeUtils.getBadgedName(nameView.getContext(), currentProfile));
        // getTotalCount is used as the spinner index; re-selecting the current index is ignored by
        // onItemSelected.
        sortSpinner.setSelection(this.feedAdapter.getTotalCount());

        // Pick a new create-post hint at most once a minute
        if (lastHintChange + 60000 < System.currentTimeMillis()) {
            // nextInt(3) yields 0 to 2, so hintVariant is 1, 2 or 3, matching the three cases
            // below.
            hintVariant = 1 + random.nextInt(3);
            lastHintChange = System.currentTimeMillis();
        }

        switch (hintVariant) {
            case 1:
                leaderboardButton.setText(R.string.post_form_hint_1);
                break;
            case 2:
                leaderboardButton.setText(R.string.post_form_hint_2);
                break;
            case 3:
                leaderboardButton.setText(R.string.post_form_hint_3);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_profile_button:
                // Stores a flag that the discover button was used before the peer search screen
                // opens.
                App.getInstance().getSettings().putBoolean("is_feed_find_friends_clicked", true);

                App.getInstance().getEventsLogger().logEvent("feed_discover_peers");
                App.getInstance().getCurrentActivity().openActivity(SearchFollowFragment.class);
                break;
            case R.id.profile_card:
            case R.id.feed_avatar:
                App.getInstance().getEventsLogger().logEvent("feed_open_profile");
                actions.openProfile(currentItem, currentProfile);
                break;
            case R.id.leaderboard_button:
                // The event name carries the prompt variant, for example "open_create_post_2" for
                // the second hint.
                App.getInstance().getEventsLogger().logEvent("open_create_post_" + hintVariant);
                actions.openCreatePost();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a change of index has any effect. Position 0 turns the filter off and any higher
        // position turns it on; for example, picking 2 sets the filter active and the total count
        // to 2.
        if (feedAdapter.getTotalCount() != position) {
            actions.setFilterActive(position > 0);
            feedAdapter.setTotalCount(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
