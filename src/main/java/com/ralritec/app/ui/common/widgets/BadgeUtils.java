/*
 * Turns a user's pipe-separated badge key into a cached Badge and renders it as a chip span after
 * the user's name. It also picks the single best leaderboard standing from a profile's eight rank
 * and percent figures, and turns that standing into leaderboard navigation or display text.
 * getRankInfo feeds both buildRankRequest and getRankText, which read the same three-letter key:
 * first letter w or m for week or month, second c or t for country or total, third r or p for
 * absolute rank or percent. Badge objects and their icon drawables live in static caches shared by
 * every caller, and clearDrawableCache drops the icons. bindLevelProgress separately fills a
 * progress bar and status labels from a user's level and XP.
 */
package com.ralritec.app.ui.common.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.chips.TextChipSpan;
import com.ralritec.app.ui.common.navigation.TabbedDestination;
import com.ralritec.core.models.IUserItem;
import com.ralritec.core.models.Level;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.User;
import com.ralritec.core.models.UserRank;

import app.courses.CourseRepository;
import app.bundle.BundleBuilder;
import app.bundle.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BadgeUtils {

    /**
     * Keyed by the full raw badge string, so each distinct string is parsed once and every caller
     * gets the same Badge instance back.
     */
    private static Map<String, Badge>	badgeCache	= new HashMap<>();
    /**
     * Offers one rank figure to the running best in rank and replaces it when the new one wins.
     * Only strong standings count: an Integer rank of 10 or less, or any other value (read as a
     * Float percent) of 50 or less. An absolute rank (key ending in r) replaces a percent, a
     * percent never replaces an absolute rank, and within the same kind the lower or equal number
     * wins, so on a tie the later call takes over.
     */
    private static void pickBestRank(RankInfo rank, String key, Number value) {
        if (value == null) {
            return;
        }

        float	numeric = 0;
        boolean	top		= false;

        if (value instanceof Integer) {
            numeric = (Integer) value;
            top		= (numeric <= 10);
        } else {
            numeric = (Float) value;
            top		= !(numeric > 50);
        }

        if (!top) {
            return;
        }

        // Despite its name, this holds the value already stored in rank, read as a float; it stays
        // 0 when nothing is stored yet.
        float	newValue	= 0f;
        boolean	override	= false;

        if (rank.value instanceof Integer) {
            newValue = (Integer) rank.value;
        } else if (rank.value instanceof Float) {
            newValue = (Float) rank.value;
        }

        // Absolute ranks ("r") take precedence over percentages ("p")
        boolean newIsGlobal		= !(rank.key != null && rank.key.endsWith("r") && key.endsWith("p"));
        // True when nothing is stored yet, or when a percent is stored and an absolute rank
        // arrives; in either case the new figure wins regardless of size.
        boolean existingIsGlobal= rank.key == null || (rank.key.endsWith("p") && key.endsWith("r"));

        if (existingIsGlobal) {
            override = true;
        } else if (newIsGlobal && numeric <= newValue) {
            override = true;
        }

        if (override) {
            rank.value	= value;
            rank.key	= key;
        }
    }
    
    /**
     * Returns null for a null key; otherwise splits the key on the pipe character and sets fields
     * for each recognised part, ignoring any others. The moderator cases fall through, so
     * platinum_mod yields flags 14 (8|4|2), gold_mod 6 and mod 2. When several tier names appear,
     * the last one wins. The result is cached and shared, so callers get the same object on every
     * call with that key.
     */
    public static BadgeUtils.Badge parseBadge(String key) {
        if (null == key) {
            return null;
        }

        if (!badgeCache.containsKey(key)) {
            Badge	badge	= new Badge();
            String	part;
            String	parts[]	= key.split("\\|");

            for (int	index = 0, len = parts.length; index < len; index++) {
                part = parts[index];

                switch (part) {
                    case "pro":
                        badge.pro = true;
                        break;

                    // higher moderator levels also include the lower ones
                    case "platinum_mod":
                        badge.accessFlags |= 8;
                    case "gold_mod":
                        badge.accessFlags |= 4;
                    case "mod":
                        badge.accessFlags |= 2;
                        break;

                    case "bronze":
                    case "silver":
                    case "gold":
                    case "platinum":
                        badge.tier = part;
                        break;
                }
            }

            badgeCache.put(key, badge);
        }

        return badgeCache.get(key);
    }
    /**
     * Runs all eight figures through pickBestRank in a fixed order, absolute ranks first and then
     * percents. The result has a null key when the profile has no UserRank or no figure qualifies.
     */
    public static RankInfo getRankInfo(Profile profile) {
        UserRank	userRank= profile.getRank();
        RankInfo	rank	= new RankInfo();

        if (null != userRank) {
            pickBestRank(rank, "wcr", userRank.getWeeklyCountryRank());
            pickBestRank(rank, "mcr", userRank.getMonthlyCountryRank());
            pickBestRank(rank, "wtr", userRank.getWeeklyTotalRank());
            pickBestRank(rank, "mtr", userRank.getMonthlyTotalRank());

            pickBestRank(rank, "wcp", userRank.getWeeklyCountryPercent());
            pickBestRank(rank, "mcp", userRank.getMonthlyCountryPercent());
            pickBestRank(rank, "wtp", userRank.getWeeklyTotalPercent());
            pickBestRank(rank, "mtp", userRank.getMonthlyTotalPercent());
        }

        return rank;
    }
    
    public static CharSequence getBadgedName(Context ctx, IUserItem item) {
        return getBadgedName(ctx, item.getUserName(), item.getBadge());
    }
    public static CharSequence getBadgedName(Context ctx, User user) {
        return getBadgedName(ctx, user.getName(), user.getBadge());
    }

    /**
     * Passes the name through StringUtils.sanitizeBidi, then appends a chip span when the badge
     * key parses to something visible. With a null key, or a badge that has no flag, pro mark or
     * label, the sanitised name alone is returned.
     */
    public static CharSequence getBadgedName(Context ctx, String userName, String badgeKey) {
        CharSequence name		= StringUtils.sanitizeBidi(userName);

        if (null == badgeKey) {
            return name;
        }

        Badge	badge	= BadgeUtils.parseBadge(badgeKey);

        if (!badge.hasBadge()) {
            return name;
        }

        int	bgColor				= badge.getBackgroundColor(ctx);
        SpannableStringBuilder	builder		= new SpannableStringBuilder(name);
        // Skips the leading space of the placeholder, so the span covers only the six underscores:
        // for a name of length 3 the span runs from 4 to 10.
        int						spanStart	= builder.length() + 1;

        builder.append(" ______"); // placeholder text covered by the badge chip

        TextChipSpan chipSpan = new TextChipSpan(ctx, badge.getLabel(ctx), badge.getIcon(ctx), null);

        chipSpan.setBackgroundColor(ColorStateList.valueOf(bgColor));
        chipSpan.setIconSpacing(0);
        chipSpan.setLeftMargin(0);
        chipSpan.setRightMargin(0);
        chipSpan.setTextColor(badge.getTextColor(ctx));

        builder.setSpan(chipSpan, spanStart, builder.length(), 0);

        // Bold text is applied only to a pro badge without any moderator flag.
        if (badge.getAccessFlags() == 0 && badge.isPro()) {
            chipSpan.setBold(true);
        }

        return builder;
    }

    /**
     * Opens the leaderboard tabs for the profile, preselecting the tab and day range that match
     * the best rank. Country keys select tab 1 and total keys tab 2; monthly keys use a 30-day
     * range and weekly ones 7 days, so mcp gives tab 1 with range 30. With no qualifying rank the
     * destination keeps its defaults.
     */
    public static TabbedDestination buildRankRequest(Profile profile) {
        RankInfo	rank	= BadgeUtils.getRankInfo(profile);
        TabbedDestination	request	= TabbedDestination.leaderboardTabs(profile);

        if (null != rank.key) {
            // Select correct tab
            if (rank.key.contains("c")) {
                request.setDefaultTab(1);
            } else {
                request.setDefaultTab(2);
            }

            // Set date range
            BundleBuilder	bundle	= new BundleBuilder();
            int				days	= 7;

            if (rank.key.contains("m")) {
                days = 30;
            }

            bundle.putInt("range", days);
            request.applyArgsToTabs(bundle.getBundle());
        }

        return request;
    }
    public static String getRankText(Context ctx, Profile user) {
        return getRankText(ctx, user, false);
    }

    /**
     * Builds a sentence describing the best rank. With no qualifying rank, bold mode returns null
     * while plain mode returns the placeholder string.
     */
    public static String getRankText(Context ctx, Profile user, boolean bold) {
        RankInfo rankInfo = BadgeUtils.getRankInfo(user);

        if (null == rankInfo.key) {
            if (bold) {
                return null;
            }
            return ctx.getString(R.string.leaderboard_rank_placeholder);
        }

        // The first two letters select period and scope; the third, checked below, decides between
        // percent and rank formatting.
        String key			= rankInfo.key.substring(0, 2);
        String linkText		= "";
        int rankDescTextId	= 0;

        switch (key) {
            case "wc":
                rankDescTextId = R.string.leaderboard_rank_country_week;
                break;

            case "mc":
                rankDescTextId = R.string.leaderboard_rank_country_month;
                break;

            case "wt":
                rankDescTextId = R.string.leaderboard_rank_week;
                break;

            case "mt":
                rankDescTextId = R.string.leaderboard_rank_month;
                break;
        }

        String rankNumber;

        // The casts assume percent keys hold Float values and rank keys hold Integer values, the
        // two types pickBestRank distinguishes.
        if (rankInfo.key.endsWith("p")) {
            if (bold) {
                rankNumber = ctx.getString(R.string.leaderboard_percent_format_bold, (Float) rankInfo.value);
            } else {
                rankNumber = ctx.getString(R.string.leaderboard_percent_format, (Float) rankInfo.value);
            }
        } else {
            if (bold) {
                rankNumber = ctx.getString(R.string.leaderboard_rank_format_bold, (Integer) rankInfo.value);
            } else {
                rankNumber = ctx.getString(R.string.leaderboard_rank_format, (Integer) rankInfo.value);
            }
        }

        if (rankInfo.key.contains("c")) {
            // Country names come from a second array read at the same index, so country_codes and
            // country_names must stay parallel. The rank's country code must also appear in
            // country_codes, since indexOf otherwise returns -1 and the array access throws.
            List<String>	countryCodes= Arrays.asList(ctx.getResources().getStringArray(R.array.country_codes));
            int				index		= countryCodes.indexOf(user.getRank().getCountryCode().toUpperCase(Locale.ROOT));
            String			countryName	= ctx.getResources().getStringArray(R.array.country_names)[index];

            linkText = ctx.getString(rankDescTextId, rankNumber, countryName);
        } else {
            linkText = ctx.getString(rankDescTextId, rankNumber);
        }

        return linkText;
    }

    /**
     * Maps a tier name to its localised status string through the application instance; null or
     * any unrecognised name gives an empty string.
     */
    private static String getStatusLabel(String level) {
        if (null == level) {
            return "";
        }

        String	statusLabel	= null;

        switch (level) {
            case "bronze":
                statusLabel= App.getInstance().getString(R.string.profile_status_bronze);
                break;

            case "silver":
                statusLabel= App.getInstance().getString(R.string.profile_status_silver);
                break;

            case "gold":
                statusLabel= App.getInstance().getString(R.string.profile_status_gold);
                break;

            case "platinum":
                statusLabel= App.getInstance().getString(R.string.profile_status_platinum);
                break;
        }

        if (null == statusLabel) {
            statusLabel= "";
        }

        return statusLabel;
    }
    /**
     * Replaces the shared icon cache so the next getIcon call reloads drawables from resources.
     */
    public static void clearDrawableCache() {
        Badge.drawableCache = new SparseArray<>();
    }
    /**
     * Fills the progress bar and labels with the user's progress toward the next level that
     * carries a status. When nextLevelWithStatus returns null the bar is full and the current
     * status is shown as platinum. Otherwise progress is the larger of two percentages, one by
     * level number and one by XP, each measured from the current level's start to the next status
     * level's start. detailsLabel may be null and is then left alone.
     */
    public static void bindLevelProgress(User user, ProgressBar progressBar, TextView statusLabel, TextView nextLabel, TextView detailsLabel) {
        int		level		= user.getLevel();
        int		xp			= user.getXp();
        int		percent		= 0;
        String	status		= "";
        String	nextStatus	= "";
        // The level table comes from the application's getAdManager call, typed as a
        // CourseRepository.
        CourseRepository	courseRepo	= App.getInstance().getAdManager();
        Level	nextLevel	= courseRepo.nextLevelWithStatus(level);

        if (null == nextLevel) {
            percent		= 100;
            status		= "platinum";
        } else {
            int nextLevelNumber	= nextLevel.getNumber();
            // The XP threshold for the next status level is the max XP of the level that levelAt
            // returns for the number just below it.
            int nextLevelXp		= courseRepo.levelAt(nextLevel.getNumber() - 1).getMaxXp();
            		nextStatus	= nextLevel.getStatus();
            Level	currentLevel= courseRepo.getLevel(level);
            // Used when getLevel finds no entry for the user's level: progress is then measured
            // from level 1 and 0 XP, and the current status stays empty.
            int		currentLevelNumber	= 1;
            int		currentLevelXp		= 0;

            if (null != currentLevel) {
                currentLevelNumber	= currentLevel.getNumber();
                status				= currentLevel.getStatus();

                if (currentLevelNumber > 1) {
                    currentLevelXp = courseRepo.levelAt(currentLevelNumber - 1).getMaxXp();
                }
            }

            int	levelProgress	= (int) (((level - currentLevelNumber) * 100.0f) / (nextLevelNumber - currentLevelNumber));
            int	xpProgress		= (int) (((xp - currentLevelXp) * 100.0f) / (nextLevelXp - currentLevelXp));
            // Example: level 7 with current number 5 and next number 10 gives 40; XP 1500 between
            // 1000 and 2000 gives 50, so the bar shows 50.
            percent = Math.max(levelProgress, xpProgress);
        }

        progressBar.setProgress(percent);
        statusLabel.setText(getStatusLabel(status));
        nextLabel.setText(getStatusLabel(nextStatus));

        if (null != detailsLabel) {
            if (null == nextLevel) {
                detailsLabel.setText("");
            } else {
                Resources	res	= App.getInstance().getResources();
                // Levels still to go, used both to pick the plural form and as the first format
                // argument beside the next status name.
                int			remaining	= nextLevel.getNumber() - level;

                detailsLabel.setText(res.getQuantityString(R.plurals.profile_status_text, remaining, remaining,
                    getStatusLabel(nextLevel.getStatus())));
            }
        }
    }

    /**
     * Parsed badge state: tier name, moderator bit flags 2, 4 and 8, and the pro mark. The colour,
     * icon and label getters all rank a moderator flag above pro.
     */
    public static class Badge {
        private String tier;
        private int accessFlags;
        private boolean pro;
        private String label;
        /**
         * Shared by every Badge and keyed by drawable resource id, so each icon is loaded once
         * until clearDrawableCache runs.
         */
        private static SparseArray<Drawable> drawableCache = new SparseArray<>();
        
        /**
         * Returns null for a resource id of 0 or below. mutate gives the cached drawable its own
         * state, so changes made through a chip span do not alter other drawables loaded from the
         * same resource; the cached object itself is still shared by all badges.
         */
        private Drawable loadDrawable(Context ctx, int resId) {
            Drawable	drawable;

            if (resId > 0) {
                drawable = drawableCache.get(resId);

                if (null == drawable) {
                    drawable = ContextCompat.getDrawable(ctx, resId).mutate();
                    drawableCache.put(resId, drawable);
                }
            } else {
                drawable = null;
            }

            return drawable;
        }
        /**
         * Checks bits 8, 4 and 2 in that order through User.hasAccessLevel, then pro; returns 0
         * when none apply.
         */
        public int getBackgroundColor(Context ctx) {
            if (accessFlags > 0) {
                if (User.hasAccessLevel(accessFlags, 8)) {
                    return ContextCompat.getColor(ctx, R.color.mod_badge_platinum_color);
                } else if (User.hasAccessLevel(accessFlags, 4)) {
                    return ContextCompat.getColor(ctx, R.color.mod_badge_gold_color);
                } else if (User.hasAccessLevel(accessFlags, 2)) {
                    return ContextCompat.getColor(ctx, R.color.mod_badge_color);
                }
            }
            if (pro) {
                return ContextCompat.getColor(ctx, R.color.pro_badge_color);
            }
            return 0;
        }

        public Drawable getIcon(Context ctx) {
            int drawableId = 0;

            // Only bit 4 selects an icon; parseBadge sets it for both gold_mod and platinum_mod,
            // while plain mod and pro-only badges get none.
            if (User.hasAccessLevel(accessFlags, 4)) {
                drawableId = R.drawable.badge_gold_mod_span;
            }

            return loadDrawable(ctx, drawableId);
        }

        public int getAccessFlags() {
            return accessFlags;
        }

        public String getTier() {
            return tier;
        }

        public int getTextColor(Context ctx) {
            if (accessFlags > 0) {
                return ContextCompat.getColor(ctx, R.color.mod_badge_text_color);
            }
            return ContextCompat.getColor(ctx, R.color.pro_badge_text_color);
        }

        /**
         * A set label overrides the defaults; any moderator flag gives Mod even when pro is also
         * set.
         */
        public String getLabel(Context ctx) {
            if (null != label) {
                return label;
            }
            if (accessFlags > 0) {
                return "Mod";
            } else if (pro) {
                return "PRO";
            }
            return null;
        }
        public boolean isMod() {
            return accessFlags > 0;
        }
        public boolean isPro() {
            return pro;
        }

        /**
         * getBadgedName uses this to decide whether to add a chip at all.
         */
        public boolean hasBadge() {
            return accessFlags > 0 || pro || null != label;
        }
    }

    /**
     * Best rank found by getRankInfo: key is one of the eight three-letter codes or null, and
     * value keeps whatever Number the UserRank getter returned.
     */
    public static class RankInfo {
        private String key;
        private Number value;

        public String getKey() {
            return key;
        }

        public Number getValue() {
            return value;
        }
    }
}
