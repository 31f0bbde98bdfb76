/*
 * Drives a RecyclerView feed from one mutable list of Item rows, picking a card holder for each
 * row by view type and sending a change notification after each list edit. Leading rows sit at the
 * front, pinned rows follow them, then ordinary feed rows, and a footer position past the list
 * exists whenever the loading mode is non-zero. Callers fill the list through setLeadingItems,
 * setPinnedItems and addItemRange. After each addItemRange, a pending dashboard row is placed once
 * the list has enough rows. Inner holders bind the card kinds; the pinned card creates nested
 * holders by reflection for its quiz, courses, lessons, users, codes, posts and user posts.
 */
package com.ralritec.app.ui.feed;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ads.AdItem;
import com.ralritec.app.ads.NativeAdItem;
import com.ralritec.app.chips.AspectRatioImageListener;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.ads.AdViewHolder;
import com.ralritec.app.ui.ads.NativeAdViewHolder;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.app.ui.feed.cards.AchievementViewHolder;
import com.ralritec.app.ui.feed.cards.CodeViewHolder;
import com.ralritec.app.ui.feed.cards.FeedActions;
import com.ralritec.app.ui.feed.cards.FeedHeaderViewHolder;
import com.ralritec.app.ui.feed.cards.FeedItemViewHolder;
import com.ralritec.app.ui.feed.cards.FeedListener;
import com.ralritec.app.ui.feed.cards.PlaceholderViewHolder;
import com.ralritec.app.ui.feed.cards.SuggestionsViewHolder;
import com.ralritec.app.ui.feed.cards.CompletenessViewHolder;
import com.ralritec.app.ui.feed.cards.UserPostViewHolder;
import com.ralritec.app.ui.feed.cards.UserViewHolder;
import com.ralritec.app.ui.feed.dashboard.DashboardViewHolder;
import com.ralritec.app.ui.feed.dashboard.GoalChartViewHolder;
import com.ralritec.app.ui.feed.dashboard.StreakViewHolder;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.app.views.quizzes.QuizSelector;
import com.ralritec.app.views.quizzes.QuizInputs;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.Course;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.Item;
import com.ralritec.core.models.PinnedFeedItem;
import com.ralritec.core.models.Post;
import com.ralritec.core.models.User;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.models.UserPost;
import com.ralritec.core.models.challenge.Contest;

import app.bundle.StringUtils;
import app.courses.ImageUrlProvider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stable ids are on, so each row's Item.getId must tell rows apart. Every edit to items is paired
 * with the notify call that matches its exact range.
 */
public class FeedAdapter extends RecyclerView.Adapter<AbstractFeedHolder> {
    /**
     * Tri-state cache. Null means unknown, and insertPendingDashboard then rescans items. True or
     * false holds that answer until resetItems or removeFeedItems sets it back to null.
     */
    private Boolean dashboardInserted;
    /**
     * Backing list for every position below items.size(). The position equal to items.size() is
     * the footer row, which exists only while loadingMode is not 0.
     */
    private List<Item> items;
    /**
     * Rows kept at the front of items. resetItems adds them back after clearing, so they survive
     * reloads.
     */
    private List<Item> leadingItems = null;
    /**
     * Rows placed directly after leadingItems. resetItems drops them, and the reset branch of
     * addItemRange puts them back.
     */
    private List<PinnedFeedItem> pinnedItems = null;
    private LoadingView loadingView;
    /**
     * Held after insertion and never cleared here, so each reset followed by addItemRange can
     * place the same dashboard row again.
     */
    private DashboardViewHolder.DashboardData pendingDashboardData;
    private int pendingDashboardIndex;
    /**
     * 0 means no footer row. 1, 3 and 13 pick the progress, retry and load-more looks of
     * LoadingViewHolder. 16 and 17 turn the footer into a NoActivityViewHolder.
     */
    private int loadingMode = 0;
    /**
     * Only stored and returned here; nothing in this adapter reads it for layout.
     */
    private int totalCount;
    /**
     * One map instance handed to every UserPostViewHolder this adapter creates, so those holders
     * share it.
     */
    private Map<String, Object> extras = new HashMap<>();

    private ImageUrlProvider mediaUrls;
    private FeedActions listener;
    private FeedListener dashboardListener;

    /**
     * Inserts the pending dashboard row once per list state. It returns early when there is no
     * pending data, the row is already present, the list is empty, or the stored index is past the
     * end.
     */
    private void insertPendingDashboard() {
        if (pendingDashboardData == null) {
            return;
        } else {
            // Lazy rescan after a reset or removal: any row with id -7 counts as the dashboard
            // already being in the list.
            if (dashboardInserted == null) {
                dashboardInserted = false;
                for (Item item : items) {
                    if (item.getId() == -7) {
                        dashboardInserted = true;
                        break;
                    }
                }
            }
            if (dashboardInserted)
                return;
            // An empty list gets no dashboard. A reset that leaves items empty therefore waits for
            // a later addItemRange.
            if (items.isEmpty())
                return;
            // An index equal to size appends at the end. A larger one skips for now: index 5 with
            // 3 rows waits until a later addItemRange brings at least 5 rows.
            if (this.pendingDashboardIndex > items.size())
                return;
            items.add(this.pendingDashboardIndex, pendingDashboardData);
            notifyItemInserted(this.pendingDashboardIndex);
            dashboardInserted = true;
        }
    }

    /**
     * Removes the given rows as contiguous runs, one notifyItemRangeRemoved per run, recursing on
     * what is left. Trace: items [A,B,C,D], fs [B,C,X]. B is at 1 and is removed; C has moved to 1
     * and is removed; X is not found, so the run ends with count 2 and notify (1,2). The call then
     * recurses on [X], finds nothing, and recurses on [], which returns.
     */
    private void removeFeedItems(List<FeedItem> fs) {
        if (fs.size() == 0)
            return;
        // A first element missing from items is skipped by recursing on the rest of fs.
        int start = this.items.indexOf(fs.get(0));
        if (start == -1) {
            removeFeedItems(fs.subList(1, fs.size()));
            return;
        }
        int count = 0;
        int j = 0;
        while ((j < fs.size())) {
            // After each removal the next wanted row must have slid into the same index to stay in
            // this run; otherwise a new run starts in the recursive call.
            if (this.items.indexOf(fs.get(j)) == start) {
                j++;
                ++count;
                this.items.remove(start);
            } else {
                break;
            }
        }
        if (count > 0) {
            notifyItemRangeRemoved(start, count);
            // A removal may have taken out the dashboard row, so the cache is cleared to force a
            // rescan.
            dashboardInserted = null;
        }
        if (j < fs.size())
            removeFeedItems(fs.subList(j, fs.size()));
    }

