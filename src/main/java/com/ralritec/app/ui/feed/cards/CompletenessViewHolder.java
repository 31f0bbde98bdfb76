/*
 * Renders a profile highlights card: education, work, certificate and project counts, trimmed
 * skill and badge grids, XP level, pro/mod status and leaderboard rank. It adds a
 * profile-completeness panel only when the highlighted profile is the signed-in user's. onBind
 * casts its item to Highlights and keeps it, because the skill, badge and completeness-link
 * callbacks built in the constructor read the profile from that field when tapped. Expansion lives
 * per holder in expanded, flipped by onClick and rendered by toggleExpanded and
 * refreshCompleteness. The two static fields form a hide timer shared by every instance, so a
 * just-completed profile's panel lingers for about a minute.
 */
package com.ralritec.app.ui.feed.cards;

import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.actions.DisplayUtils;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.deeplink.DeepLinkRouter;
import com.ralritec.app.ui.profile.badges.AchievementAdapter;
import com.ralritec.app.ui.profile.badges.StandaloneBadgesFragment;
import com.ralritec.app.ui.profile.completeness.CompletenessAdapter;
import com.ralritec.app.ui.profile.skills.ManageSkillsFragment;
import com.ralritec.app.ui.profile.skills.SkillsAdapter;
import com.ralritec.app.ui.profile.skills.ViewSkillsFragment;
import com.ralritec.app.theme.ColorUtils;
import app.bundle.BundleBuilder;
import app.courses.EventBus;
import com.ralritec.core.models.Achievement;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.Skill;
import com.ralritec.core.models.User;
import com.ralritec.core.models.profile.Education;
import com.ralritec.core.models.profile.Highlights;
import com.ralritec.core.models.profile.ProfileCompleteness;
import com.ralritec.core.models.profile.WorkExperience;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class CompletenessViewHolder extends FeedItemViewHolder {
    private RecyclerView contentList;
    private Highlights highlights;
    private ImageView expandButton;
    private ProgressBar completenessProgress;
    private TextView titleInfoText, levelText, projectCountText, lastEducationText, lastCompanyText, lastCertificateText, proModText, leaderboardText;
    /**
     * Per-holder expansion flag. It starts false and is flipped only in onClick. It decides the
     * arrow angle and whether a fully complete link list stays visible.
     */
    private boolean expanded;
    /**
     * Assigned only when the bound profile is the signed-in user's; toggleExpanded does nothing
     * while it is still null.
     */
    private ProfileCompleteness completeness;
    private View completenessView, feedFooter, lastEducationContainer, lastCompanyContainer, lastCertificateContainer, projectCountContainer, proModGroup, skillsGroup, leaderboardGroup;
    private CardView highlightsCard;
    /**
     * Static, so it is shared by every instance for the life of the process. It becomes true once
     * an incomplete profile has been bound, which keeps the panel visible after it reaches 100%.
     */
    private static boolean dismissedRecently;
    /**
     * Static deadline in epoch milliseconds for keeping a completed panel on screen; 0 means no
     * deadline is running.
     */
    private static long dismissUntil;
    private CompletenessAdapter linksAdapter;
    private RecyclerView skillsList;
    private RecyclerView badgesList;
    private SkillsAdapter skillsAdapter;
    private AchievementAdapter badgesAdapter;

    public CompletenessViewHolder(View itemView, FeedActions actions) {
        super(itemView, actions);

        completenessView = itemView.findViewById(R.id.feed_completeness);
        // The completeness panel, the highlights card, the see-more button and the expand button
        // all report to onClick. Only the panel and the expand button are handled here; the other
        // two go to the base class.
        completenessView.setOnClickListener(this);

        lastEducationText = (TextView) itemView.findViewById(R.id.last_education_text);
        lastCompanyText = (TextView) itemView.findViewById(R.id.last_company_text);
        lastCertificateText = (TextView) itemView.findViewById(R.id.last_certificate_text);
        projectCountText = (TextView) itemView.findViewById(R.id.project_count_text);
        lastEducationContainer = itemView.findViewById(R.id.last_education_container);
        lastCompanyContainer = itemView.findViewById(R.id.last_company_container);
        lastCertificateContainer = itemView.findViewById(R.id.last_certificate_container);
        skillsGroup = itemView.findViewById(R.id.skills_content_group);

        levelText = (TextView) itemView.findViewById(R.id.level_text);
        proModText = (TextView) itemView.findViewById(R.id.pro_mod_text_view);
        proModGroup = itemView.findViewById(R.id.pro_mod_group);
        leaderboardText = (TextView) itemView.findViewById(R.id.leaderboard_text_view);

        projectCountContainer = itemView.findViewById(R.id.project_count_container);

        feedFooter = itemView.findViewById(R.id.feed_footer);
        leaderboardGroup = itemView.findViewById(R.id.leaderboard_group);
        highlightsCard = (CardView) itemView.findViewById(R.id.feed_highlights);
        highlightsCard.setOnClickListener(this);

        itemView.findViewById(R.id.see_more_button).setOnClickListener(this);

        // Tints each row icon with the theme's secondary text colour attribute.
        ColorUtils.tintImageView((ImageView) itemView.findViewById(R.id.last_company_image_view), R.attr.textColorSecondary);
        ColorUtils.tintImageView((ImageView) itemView.findViewById(R.id.last_education_image_view), R.attr.textColorSecondary);
        ColorUtils.tintImageView((ImageView) itemView.findViewById(R.id.last_certificate_image_view), R.attr.textColorSecondary);
        ColorUtils.tintImageView((ImageView) itemView.findViewById(R.id.project_count_image_view), R.attr.textColorSecondary);
        ColorUtils.tintImageView((ImageView) itemView.findViewById(R.id.xp_icon), R.attr.textColorSecondary);
        ColorUtils.tintImageView((ImageView) itemView.findViewById(R.id.pro_mod_icon), R.attr.textColorSecondary);
        ColorUtils.tintImageView((ImageView) itemView.findViewById(R.id.leaderboard_icon), R.attr.textColorSecondary);

        Function0<Unit> openSkillsAction = () -> {
            openSkills();
            return Unit.INSTANCE;
        };
        // The same action is passed for both skill-adapter callbacks, so either one leads to
        // openSkills.
        skillsAdapter = new SkillsAdapter(true, openSkillsAction, openSkillsAction);

        // A tapped badge opens the badges screen with that badge selected; the second callback
        // passes null, opening it with no selection.
        badgesAdapter = new AchievementAdapter(true, achievement -> {
            openBadges(achievement);
            return Unit.INSTANCE;
        }, () -> {
            openBadges(null);
            return Unit.INSTANCE;
        });
        skillsList = itemView.findViewById(R.id.highlights_skills_recycler_view);
        // Nested scrolling is off so the inner grids move with the outer feed list rather than
        // scrolling on their own.
        skillsList.setNestedScrollingEnabled(false);
        skillsList.setAdapter(skillsAdapter);

        badgesList = itemView.findViewById(R.id.highlights_badges_recycler_view);
        badgesList.setNestedScrollingEnabled(false);
        badgesList.setAdapter(badgesAdapter);

        completenessProgress = (ProgressBar) itemView.findViewById(R.id.completeness_progress_view);
        titleInfoText = (TextView) itemView.findViewById(R.id.title_info_text_view);
        // Made focusable in touch mode so that the requestFocus call in refreshCompleteness can
        // take focus.
        titleInfoText.setFocusableInTouchMode(true);
        contentList = (RecyclerView) itemView.findViewById(R.id.recycler_view);
        expandButton = (ImageView) itemView.findViewById(R.id.completeness_expand_button);
        expandButton.setOnClickListener(this);

        // A tapped completeness item first registers the highlighted profile with the EventBus. It
        // then opens the item's link through a DeepLinkRouter on the current activity. highlights
        // must already have been set by onBind.
        linksAdapter = new CompletenessAdapter(item -> {
            EventBus.getInstance().register(highlights.getProfile());

            DeepLinkRouter router = new DeepLinkRouter(App.getInstance().getCurrentActivity());
            router.open(item.getLink());
        });

        contentList.setAdapter(linksAdapter);
        contentList.setNestedScrollingEnabled(false);
    }

    /**
     * Counts how many badge cells fit across the screen, each cell being the badge size plus the
     * virtual gap on both sides. For example, a 1080 px screen with 120 px badges and a 12 px gap
     * gives 1080 / 144 = 7.5, truncated to 7. The same count also sets the skills grid span.
     */
    private int badgesPerRow() {
        float hGap = badgesList.getResources().getDimensionPixelSize(R.dimen.profile_badge_virtual_gap);
        int itemWidth = badgesList.getResources().getDimensionPixelSize(R.dimen.profile_badge_size);

        // how many badges fit across the screen width
        Point screenSize = DisplayUtils.getScreenSize(getContext());

        return (int) (screenSize.x / (itemWidth + hGap * 2f));
    }

    /**
     * Hides the link list only when it is collapsed and the profile is at 100% or more; an
     * incomplete profile always shows it. The method also moves focus to the title and passes the
     * expanded flag to the links adapter's setLoading.
     */
    private void refreshCompleteness() {
        int visibility = !expanded && completeness.getPercentage() >= 100 ? View.GONE : View.VISIBLE;
        contentList.setVisibility(visibility);

        titleInfoText.requestFocus();
        linksAdapter.setLoading(expanded);
    }

    /**
     * Returns an empty string for non-moderators. Otherwise it checks access flag 8 before flag 4,
     * so a badge carrying both gets the platinum label, and one with neither gets the plain
     * moderator label.
     */
    private String moderatorLabel(BadgeUtils.Badge badge) {
        if (!badge.isMod()) return "";

        if (User.hasAccessLevel(badge.getAccessFlags(), 8)) {
            return getContext().getString(R.string.profile_skills_platinum_mod);
        } else if (User.hasAccessLevel(badge.getAccessFlags(), 4)) {
            return getContext().getString(R.string.profile_skills_gold_mod);
        }

        return getContext().getString(R.string.profile_skills_mod);
    }

    /**
     * Trace: a bind at 80% sets dismissedRecently. The first bind at 100% sets dismissUntil to now
     * + 60000, and binds within that minute keep the panel visible. The first bind after the
     * minute clears both fields, and onBind then hides the panel. A profile already at 100% when
     * first bound never sets the flag, so its panel stays hidden.
     */
    private void updateHideTimer() {
        if (completeness.getPercentage() < 100) {
            dismissedRecently = true;
        } else if (dismissedRecently && dismissUntil == 0) {
            // Keep showing the completed card for one more minute
            dismissUntil = System.currentTimeMillis() + 60000;
        }

        // Runs after the branch above on every call, so an expired deadline is cleared in the same
        // bind that notices it.
        if (dismissUntil > 0 && dismissUntil < System.currentTimeMillis()) {
            dismissedRecently = false;
            dismissUntil = 0;
        }
    }

    /**
     * Opens StandaloneBadgesFragment for the highlighted profile under key "id". It adds
     * "argSelectedBadgeId" only when a specific badge was tapped.
     */
    private void openBadges(Achievement achievement) {
        BundleBuilder bundle = new BundleBuilder();
        bundle.putInt("id", highlights.getProfile().getId());
        if (achievement != null) {
            bundle.putInt("argSelectedBadgeId", achievement.getId());
        }

        App.getInstance().getCurrentActivity().openActivityWithArgs(StandaloneBadgesFragment.class, bundle.getBundle());
    }

    /**
     * The signed-in user's own profile opens ManageSkillsFragment with no arguments; any other
     * profile opens ViewSkillsFragment with its id and name.
     */
    private void openSkills() {
        if (App.getInstance().getUserManager().getUserId() == highlights.getProfile().getId()) {
            App.getInstance().getCurrentActivity().openActivity(ManageSkillsFragment.class);
        } else {
            BaseActivity activity = App.getInstance().getCurrentActivity();
            BundleBuilder bundle = new BundleBuilder();
            bundle.putInt("profile_id", highlights.getProfile().getId());
            bundle.putString("profile_name", highlights.getProfile().getName());

            activity.openActivityWithArgs(ViewSkillsFragment.class, bundle.getBundle());
        }
    }

    /**
     * Expects expanded to have been flipped already, as onClick does. It animates the arrow to
     * 180° when expanded and to 0 when collapsed, then re-applies list visibility. With no
     * completeness bound it returns early, though the flag has still changed.
     */
    public void toggleExpanded() {
        if (completeness == null) return;

        float rotation = expanded ? 180 : 0;
        expandButton.animate().rotation(rotation);

        refreshCompleteness();
    }

    @Override
    public void onBind(Object item) {
        super.onBind(item);

        Context context = itemView.getContext();
        // The item must be a Highlights or this cast throws ClassCastException; the field is kept
        // for the click callbacks.
        highlights = (Highlights) item;
        Education lastEducation = highlights.getEducation();
        if (lastEducation != null) {
            String format = lastEducationText.getContext().getString(R.string.format_title_company);
            // Fills the shared title-company format with the degree and the school name and
            // renders it as HTML; getSchool() must not return null once an education exists.
            String text = String.format(format, lastEducation.getDegree(), lastEducation.getSchool().getName());
            lastEducationText.setText(Html.fromHtml(text));

            lastEducationContainer.setVisibility(View.VISIBLE);
        } else {
            lastEducationContainer.setVisibility(View.GONE);
        }

        WorkExperience lastWork = highlights.getExperience();
        if (lastWork != null) {
            String format = lastCompanyText.getContext().getString(R.string.format_title_company);
            String text = String.format(format, lastWork.getPosition(), lastWork.getCompany().getName());
            lastCompanyText.setText(Html.fromHtml(text));

            lastCompanyContainer.setVisibility(View.VISIBLE);
        } else {
            lastCompanyContainer.setVisibility(View.GONE);
        }

        // The certificate and project rows appear only for counts above zero. The count both picks
        // the plural form and fills the format, so counts 1 and 3 can use different quantity
        // strings.
        if (highlights.getCertificateCount() > 0) {
            String text = context.getResources().getQuantityString(R.plurals.format_certificate_count, highlights.getCertificateCount(), highlights.getCertificateCount());
            lastCertificateText.setText(Html.fromHtml(text));

            lastCertificateContainer.setVisibility(View.VISIBLE);
        } else {
            lastCertificateContainer.setVisibility(View.GONE);
        }

        if (highlights.getProjectCount() > 0) {
            String text = context.getResources().getQuantityString(R.plurals.format_project_count, highlights.getProjectCount(), highlights.getProjectCount());
            projectCountText.setText(Html.fromHtml(text));

            projectCountContainer.setVisibility(View.VISIBLE);
        } else {
            projectCountContainer.setVisibility(View.GONE);
        }

        Profile profile = highlights.getProfile();

        // With 7 badges per row itemLimit is 6, with 5 per row it is 4, and with 10 per row it
        // stays 6.
        int itemCount = badgesPerRow();
        int itemLimit = Math.min(itemCount - 1, 6);

        ((GridLayoutManager) badgesList.getLayoutManager()).setSpanCount(itemCount);

        // show at most six items, one less than fits in a row
        List<Achievement> badgesToShow;
        // subList gives a view of the first itemLimit entries. For example, 9 badges with
        // itemLimit 6 shows six and sets hasMoreItems to true.
        if (highlights.getBadges().size() > itemLimit) {
            badgesToShow = highlights.getBadges().subList(0, itemLimit);
        } else {
            badgesToShow = highlights.getBadges();
        }

        badgesAdapter.setHasMoreItems(badgesToShow.size() < highlights.getBadges().size());
        badgesAdapter.setAchievements(badgesToShow);

        // Skills are updated only when a profile is present; with a null profile the skills group
        // keeps whatever an earlier bind left.
        if (profile != null) {
            if (highlights.getSkills() != null && !highlights.getSkills().isEmpty()) {
                ((GridLayoutManager) skillsList.getLayoutManager()).setSpanCount(itemCount);

                List<Skill> skillsToShow;
                if (highlights.getSkills().size() > itemLimit) {
                    skillsToShow = highlights.getSkills().subList(0, itemLimit);
                } else {
                    skillsToShow = highlights.getSkills();
                }

                skillsAdapter.setSkills(skillsToShow);
                // Uses the same itemLimit as the badges, so both grids are trimmed to the same
                // count.
                skillsAdapter.setShowMore(highlights.getSkills().size() > itemLimit);

                skillsGroup.setVisibility(View.VISIBLE);
            } else {
                skillsGroup.setVisibility(View.GONE);
            }
        }
        // Any profile other than the signed-in user's, or no profile, gets the generic layout: no
        // completeness panel, the footer shown, and the smaller bottom margin.
        if (profile == null || profile.getId() != App.getInstance().getUserManager().getUserId()) {
            // Generic highlights
            ((ViewGroup.MarginLayoutParams)highlightsCard.getLayoutParams()).bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.card_padding_fix_1dp);
            completenessView.setVisibility(View.GONE);
            feedFooter.setVisibility(View.VISIBLE);
        } else {
            // Profile highlights
            ((ViewGroup.MarginLayoutParams)highlightsCard.getLayoutParams()).bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.card_padding_highlights_fix_shadow);
            // Returning here on a null completeness also skips the level, pro/mod and leaderboard
            // updates at the end of this method.
            completeness = highlights.getCompleteness();
            if (completeness == null) return;

            // Must run before the visibility decision below, which reads the dismissedRecently
            // value this call updates.
            updateHideTimer();
            completenessProgress.setProgress(completeness.getPercentage());
            linksAdapter.setItems(completeness.getItems());

            // Sets the arrow straight to its expanded angle on rebind, without the animation that
            // toggleExpanded uses.
            if (expanded) {
                expandButton.setRotation(180);
            }

            refreshCompleteness();

            titleInfoText.setVisibility(View.VISIBLE);
            titleInfoText.setText(context.getString(R.string.profile_completeness_title_format, completeness.getLevel()));
            feedFooter.setVisibility(View.GONE);
            // Hidden only when the profile is at 100% or more and no hide timer is holding it;
            // 100% with dismissedRecently true stays visible.
            completenessView.setVisibility(!dismissedRecently && completeness.getPercentage() >= 100 ? View.GONE : View.VISIBLE);
        }

        if (profile != null) {
            levelText.setText(Html.fromHtml(levelText.getResources().getString(R.string.highlights_xp_level_format, profile.getXp(), profile.getLevel())));

            BadgeUtils.Badge badge = BadgeUtils.parseBadge(profile.getBadge());
            // proModGroup is only ever made visible here. A badge with neither pro nor mod hides
            // the group.
            if (badge != null && (badge.isPro() || badge.isMod())) {
                SpannableStringBuilder string = new SpannableStringBuilder();
                // The pro label comes first. The bullet separator is added only when text already
                // precedes the moderator label, giving "<pro> • <mod>", or just one of them.
                String sep = " \u2022 ";
                if (badge.isPro()) {
                    String proString = proModText.getResources().getString(R.string.status_pro);
                    string.append(proString);
                }

                if (badge.isMod()) {
                    String modString = moderatorLabel(badge);

                    boolean addSep = string.length() > 0;
                    if (addSep) string.append(sep);

                    string.append(modString);
                }

                proModText.setText(string.toString());
                proModGroup.setVisibility(View.VISIBLE);
            } else {
                proModGroup.setVisibility(View.GONE);
            }

            // A null rank text clears the label and hides the leaderboard row.
            String leaderboardStatus = BadgeUtils.getRankText(leaderboardText.getContext(), profile, true);
            leaderboardText.setText(leaderboardStatus == null ? null : Html.fromHtml(leaderboardStatus));
            leaderboardGroup.setVisibility(leaderboardStatus == null ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The panel and the arrow both flip expanded before toggleExpanded renders it; every other
        // view id falls through to the base handler.
        switch (v.getId()) {
            case R.id.feed_completeness:
            case R.id.completeness_expand_button:
                expanded = !expanded;
                toggleExpanded();
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