    /**
     * Lookup uses equals on the stored rows, so this returns -1 for a row that is not in the list.
     */
    public int indexOfFeedItem(FeedItem item) {
        return this.items.indexOf(item);
    }

    /**
     * Out-of-range or empty-list inserts become an append with a full refresh. In-range inserts
     * use a single-item notification.
     */
    public void insertItemAt(Item item, int position) {
        if (this.items.size() == 0 || position >= this.items.size()) {
            this.items.add(item);
            notifyDataSetChanged();
        } else {
            Item oldItem = this.items.get(position);
            // Skips the insert when the row already at that position has the same id, which keeps
            // stable ids unique when the same row is offered twice.
            if (item.getId() == oldItem.getId())
                return;
            this.items.add(position, item);
            notifyItemInserted(position);
        }
    }

    /**
     * start 0 with end 0 is the reset signal: the list is rebuilt from leading rows, saved pinned
     * rows and all of the given items. Any other pair appends the half-open range [start, end) of
     * the given list, as long as that list is not empty.
     */
    public void addItemRange(List<Item> items, int start, int end) {
        if (start == 0 && end == 0) {
            List<PinnedFeedItem> feedItems = pinnedItems;
            // resetItems sets pinnedItems to null, so the list is saved first and its rows, whose
            // ids were already rewritten, are re-added directly after the leading items.
            resetItems();
            if (feedItems != null && feedItems.size() > 0) {
                this.items.addAll(feedItems);
                this.pinnedItems = feedItems;
            }
            this.items.addAll(items);
            // Covers the reset, the re-added pinned rows and the appended items.
            notifyDataSetChanged();
        } else if (items.size() != 0) {
            // The range indexes the passed list, not this adapter's list. For example, start 20
            // and end 40 append 20 rows after the current last row.
            List<Item> collected = items.subList(start, end);
            int ofset = this.items.size();
            this.items.addAll(collected);
            notifyItemRangeInserted(ofset, collected.size());
        }
        // Each page load is a chance to place a dashboard row whose index was too far ahead
        // before.
        insertPendingDashboard();
    }

    /**
     * Only stores the data. Nothing reaches the list until the next addItemRange calls
     * insertPendingDashboard.
     */
    public void setPendingDashboard(DashboardViewHolder.DashboardData data, int index) {
        pendingDashboardData = data;
        pendingDashboardIndex = index;
    }

    /**
     * The list starts empty and no footer shows, because loadingMode begins at 0.
     */
    public FeedAdapter(ImageUrlProvider mediaUrls) {
        this.mediaUrls = mediaUrls;
        this.items = new ArrayList<>();
        setHasStableIds(true);
    }

    public int getItemsSize(){
        return items.size();
    }

    public int getLoadingMode() {
        return loadingMode;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Counts the rows assumed to sit at the front of items, leading first and then pinned.
     * appendItemsAfterHeader inserts at this count.
     */
    public int getLeadingCount() {
        return (leadingItems != null ? leadingItems.size() : 0) + (pinnedItems != null ? pinnedItems.size() : 0);
    }

    /**
     * newItem becomes the bind payload. A dashboard row needs one of the
     * ProfileDashboardPayloadType strings, and a feed card rebinds only its votes on "vote".
     */
    public void updateItem(Object source, Object newItem) {
        int index = this.items.indexOf(source);
        if (index != -1) {
            notifyItemChanged(index, newItem);
        }
    }

    /**
     * Inserts the range [start, end) of the given list right after the leading and pinned rows,
     * ahead of older feed rows.
     */
    public void appendItemsAfterHeader(List<Item> items, int start, int end) {
        List<Item> collected = items.subList(start, end);
        this.items.addAll(getLeadingCount(), collected);
        notifyItemRangeInserted(getLeadingCount(), collected.size());
    }

    /**
     * Sends no notification. Callers must follow it with one, as reloadItems and the reset branch
     * of addItemRange do.
     */
    public void resetItems() {
        this.loadingMode = 0;
        this.items.clear();
        dashboardInserted = null;
        if (leadingItems != null) {
            this.items.addAll(leadingItems);
        }
        this.pinnedItems = null;
    }

    /**
     * Leaves only the leading rows and refreshes everything. The footer also goes away, because
     * loadingMode returns to 0.
     */
    public void reloadItems() {
        resetItems();
        notifyDataSetChanged();
    }

   /**
    * String payload keys for partial rebinds of dashboard rows. The payload switch in
    * onBindViewHolder handles four of them, and any other string does nothing there.
    */
   public class ProfileDashboardPayloadType {
       public static final String RANK = "rank";
       public static final String GOAL_STATISTICS = "goalStatistics";
       public static final String WEEK_GOAL_STATISTICS = "weeklyStats";
       public static final String STATISTICS = "statistics";
       public static final String FEED_PAGE = "feedPage";
   }

    @Override
    public void onBindViewHolder(AbstractFeedHolder holder, int position) {
        // The footer position has no backing row, so its holder is bound with null and takes its
        // state from loadingMode.
        if (position == this.items.size()) {
            holder.onBind(null);
            return;
        }
        holder.onBind(this.items.get(position));
    }

    @Override
    public void onBindViewHolder(AbstractFeedHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                if (holder instanceof DashboardViewHolder) {
                    // Dashboard holders are only created for DashboardData rows, so this cast
                    // matches the row at this position.
                    DashboardViewHolder.DashboardData data = (DashboardViewHolder.DashboardData) items.get(position);
                    DashboardViewHolder vh = (DashboardViewHolder) holder;
                    for (Object payload : payloads) {
                        // Every payload sent to a dashboard row must be a String, or this cast
                        // throws. Each key refreshes one part, and several keys in one batch are
                        // applied in order.
                        switch ((String) payload) {
                            case ProfileDashboardPayloadType.WEEK_GOAL_STATISTICS:
                                if (vh instanceof GoalChartViewHolder) {
                                    ((GoalChartViewHolder) vh).setChartData(data.getHistory());
                                }
                                break;
                            case ProfileDashboardPayloadType.GOAL_STATISTICS:
                                vh.updateGoalProgress(data.getTrackedData(),true);
                                break;
                            case ProfileDashboardPayloadType.STATISTICS:
                                vh.showStatistics(data.getStatistics());
                                break;
                            case ProfileDashboardPayloadType.RANK:
                                vh.showLeaderboardRank(data.getProfile());
                                break;
                        }
                    }
                } else  if (holder instanceof FeedItemViewHolder && payloads.contains("vote")){
                    ((FeedItemViewHolder)holder).updateVotes();
                } else {
                    // Any other payload, or a FeedItemViewHolder payload list without "vote",
                    // falls back to a full rebind.
                    super.onBindViewHolder(holder, position, payloads);
                }
            }
    }

    @Override
    public AbstractFeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Row and footer types with their own layouts are handled first. Everything else shares
        // the view_feed_item frame below.
        if (viewType == Type.LOAD) {
            return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_load_more, parent, false));
        } else if (viewType == Type.NO_ACTIVITY) {
            return new NoActivityViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_no_activity, parent, false), listener);
        } else if (viewType == Type.PROFILE) {
            return new FeedHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_profile, parent, false), loadingView, listener, this);
        } else if (viewType == Type.PINNED) {
            return new PinnedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_pinned, parent, false));
        } else if (viewType == Type.USER_SUGGESTION) {
            return new SuggestionsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_suggested_users, parent, false), listener);
        } else if (viewType == Type.JOB_SUGGESTIONS) {
            return new PlaceholderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_suggested_jobs, parent, false), listener);
        } else if (viewType == Type.ITEM_NATIVE_INSTALL_ADS) {
            return new NativeAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ad_app_install, parent, false), parent.getContext().getString(R.string.feed_item));
        } else if (viewType == Type.ITEM_DEFAULT_ADS) {
            return new AdViewHolder(parent.getContext(),LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_ad, parent, false), parent.getContext().getString(R.string.feed_item));
        } else if (viewType == Type.USER_POST) {
            return new UserPostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_user_post, parent, false),listener,extras);
        } else if (viewType == Type.PROFILE_DASHBOARD) {
            return GoalChartViewHolder.create(parent, dashboardListener);
        } else if (viewType == Type.FEED_DASHBOARD) {
            return StreakViewHolder.create(parent, dashboardListener);
        } else if (viewType == Type.USER_HIGHLIGHTS) {
            return new CompletenessViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_user_highlights, parent, false), listener);
        }
        // Most card kinds inflate their body into feed_container inside this shared frame and
        // reuse it as the holder's root view.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.view_feed_item, parent, false);
        FrameLayout content = itemView.findViewById(R.id.feed_container);
        switch (viewType) {
            case Type.POSTED_QUESTION:
            case Type.POSTED_ANSWER:
            case Type.POSTED_COMMENT:
            case Type.POSTED_COMMENT_REPLY:
            case Type.POSTED_LESSON_COMMENT:
            case Type.POSTED_LESSON_COMMENT_REPLY:
            case Type.USER_POST_COMMENT:
            case Type.USER_POST_COMMENT_REPLY:
                inflater.inflate(R.layout.view_feed_post, content, true);
                return new PostViewHolder(itemView);
            case Type.COURSE_STARTED:
            case Type.COURSE_COMPLETED:
                inflater.inflate(R.layout.view_feed_course, content, true);
                return new CourseViewHolder(itemView);
            case Type.MERGED_CHALLENGE:
                // The lock overlay is decided once, when the holder is created, and is not
                // re-checked on bind. A recycled holder keeps the overlay state it was created
                // with.
                if(!App.getInstance().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.PLAY_CHALLENGES)) {
                    itemView.findViewById(R.id.locked_level_layout).setVisibility(View.VISIBLE);
                }
                return new ContestGroupViewHolder(itemView);
            case Type.ACHIEVEMENT_UNLOCKED:
                inflater.inflate(R.layout.view_feed_achievement, content, true);
                return new AchievementViewHolder(itemView, listener, mediaUrls);
            case Type.POSTED_CODE:
                if(!App.getInstance().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)) {
                    itemView.findViewById(R.id.locked_level_layout).setVisibility(View.VISIBLE);
                }
                inflater.inflate(R.layout.view_feed_code, content, true);
                return new CodeViewHolder(itemView, listener);
            case Type.POSTED_LESSON:
                inflater.inflate(R.layout.view_feed_lesson, content, true);
                return new LessonViewHolder(itemView);
            // Level-up cards use the shared frame with no extra body inflated.
            case Type.LEVELED_UP:
                return new UserViewHolder(itemView, listener);
            case Type.POSTED_CODE_COMMENT:
            case Type.POSTED_CODE_COMMENT_REPLY:
                if(!App.getInstance().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)) {
                    itemView.findViewById(R.id.locked_level_layout).setVisibility(View.VISIBLE);
                }
                inflater.inflate(R.layout.view_feed_post, content, true);
                return new PostViewHolder(itemView);
            case Type.STARTED_CHALLENGE:
            case Type.COMPLETED_CHALLENGE:
                if(!App.getInstance().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.PLAY_CHALLENGES)) {
                    itemView.findViewById(R.id.locked_level_layout).setVisibility(View.VISIBLE);
                }
                inflater.inflate(R.layout.view_feed_challenge, content, true);
                return new ContestViewHolder(itemView);
            // Every type not listed, such as JOINED or UPVOTE, gets a plain holder over the shared
            // frame.
            default:
                return new FeedItemViewHolder(itemView, listener) {
                };
        }
    }

    @Override
    public void onViewRecycled(AbstractFeedHolder holder) {
        // Native ad holders schedule their cleanup when they leave the screen. Other holders need
        // nothing extra.
        super.onViewRecycled(holder);
        if (holder instanceof NativeAdViewHolder)
            ((NativeAdViewHolder) holder).scheduleCleanup();
    }

    /**
     * Inserts at pos with no bounds or duplicate check. pos must lie in 0..items.size().
     */
    public void insertItems(int pos, List<Item> is) {
        this.items.addAll(pos, is);
        notifyItemRangeInserted(pos, is.size());
    }

    /**
     * View type values. For feed rows they are taken directly from FeedItem.getType. PINNED is
     * stamped by setPinnedItems. The dashboard, ad, LOAD and NO_ACTIVITY values are produced by
     * getItemViewType itself.
     */
    public class Type {
        public static final int JOINED = 1;
        public static final int ACHIEVEMENT_UNLOCKED = 2;
        public static final int LEVELED_UP = 3;
        public static final int FRIEND_JOINED = 4;
        public static final int FOLLOWING = 5;
        public static final int UPVOTE = 6;

        public static final int POSTED_QUESTION = 201;
        public static final int POSTED_ANSWER = 202;
        public static final int POSTED_COMMENT = 203;
        public static final int POSTED_COMMENT_REPLY = 204;
        public static final int UPVOTE_POST = 205;
        public static final int UPVOTE_COMMENT = 206;
        public static final int ANSWER_ACCEPTED = 207;
        public static final int POST_MENTION = 208;
        public static final int COMMENT_MENTION = 209;

        public static final int POSTED_CODE = 301;
        public static final int UPVOTE_CODE = 302;
        public static final int POSTED_CODE_COMMENT = 303;
        public static final int POSTED_CODE_COMMENT_REPLY = 304;
        public static final int UPVOTE_CODE_COMMENT = 305;
        public static final int MENTION_CODE_COMMENT = 309;

        public static final int USER_POST = 20;
        public static final int USER_POST_COMMENT = 21;
        public static final int USER_POST_COMMENT_REPLY = 22;
        public static final int USER_POST_UPVOTE = 23;
        public static final int USER_POST_COMMENT_UPVOTE = 24;
        public static final int USER_POST_MENTION = 27;
        public static final int USER_POST_COMMENT_MENTION = 28;

        public static final int POSTED_LESSON = 111;
        public static final int POSTED_LESSON_COMMENT = 113;
        public static final int POSTED_LESSON_COMMENT_REPLY = 114;
        public static final int LESSON_COMMENT_UPVOTE = 115;
        public static final int LESSON_COMMENT_MENTION = 119;
        public static final int LESSON_REVIEW_REJECTED = 121;
        public static final int LESSON_REVIEW_ACCEPTED = 122;

        public static final int COURSE_STARTED = 101;
        public static final int MODULE_COMPLETED = 102;
        public static final int COURSE_COMPLETED = 103;

        public static final int STARTED_CHALLENGE = 401;
        public static final int COMPLETED_CHALLENGE = 402;

        public static final int CHALLENGE_REVIEW_REJECTED = 411;
        public static final int CHALLENGE_REVIEW_PUBLISHED = 412;

        public static final int MERGED_CHALLENGE = 444;

        public static final int ITEM_NATIVE_CONTENT_ADS = 96;
        public static final int ITEM_NATIVE_INSTALL_ADS = 95;
        public static final int ITEM_DEFAULT_ADS = 97;

        public static final int PROFILE = -3;
        public static final int USER_SUGGESTION = -5;
        public static final int USER_HIGHLIGHTS = -2;
        public static final int JOB_SUGGESTIONS = -9;
        public static final int FEED_DASHBOARD = -8;
        public static final int PROFILE_DASHBOARD = -7;
        public static final int NO_ACTIVITY = -6;
        public static final int PINNED = -4;

        public static final int LOAD = -1;
    }

    public void setListener(FeedActions listener) {
        this.listener = listener;
    }

    /**
     * The footer adds one position beyond the list whenever loadingMode is not 0.
     */
    @Override
    public int getItemCount() {
        if (loadingMode == 0)
            return this.items.size();
        return this.items.size() + 1;
    }

    /**
     * Moves between footer states with a single notification at index items.size().
     */
    public void setLoadingMode(int mode) {
        if (mode == this.loadingMode)
            return;
        String m = "m:" + mode;
        Log.i("SETLOADINGMODE", m);
        int oldMode = this.loadingMode;
        this.loadingMode = mode;
        // 0 after non-zero removes the footer, non-zero after 0 inserts it, and one non-zero mode
        // to another rebinds it. For example, 1 to 3 swaps the progress circle for the retry
        // button.
        if (loadingMode == 0) {
            notifyItemRemoved(this.items.size());
        } else if (oldMode == 0) {
            notifyItemInserted(this.items.size());
        } else {
            notifyItemChanged(this.items.size());
        }
    }

    @Override
    public long getItemId(int position) {
        // The footer has no row, so it reports -1.
        return position < this.items.size() ? this.items.get(position).getId() : -1;
    }

    public void setLoadingView(LoadingView loadingView) {
        this.loadingView = loadingView;
    }

    /**
     * Checked in order: the footer, then ads, then dashboard data, and finally the feed row's own
     * type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == this.items.size()) {
            if (loadingMode == 16 || loadingMode == 17) {
                return Type.NO_ACTIVITY;
            } else {
                return Type.LOAD;
            }

        } else if (this.items.get(position) instanceof AdItem) {
            if ((AdItem) this.items.get(position) instanceof NativeAdItem) {
                return Type.ITEM_NATIVE_INSTALL_ADS;
            } else {
                return Type.ITEM_DEFAULT_ADS;
            }
        } else if (this.items.get(position) instanceof DashboardViewHolder.DashboardData) {
            // A ranked dashboard uses the goal-chart holder; otherwise the streak holder is used.
            if(((DashboardViewHolder.DashboardData)this.items.get(position)).isRanked()) {
                return Type.PROFILE_DASHBOARD;
            } else {
                return Type.FEED_DASHBOARD;
            }
        } else {
            // Every row that is not an ad or dashboard must be a FeedItem, or this cast throws.
            return ((FeedItem) this.items.get(position)).getType();
        }
    }

    /**
     * Nested inside a pinned card and created by reflection, so it needs a public constructor
     * taking only a View (Java adds the outer FeedAdapter as the first parameter).
     */
    private class QuizViewHolder extends FeedItemViewHolder implements QuizInputs.QuizResultListener {
        private QuizSelector quizSelector;

        public QuizViewHolder(View itemView) {
            super(itemView, FeedAdapter.this.listener);
            quizSelector = itemView.findViewById(R.id.quiz_selector);
            Button answer = itemView.findViewById(R.id.answer_button);
            answer.setOnClickListener(this);
            quizSelector.setListener(this);
            // The listener is set before initialize, so results produced during setup can reach
            // onResult.
            quizSelector.initialize();
        }

        @Override
        public void bind(FeedItem feedItem) {
            super.bind(feedItem);
            // Bound with the whole pinned item, not with the quiz itself; the quiz is read back
            // from it here.
            quizSelector.setQuiz(((PinnedFeedItem) feedItem).getQuiz());
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.answer_button) {
                quizSelector.submit();
            } else {
                super.onClick(v);
            }
        }

        @Override
        public void onResult(int result) {
            // A result of 1 tints the selector light green; any other value tints it light red.
            quizSelector.setBackgroundColor(result == 1 ? 0xFFDDFFDD : 0xFFFFDDDD);
        }
    }


    public void setDashboardListener(FeedListener dashboardListener) {
        this.dashboardListener = dashboardListener;
    }

    /**
     * Sets, replaces or clears the pinned block that follows the leading rows. The objects in the
     * given list are changed in place: their id, type and last flag are rewritten.
     */
    public void setPinnedItems(List<PinnedFeedItem> pinnedFeedItems) {
        // Returns early only when nothing is pinned now and the input would add nothing. An empty
        // list while rows are pinned still goes on and removes them.
        if ((pinnedFeedItems == null || pinnedFeedItems.size() == 0 || pinnedFeedItems == pinnedItems) && pinnedItems == null) {
            return;
        } else {
            // Null clears the block, found by the position of its first row. If that row is no
            // longer in items, only the field is cleared.
            if (pinnedFeedItems == null) {
                int start = this.items.indexOf(pinnedItems.get(0));
                if (start != -1) {
                    for (int i = 0; i < pinnedItems.size(); ++i) {
                        this.items.remove(start);
                    }
                    notifyItemRangeRemoved(start, pinnedItems.size());
                }
                this.pinnedItems = null;
            } else {
                // mark the items as pinned and flag the last one
                for (int i = 0; i < pinnedFeedItems.size(); ++i) {
                    PinnedFeedItem c = pinnedFeedItems.get(i);
                    // Turns the id into minus four times itself, so a row with id 5 gets -20. This
                    // runs on every call that reaches this loop, including one that passes the
                    // list already held.
                    c.setId(c.getId() * -1 * 4);
                    c.setType(Type.PINNED);
                    // Only the final row is flagged last, and PinnedViewHolder shows the footer
                    // for it alone.
                    c.setLast(i == pinnedFeedItems.size() - 1);
                }

                if (this.pinnedItems == null || this.pinnedItems.size() <= 0) {
                    // Nothing pinned yet: the block goes right after any leading rows.
                    int preadd = leadingItems != null ? leadingItems.size() : 0;
                    this.items.addAll(preadd, pinnedFeedItems);
                    notifyItemRangeInserted(preadd, pinnedFeedItems.size());
                } else {
                    // Replaces the block in place. This assumes the old pinned rows are still
                    // together in items, starting at their first row.
                    int start = this.items.indexOf(pinnedItems.get(0));
                    for (int i = 0; i < pinnedItems.size(); ++i) {
                        this.items.remove(start);
                    }
                    this.items.addAll(start, pinnedFeedItems);
                    // Reports the overlap as changed and the difference as removed or inserted.
                    // With 3 old rows and 2 new rows at start 1: rows 1 and 2 are changed, and 1
                    // row is removed at 3.
                    int min = Math.min(pinnedItems.size(), pinnedFeedItems.size());
                    if (min > 0)
                        notifyItemRangeChanged(start, min);
                    if (pinnedItems.size() > pinnedFeedItems.size()) {
                        notifyItemRangeRemoved(start + min, pinnedItems.size() - pinnedFeedItems.size());
                    } else if (pinnedItems.size() < pinnedFeedItems.size()) {
                        notifyItemRangeInserted(start + min, pinnedFeedItems.size() - pinnedItems.size());
                    }
                }
                this.pinnedItems = pinnedFeedItems;
            }
        }
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Same plan as setPinnedItems for the front block, but the rows are used unchanged. The pinned
     * block that follows moves along with this one.
     */
    public void setLeadingItems(List<Item> feedItems) {
        if ((feedItems == null || feedItems.size() == 0 || feedItems == leadingItems) && leadingItems == null) {
            return;
        } else {
            if (feedItems == null) {
                int start = this.items.indexOf(leadingItems.get(0));
                if (start != -1) {
                    for (int i = 0; i < leadingItems.size(); ++i) {
                        this.items.remove(start);
                    }
                    notifyItemRangeRemoved(start, leadingItems.size());
                }
                this.leadingItems = null;
            } else {
                // Old leading rows exist, so they are swapped in place. The notifications cover
                // the shared count as changed and the rest as removed or inserted.
                if (leadingItems != null && leadingItems.size() > 0) {
                    int start = this.items.indexOf(leadingItems.get(0));
                    for (int i = 0; i < leadingItems.size(); ++i) {
                        this.items.remove(start);
                    }
                    this.items.addAll(start, feedItems);
                    int min = Math.min(leadingItems.size(), feedItems.size());
                    if (min > 0)
                        notifyItemRangeChanged(start, min);
                    if (leadingItems.size() > feedItems.size()) {
                        notifyItemRangeRemoved(start + min, leadingItems.size() - feedItems.size());
                    } else if (leadingItems.size() < feedItems.size()) {
                        notifyItemRangeInserted(start + min, feedItems.size() - leadingItems.size());
                    }
                } else {
                    // This branch only runs when there were no leading rows, so preadd is 0 and
                    // the block goes at the very front.
                    int preadd = leadingItems != null ? leadingItems.size() : 0;
                    this.items.addAll(preadd, feedItems);
                    notifyItemRangeInserted(preadd, feedItems.size());
                }
                this.leadingItems = feedItems;
            }
        }
    }

    /**
     * Footer shown when loadingMode is 16 or 17. Its content depends on the mode, not on the null
     * row it is bound with.
     */
    class NoActivityViewHolder extends FeedItemViewHolder {

        TextView title;
        TextView message;
        Button button;

        public NoActivityViewHolder(View itemView, FeedActions listener) {
            super(itemView, listener);
            title = itemView.findViewById(R.id.no_activity_title);
            message = itemView.findViewById(R.id.no_activity_message);
            button = itemView.findViewById(R.id.no_activity_button);
        }

        @Override
        public void bind(FeedItem feedItem) {
            itemView.setVisibility(View.VISIBLE);
            // 17 shows only the title. When the footer is the only position, it stretches to fill
            // the list.
            if (loadingMode == 17) {
                title.setText(R.string.no_activity_profile_title);
                message.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
                if(FeedAdapter.this.getItemCount() == 1) {
                    itemView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            } else if (loadingMode == 16) {
                // 16 keeps the layout's own text and wires the button to trigger a refresh.
                button.setOnClickListener(this);
            } else {
                itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.no_activity_button) {
                FeedAdapter.this.listener.onRefresh();
            }
        }
    }

    /**
     * Footer for modes other than 16 and 17. Its look comes entirely from loadingMode at bind
     * time.
     */
    class LoadingViewHolder extends FeedItemViewHolder {
        TextView loadText;
        Button loadButton;
        ProgressBar loadCircle;

        public LoadingViewHolder(View itemView) {
            super(itemView, FeedAdapter.this.listener);
            loadText = itemView.findViewById(R.id.load_text);
            loadButton = itemView.findViewById(R.id.load_button);
            loadCircle = itemView.findViewById(R.id.load_circle);
            loadButton.setOnClickListener(this);
        }

        @Override
        public void bind(FeedItem feedItem) {
            // 3 shows the text with a retry button, 1 a spinner alone, and 13 a load-more button.
            // 0 hides the row and returns before the visibility reset below.
            switch (loadingMode) {
                case 3:
                    loadText.setVisibility(View.VISIBLE);
                    loadButton.setVisibility(View.VISIBLE);
                    loadButton.setText(R.string.action_retry);
                    loadCircle.setVisibility(View.GONE);
                    break;
                case 1:
                    loadText.setVisibility(View.GONE);
                    loadButton.setVisibility(View.GONE);
                    loadCircle.setVisibility(View.VISIBLE);
                    break;
                case 13:
                    loadText.setVisibility(View.GONE);
                    loadButton.setVisibility(View.VISIBLE);
                    loadButton.setText(R.string.feed_load_more_button);
                    loadCircle.setVisibility(View.GONE);
                    break;
                case 0:
                    itemView.setVisibility(View.GONE);
                    return;
            }
            // Also reached for a mode with no case here, which makes the row visible without
            // changing its children.
            itemView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // The retry and load-more looks share this button, and both ask the listener for the
            // next page.
            if (v.getId() == R.id.load_button) {
                FeedAdapter.this.listener.onLoadMore();
            }
        }
    }

    /**
     * Used both for top-level post and comment cards and, by reflection, inside pinned cards,
     * where it must keep its single-View public constructor.
     */
    private class PostViewHolder extends FeedItemViewHolder {

        private TextView postText;

        public PostViewHolder(View itemView) {
            super(itemView, FeedAdapter.this.listener);
            postText = itemView.findViewById(R.id.feed_post);
        }

        @Override
        protected boolean enableVotes() {
            return true;
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            String message = "";
            // Questions show the title and register the post for voting. Answers show the post
            // body. Every comment and reply type shows the comment text. Any other type leaves the
            // text empty.
            switch (item.getType()) {
                case Type.POSTED_QUESTION:
                    message = item.getPost().getTitle();
                    voteHelper.setVotable(item.getPost());
                    break;
                case Type.POSTED_ANSWER:
                    message = item.getPost().getMessage();
                    break;
                case Type.POSTED_COMMENT:
                case Type.POSTED_COMMENT_REPLY:
                case Type.USER_POST_COMMENT:
                case Type.POSTED_LESSON_COMMENT:
                case Type.POSTED_CODE_COMMENT:
                case Type.POSTED_CODE_COMMENT_REPLY:
                case Type.POSTED_LESSON_COMMENT_REPLY:
                case Type.USER_POST_COMMENT_REPLY:
                    message = item.getComment().getMessage();
                    break;
            }
            postText.setText(message);
        }
    }

    /**
     * Shown for started or completed courses, and built by reflection for courses inside a pinned
     * card.
     */
    private class CourseViewHolder extends FeedItemViewHolder {

        private SimpleDraweeView icon;
        private TextView name;

        public CourseViewHolder(View itemView) {
            super(itemView, FeedAdapter.this.listener);
            icon = itemView.findViewById(R.id.feed_course_icon);
            name = itemView.findViewById(R.id.feed_course_title);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            name.setText(this.item.getCourse().getName());
            // The icon URL comes from the shared url provider, keyed by course id.
            icon.setImageURI(FeedAdapter.this.mediaUrls.getImageUrl(this.item.getCourse().getId()));
        }
    }

    /**
     * Pinned announcement card. Its optional nested holders are created, rebound or removed on
     * each bind to match what the item carries.
     */
    private class PinnedViewHolder extends FeedItemViewHolder {

        private TextView title;
        private TextView message;
        private TextView footer;
        private SimpleDraweeView image;
        private Button actionButton;
        private PinnedFeedItem item;
        private ViewGroup container;
        private QuizViewHolder quizViewHolder;
        private List<CourseViewHolder> courseViewHolders = new ArrayList<>();
        private List<LessonViewHolder> lessonViewHolders = new ArrayList<>();
        private List<UsersViewHolder> userViewHolders = new ArrayList<>();
        private List<CodeBlockViewHolder> codeViewHolders = new ArrayList<>();
        private List<PostViewHolder> postViewHolders = new ArrayList<>();
        private List<PinUserPostViewHolder> userPostHolders = new ArrayList<>();

        public PinnedViewHolder(View itemView) {
            super(itemView, FeedAdapter.this.listener);
            title = itemView.findViewById(R.id.feed_title);
            message = itemView.findViewById(R.id.feed_message);
            image = itemView.findViewById(R.id.feed_image);
            actionButton = itemView.findViewById(R.id.feed_action);
            container = itemView.findViewById(R.id.feed_container);
            footer = itemView.findViewById(R.id.feed_footer);
            actionButton.setOnClickListener(this);
        }

        /**
         * Manages one optional nested holder. It creates one when a source appears, removes it
         * when the source is gone, and otherwise rebinds it with the host item. It returns the
         * holder to keep, or null.
         */
        private <T extends FeedItemViewHolder, I> T bindViewHolder(Class<T> eClass, int layout, FeedItem sourceItem, T viewHolder, I source) {
            if (viewHolder == null && source == null)
                return null;
            if (viewHolder == null) {
                try {
                    // Reflection needs a public constructor taking the outer FeedAdapter and a
                    // View. A failure is printed and null is returned, so that part is simply not
                    // shown.
                    Constructor<T> c = eClass.getConstructor(FeedAdapter.class, View.class);
                    View child = LayoutInflater.from(container.getContext()).inflate(layout, container, false);
                    if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                        // Copies the top margin to the bottom so stacked children are spaced
                        // evenly.
                        lp.bottomMargin = lp.topMargin;
                    }
                    viewHolder = c.newInstance(FeedAdapter.this, child);
                    container.addView(viewHolder.itemView);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                if (source == null) {
                    container.removeView(viewHolder.itemView);
                    viewHolder = null;
                }
            }
            if (viewHolder != null) {
                viewHolder.bind(sourceItem);
            }
            return viewHolder;
        }

        /**
         * Makes the holder list match the sources one to one, removing extras from the end and
         * creating missing ones, then binds each holder. When the sources are users, one holder
         * shows all of them.
         */
        private <T extends FeedItemViewHolder, I> void bindViewHolders(Class<T> eClass, int layout, FeedItem sourceItem, List<T> viewHolders, List<I> sources) {
            int qSize = 0;
            if (sources != null) {
                qSize = sources.size();
            }
            // users are all shown in a single holder
            boolean users = qSize > 1 && sources.get(0) instanceof User;
            if (users) {
                qSize = 1;
            }
            // Extra holders are taken from the end, and their views are detached from the
            // container as well.
            while (viewHolders.size() > qSize) {
                container.removeView(viewHolders.get(qSize).itemView);
                viewHolders.remove(qSize);
            }
            // New holders are appended, so the views stay in source order inside the container.
            while (viewHolders.size() < qSize) {
                try {
                    Constructor<T> c = eClass.getConstructor(FeedAdapter.class, View.class);
                    View child = LayoutInflater.from(container.getContext()).inflate(layout, container, false);
                    if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                        lp.bottomMargin = lp.topMargin;
                    }
                    T viewHolder = c.newInstance(FeedAdapter.this, child);
                    viewHolders.add(viewHolder);
                    container.addView(viewHolder.itemView);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If a holder cannot be created, binding stops for this kind, and its part of
                    // the card is left without new content.
                    return;
                }
            }
            // Each non-user source is wrapped in a new FeedItem carrying the pinned item's id and
            // a type the matching holder understands. Checks run in order and the first instanceof
            // that matches wins.
            for (int i = 0; i < viewHolders.size(); ++i) {
                I source = sources.get(i);
                FeedItem item = new FeedItem();
                item.setId(sourceItem.getId());
                if (source instanceof User) {
                    ((UsersViewHolder) viewHolders.get(i)).bind(sourceItem, (List<User>) sources);
                    // The single users holder receives the whole list, so the loop ends after the
                    // first source.
                    break;
                } else if (source instanceof Course) {
                    item.setCourse((Course) source);
                    item.setType(Type.COURSE_STARTED);
                } else if (source instanceof Code) {
                    item.setCode((Code) source);
                    item.setType(Type.POSTED_CODE);
                } else if (source instanceof UserPost) {
                    item.setUserPost((UserPost) source);
                    item.setType(Type.USER_POST);
                } else if (source instanceof Post) {
                    item.setPost((Post) source);
                    item.setType(Type.POSTED_QUESTION);
                } else if (source instanceof UserLesson) {
                    item.setUserLesson((UserLesson) source);
                    item.setType(Type.POSTED_LESSON);
                }
                viewHolders.get(i).bind(item);
            }
        }

        /**
         * Binds the text, image and action, then reconciles every kind of nested holder. The
         * nested views end up in the container in the order the holders were first created.
         */
        @Override
        public void bind(FeedItem feedItem) {
            item = (PinnedFeedItem) feedItem;
            title.setText(item.getTitle());
            message.setText(item.getMessage());
            if (StringUtils.isBlank(item.getImageUrl()) == false) {
                image.setVisibility(View.VISIBLE);
                // Reuses the old controller so Fresco can recycle it. The listener sizes the view
                // to the image's aspect ratio.
                AbstractDraweeController c = Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.parse(item.getImageUrl()))
                        .setOldController(image.getController())
                        .setAutoPlayAnimations(true)
                        .setControllerListener(new AspectRatioImageListener(image, true, true))
                        .build();
                image.setController(c);
            } else {
                image.setVisibility(View.GONE);
            }
            if (StringUtils.isBlank(item.getActionName()) == false) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(item.getActionName());
            } else {
                actionButton.setVisibility(View.GONE);
            }
            // Only the row flagged last by setPinnedItems shows the footer, closing the pinned
            // block.
            footer.setVisibility(item.isLast() ? View.VISIBLE : View.GONE);
            quizViewHolder = bindViewHolder(QuizViewHolder.class, R.layout.view_feed_quiz, item, quizViewHolder, item.getQuiz());
            bindViewHolders(CourseViewHolder.class, R.layout.view_feed_course, item, courseViewHolders, item.getCourses());
            bindViewHolders(LessonViewHolder.class, R.layout.view_feed_lesson, item, lessonViewHolders, item.getLessons());
            bindViewHolders(UsersViewHolder.class, R.layout.view_feed_users, item, userViewHolders, item.getUsers());
            bindViewHolders(CodeBlockViewHolder.class, R.layout.view_feed_code_block, item, codeViewHolders, item.getCodes());
            bindViewHolders(PostViewHolder.class, R.layout.view_feed_post, item, postViewHolders, item.getPosts());
            bindViewHolders(PinUserPostViewHolder.class, R.layout.view_feed_user_post_block, item, userPostHolders, item.getUserPosts());
        }

        @Override
        public void onClick(View v) {
            // Every click routed to this holder, including the action button, reports the pinned
            // item as dismissed.
            FeedAdapter.this.listener.onItemDismissed(item);
        }
    }

    /**
     * Lesson card used both at the top level and inside pinned cards. The layout may lack some
     * fields, hence the null checks below.
     */
    private class LessonViewHolder extends FeedItemViewHolder implements View.OnClickListener {

        private SimpleDraweeView draweeView;
        private TextView name;
        private TextView comments;
        private TextView views;
        private TextView language;
        private TextView assignment;

        public LessonViewHolder(View itemView) {
            super(itemView, FeedAdapter.this.listener);
            draweeView = itemView.findViewById(R.id.item_icon);
            name = itemView.findViewById(R.id.item_name);
            itemView.setOnClickListener(this);
            comments = itemView.findViewById(R.id.item_comments);
            views = itemView.findViewById(R.id.item_views);
            language = itemView.findViewById(R.id.item_language);
            assignment = itemView.findViewById(R.id.item_assignment);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            UserLesson data = item.getUserLesson();
            name.setText(data.getName());
            draweeView.setImageURI(data.getIconUrl());
            if (data.getColor() != null) {
                // The colour string must be a form Color.parseColor accepts, such as "#RRGGBB", or
                // it throws. Null falls back to transparent.
                draweeView.setBackgroundColor(Color.parseColor(data.getColor()));
            } else {
                draweeView.setBackgroundColor(Color.TRANSPARENT);
            }
            if (comments != null) {
                // The first compound drawable, the one on the left, is tinted to match the icon
                // colour attribute.
                comments.setText(Integer.toString(data.getComments()));
                ColorUtils.tintDrawablesLegacy(comments.getContext(), R.attr.iconColor, comments.getCompoundDrawables()[0]);
            }
            if (views != null) {
                views.setText(StringUtils.formatCompact(data.getViewCount(), false));
                ColorUtils.tintDrawablesLegacy(views.getContext(), R.attr.iconColor, views.getCompoundDrawables()[0]);
            }
            if (language != null) {
                if (data.getLanguage() != null) {
                    language.setText(data.getLanguage());
                    language.setVisibility(View.VISIBLE);
                    // When the language label is shown, the name is limited to 2 lines; otherwise
                    // it may take 3.
                    name.setMaxLines(2);
                } else {
                    language.setVisibility(View.GONE);
                    name.setMaxLines(3);
                }
            }
            if (assignment != null) {
                // Any lesson type other than 0 shows the assignment marker.
                assignment.setVisibility(data.getType() != 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Group card for merged challenges. Clicking the card body toggles its merged rows open or
     * closed right below it.
     */
    private class ContestGroupViewHolder extends FeedItemViewHolder {

        FeedItem item;

        public ContestGroupViewHolder(View itemView) {
            super(itemView, FeedAdapter.this.listener);
        }


        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.feed_item) {
                if (item.getMerged() == null) {
                    return;
                }
                // Collapses by removing the merged rows by identity through removeFeedItems, which
                // also clears the dashboard cache.
                if (item.isExpanded()) {
                    removeFeedItems(item.getMerged());
                    item.setExpanded(false);
                } else {
                    App.getInstance().getEventsLogger().logEvent("feed_expand_challenges");
                    if (item != null) {
                        // Expands by inserting a copy of the merged list right after this card's
                        // current adapter position.
                        insertItems(getAdapterPosition() + 1, new ArrayList<Item>(item.getMerged()));
                        item.setExpanded(true);
                    }
                }
            } else {
                super.onClick(v);
            }
        }

        @Override
        public void bind(FeedItem feedItem) {
            super.bind(feedItem);
            // Kept so that clicks can reach the merged list and the expanded flag.
            this.item = feedItem;
        }

    }

    /**
     * Challenge card showing both players. Each avatar and name opens that player's profile.
     */
    private class ContestViewHolder extends FeedItemViewHolder {
        private AvatarDraweeView playerAvatar;
        private TextView playerName;
        private TextView playerLevel;

        private AvatarDraweeView opponentAvatar;
        private TextView opponentName;
        private TextView opponentLevel;

        private TextView status;

        public ContestViewHolder(View itemView) {
            super(itemView, FeedAdapter.this.listener);
            playerAvatar = itemView.findViewById(R.id.feed_player_avatar);
            playerName = itemView.findViewById(R.id.feed_player_name);
            playerLevel = itemView.findViewById(R.id.feed_player_level);

            opponentAvatar = itemView.findViewById(R.id.feed_opponent_avatar);
            opponentName = itemView.findViewById(R.id.feed_opponent_name);
            opponentLevel = itemView.findViewById(R.id.feed_opponent_level);

            status = itemView.findViewById(R.id.feed_challenge_status);

            playerAvatar.setOnClickListener(this);
            opponentAvatar.setOnClickListener(this);
            playerName.setOnClickListener(this);
            opponentName.setOnClickListener(this);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            Contest contest = item.getContest();
            playerName.setText(contest.getPlayer().getName());
            playerLevel.setText(getContext().getString(R.string.profile_level_format, contest.getPlayer().getLevel()));
            opponentName.setText(contest.getOpponent().getName());
            opponentLevel.setText(getContext().getString(R.string.profile_level_format, contest.getOpponent().getLevel()));

            playerAvatar.setImageURI(contest.getPlayer().getAvatarUrl());
            opponentAvatar.setImageURI(contest.getOpponent().getAvatarUrl());

            playerAvatar.setUser(contest.getPlayer());
            opponentAvatar.setUser(contest.getOpponent());
            // Completed challenges show the score as "player : opponent", for example "3 : 2".
            // Other challenges show the versus text.
            if (item.getType() == Type.COMPLETED_CHALLENGE) {
                status.setText(contest.getPlayer().getScore() + " : " + contest.getOpponent().getScore());
            } else {
                status.setText(R.string.challenge_versus_text);
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks on any other view go to the base holder's handling.
            switch (v.getId()) {
                case R.id.feed_opponent_avatar:
                case R.id.feed_opponent_name:
                    FeedAdapter.this.listener.openProfile(item, item.getContest().getOpponent());
                    break;
                case R.id.feed_player_avatar:
                case R.id.feed_player_name:
                    FeedAdapter.this.listener.openProfile(item, item.getContest().getPlayer());
                    break;
                default:
                    super.onClick(v);
            }
        }
    }

    /**
     * Created for a pinned card's users list. It rebuilds one row per user on each bind.
     */
    private class UsersViewHolder extends FeedItemViewHolder {

        private LinearLayout userContainer;
        private FeedItem hostItem;

        public UsersViewHolder(View itemView) {
            super(itemView, FeedAdapter.this.listener);
            userContainer = itemView.findViewById(R.id.feed_user_container);
        }

        /**
         * Clears the old rows first, so rebinding with a shorter list leaves no stale users.
         */
        public void bind(FeedItem item, List<User> users) {
            this.hostItem = item;
            userContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(userContainer.getContext());
            for (User user : users) {
                View userView = inflater.inflate(R.layout.view_feed_user_item, userContainer, false);
                AvatarDraweeView avatarDraweeView = userView.findViewById(R.id.feed_user_avatar);
                avatarDraweeView.setUser(user);
                avatarDraweeView.setImageURI(user.getAvatarUrl());
                ((TextView) userView.findViewById(R.id.feed_user_name)).setText(user.getName());
                ((TextView) userView.findViewById(R.id.feed_user_level)).setText(getContext().getString(R.string.profile_level_format, user.getLevel()));
                // A width of 0 with weight 1 gives every user the same share of the row. Three
                // users each get a third.
                userView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                userView.setTag(user);
                userView.setOnClickListener(this);
                userContainer.addView(userView);
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.feed_user) {
                // Only views with id feed_user open a profile. The user comes from the tag set
                // during bind.
                FeedAdapter.this.listener.openProfile(hostItem, (User) v.getTag());
            }

        }
    }

    /**
     * Compact user post block inside a pinned card, bound from the wrapped item's user post.
     */
    private class PinUserPostViewHolder extends FeedItemViewHolder {

        private TextView user;
        private TextView message;
        private AvatarDraweeView postAvatar;

        public PinUserPostViewHolder(View itemView) {
            super(itemView, FeedAdapter.this.listener);
            user = itemView.findViewById(R.id.user_name);
            postAvatar = itemView.findViewById(R.id.post_avatar);
            message = itemView.findViewById(R.id.message);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            user.setText(item.getUserPost().getUserName());
            message.setText(item.getUserPost().getMessage());
            postAvatar.setUser(item.getUserPost());
            postAvatar.setImageURI(item.getUserPost().getAvatarUrl());
        }
    }

    /**
     * Compact code block inside a pinned card, showing the language, name and author of the
     * wrapped code.
     */
    private class CodeBlockViewHolder extends FeedItemViewHolder {

        private TextView codeLanguage;
        private TextView codeName;
        private TextView codeUser;

        public CodeBlockViewHolder(View v) {
            super(v, FeedAdapter.this.listener);
            codeLanguage = v.findViewById(R.id.code_language);
            codeName = v.findViewById(R.id.code_name);
            codeUser = v.findViewById(R.id.code_user);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            codeLanguage.setText(item.getCode().getLanguage());
            codeName.setText(item.getCode().getName());
            codeUser.setText(item.getCode().getUserName());
        }
    }
}
