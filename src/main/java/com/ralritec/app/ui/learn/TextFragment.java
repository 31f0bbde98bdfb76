/*
 * Shows one text lesson page, or a subscription prompt in its place when the lesson is pro and the
 * user's pro access is not active. Lesson content is built by ContentViewLayoutBuilder, and its
 * run-code callbacks lead to a code session. The toolbar menu offers discussion, share, copy link,
 * text size and bookmark. The discussion badge count and the bookmark state come from web requests
 * and are kept in static caches that every instance of this fragment shares. One-time tap-target
 * hints for the run-code button and the discuss action are triggered from view creation, menu
 * creation and visibility changes. Whether a hint has been shown is stored in app preferences.
 */
package com.ralritec.app.ui.learn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.content.format.ContentViewLayoutBuilder;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.common.dialog.TextSizeDialog;
import com.ralritec.app.ui.discussion.DiscussionFragment;
import com.ralritec.app.ui.playground.CodeSession;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.views.ActionMenuItemBadgeView;
import com.ralritec.app.views.NonFocusingScrollView;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.web.DiscussionPostResult;
import com.ralritec.core.web.GetUserLessonResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import app.courses.ConnectionLiveData;
import app.bundle.BundleBuilder;
import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import kotlin.Unit;

public class TextFragment extends LessonFragmentBase {
    private Snackbar connectionSnackbar;
    boolean showAds;
    private float fontSizeSp;
    private ContentViewLayoutBuilder contentView;
    private boolean showcaseShown;
    private View runCodeButton;

    /**
     * Static cache shared by all instances and kept for the life of the process, keyed by the
     * combined lesson-and-course tag string and holding the tagged discussion count.
     */
    private static Dictionary<String, Integer> tagCountCache;
    /**
     * Null means the bookmark state is not known yet. It is reset to null whenever the page is
     * hidden, then filled again from bookmarkCache or from the server.
     */
    private Boolean bookmarked;
    /**
     * Static cache keyed by lesson id, so a state fetched for one page is reused when another page
     * for the same lesson opens.
     */
    private static SparseArray<Boolean> bookmarkCache;

    /**
     * Runs from onCreateView, onCreateOptionsMenu and setUserVisibleHint. Once showcaseShown is
     * set, later calls skip the first branch and may fall through to the discussion hint.
     */
    private void maybeShowShowcase() {
        View root = getView();
        if (root == null || !canAutoOpenComments()) return;

        // Check showcase_try_it_yourself
        if (!showcaseShown && runCodeButton != null && runCodeButton.getVisibility() == View.VISIBLE
                && !getApp().getPreferences().getBoolean2("showcase_try_it_yourself", false)) {

            int[] lessonLocation = new int[2];
            runCodeButton.getLocationInWindow(lessonLocation);

            // The button's top must sit above 90% of the root's height. With a 1000 px root, a
            // button at y 900 or lower is skipped and can be checked again later.
            if (!isVisible() || lessonLocation[1] >= root.getHeight() * 4.5f / 5f)
                return;

            showcaseShown = true;

            // The stored count starts at 1 by default. The first qualifying view raises it to 2
            // and returns, so the hint appears on a later qualifying view in another fragment
            // instance.
            int showcaseCount = getApp().getPreferences().getInt("showcase_try_it_yourself_count", 1);
            if (showcaseCount < 2) {
                // count how many times the "try it yourself" button was visible
                getApp().getPreferences().setInt("showcase_try_it_yourself_count", showcaseCount+1);
                return;
            }

            // Posting delays the hint until after the current layout pass. The conditions are
            // checked again because the fragment may have changed in the meantime.
            root.post(new Runnable() {
                @Override
                public void run() {
                    if (!canAutoOpenComments() || runCodeButton == null)
                        return;

                    getApp().getPreferences().setBoolean("showcase_try_it_yourself", true);
                    suppressInterstitial();
                    final TapTarget builder = TapTarget.forView(
                            runCodeButton,
                            getString(R.string.lesson_run_code_showcase_title),
                            getString(R.string.lesson_run_code_showcase_message)
                    );
                    builder.outerCircleColorInt(ColorUtils.resolveThemeColor(getContext(), R.attr.colorAccent));
                    builder.drawShadow(true);
                    builder.tintTarget(false);
                    builder.targetRadius(60);
                    addPendingCallback(
                            TapTargetView.showFor(getActivity(), builder, new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    runCodeButton.performClick();
                                }
                            })
                    );
                }
            });
        }

        // Show the discussion showcase from the third lesson of the first module on
        else if (!getApp().getPreferences().getBoolean2("showcase_lesson_discussion", false) &&
                getCourseSession().getCourse().getModule(0).getLessons().indexOf(getLessonArgs().getLesson()) >= 2) {
            root.post(new Runnable() {
                @Override
                public void run() {
                    final View target = getAppActivity().getToolbar().findViewById(R.id.action_discuss);
                    // The toolbar item may not be present yet. In that case nothing is stored, so
                    // a later call can try again.
                    if (target != null) {

                        if(!canAutoOpenComments())
                            return;

                        getApp().getPreferences().setBoolean("showcase_lesson_discussion", true);
                        suppressInterstitial();
                        final TapTarget builder = TapTarget.forToolbarMenuItem(
                                getAppActivity().getToolbar(),
                                R.id.action_discuss,
                                getString(R.string.lesson_discuss_showcase_title),
                                getString(R.string.lesson_discuss_showcase_message)
                        );
                        builder.outerCircleColorInt(ColorUtils.resolveThemeColor(getContext(), getAppActivity().isDarkTheme() ?
                                R.attr.colorAccent : R.attr.colorPrimary));
                        builder.drawShadow(true);
                        addPendingCallback(
                                TapTargetView.showFor(getActivity(), builder, new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        super.onTargetClick(view);
                                        target.performClick();
                                    }
                                })
                        );
                    }
                }
            });
        }
    }

    /**
     * The link is built from the course alias and the lesson id and ends with a slash; share and
     * copy-link both use it.
     */
    private String buildShareUrl() {
        int lessonId = getLessonArgs().getLessonId();
        return "https://www.course-portal.example/learn/" + getCourseSession().getCourse().getAlias() + '/' + lessonId + '/';
    }

    /**
     * A language is kept only if it is in the code_editor_languages resource or is html, css, js
     * or jsx. A null or unknown language falls back to the course's language.
     */
    private void tryCode(int codeExampleId, String language) {
        String defaultLanguage = getCourseSession().getCourse().getLanguage();
        if (language != null) {
            List<String> languageArray = new ArrayList<>(
                    Arrays.asList(getResources().getStringArray(R.array.code_editor_languages)));
            Collections.addAll(languageArray, "html", "css", "js", "jsx");
            if (!languageArray.contains(language))
                language = defaultLanguage;
        } else {
            language = defaultLanguage;
        }

        getApp().getEventsLogger().logEvent("lesson_try_code");
        navigateToDestination(CodeSession.forSampleWithLanguage(codeExampleId, language));
    }

    /**
     * Skips the call while a snackbar from this fragment is still showing, so repeated disconnects
     * do not stack snackbars.
     */
    private void showNoConnectionSnackbar() {
        if (connectionSnackbar != null && connectionSnackbar.isShown())
            return;

        View root = getView();
        if (root != null) {
            (connectionSnackbar = Snackbar.make(root, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT)).show();
        }
    }

    /**
     * For shortcut lessons the method returns without setting the badge. A lesson with no tags
     * gets 0. On a cache miss, the badge changes only when the request succeeds while the fragment
     * is still alive.
     */
    private void updateDiscussBadge(ActionMenuItemBadgeView actionView) {
        if (getLessonArgs().isShortcut()) return;

        int count = 0;
        if (tagCountCache == null)
            tagCountCache = new Hashtable<>();

        String lessonTags = getLessonArgs().getLesson().getTags();
        if (!StringUtils.isEmpty(lessonTags)) {

            // Combine lesson tags with course tags
            String courseTags = getCourseSession().getCourse().getTags();
            String allLessonTags = lessonTags + " " + courseTags;
            if (!StringUtils.isEmpty(allLessonTags)) {
                Integer cachedCount = tagCountCache.get(allLessonTags);
                if (cachedCount == null) {
                    getApp().getWebService().request(DiscussionPostResult.class, "Discussion/GetTaggedCount",
                            ParamMap.create()
                                    .add("tags", allLessonTags),
                            (result) -> {
                                if (result.isSuccessful()) {
                                    tagCountCache.put(allLessonTags, result.getCount());
                                    if (isAlive()) {
                                        actionView.setCount(result.getCount());
                                    }
                                }
                            });
                    return;
                } else {
                    actionView.setCount(cachedCount);
                    return;
                }
            }
        }

        actionView.setCount(count);
    }

    /**
     * The item stays disabled until the state is known. The success callback invalidates the
     * options menu, and onCreateOptionsMenu then calls this method again, this time with
     * bookmarked set.
     */
    private void updateBookmarkIcon(MenuItem menuItem) {
        if(bookmarkCache == null)
            bookmarkCache = new SparseArray<>();

        int lessonId = getLessonArgs().getLessonId();
        if(bookmarked == null)
            bookmarked = bookmarkCache.get(lessonId);

        if(bookmarked != null) {
            menuItem.setIcon(bookmarked ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp);
            menuItem.setEnabled(true);
            return;
        }

        menuItem.setEnabled(false);
        getApp().getWebService().request(GetUserLessonResult.class, "IsLessonBookmarked",
                ParamMap.create()
                        .add("id", lessonId)
                        .add("type", 3),
                (result) -> {
                    if (result.isSuccessful()) {
                        bookmarkCache.put(lessonId, result.isBookmarked());
                        bookmarked = result.isBookmarked();
                        if(isAlive())
                            getActivity().invalidateOptionsMenu();
                    }
                });
    }

    /**
     * A stored size of 0 means the user has not chosen one, so the default from onCreate is used
     * instead.
     */
    private void applyFontSize() {
        int userFontSize = getApp().getSettings().getFontSize();
        setCurrentPosition(userFontSize == 0 ? (int) fontSizeSp : userFontSize);
    }

    @Override
    public void setCurrentPosition(int position) {
        if (contentView != null) {
            // Scale the font size by the quiz font scale percentage
            int quizFontSize = (int) (position * (this.getResources().getInteger(R.integer.quiz_font_scale_percent) / 100f));
            contentView.applyTextSize(TypedValue.COMPLEX_UNIT_SP, quizFontSize);
        }
    }

    /**
     * Applies the font size again on each page change so the text keeps the current setting.
     */
    @Override
    public void onPageChanged(int currentPosition) {
        super.onPageChanged(currentPosition);
        applyFontSize();
    }

    /**
     * Sets the local state before the request so the menu reflects the change at once, and sets it
     * back to !b if the request fails.
     */
    public void setBookmarked(boolean b) {
        getActivity().invalidateOptionsMenu();

        bookmarked = b;
        int lessonId = getLessonArgs().getLessonId();
        getApp().getWebService().request(ServiceResult.class, "BookmarkLesson",
                ParamMap.create()
                        .add("id", lessonId)
                        .add("type", 3)
                        .add("bookmark", b),
                (result) -> {
                    if (result.isSuccessful()) {
                        AppDatabase db = AppDatabase.getInstance(App.getInstance(), App.getInstance().getDbProvider());
                        if (b) {
                            // After a successful bookmark, the full lesson is fetched so it can be
                            // saved to the local database.
                            getApp().getWebService().request(GetUserLessonResult.class, "GetCourseLesson",
                                    ParamMap.create().add("id", lessonId),
                                    (userLessonResult -> {
                                        if (userLessonResult.isSuccessful()) {
                                            // The save goes ahead only if the lesson is still
                                            // bookmarked when the second response arrives, so a
                                            // quick unbookmark in between is respected.
                                            Boolean current = bookmarked != null ? bookmarked : bookmarkCache.get(lessonId);
                                            if(current != null && current) {
                                                db.saveUserLesson(userLessonResult.getLesson());
                                                App.getInstance().getExperimentHelper().cacheUserLesson(userLessonResult.getLesson());
                                            }
                                        }
                                    }));
                        } else
                            db.updateUserLessonProgress(lessonId, 3);

                        // Updated only after a successful request, so other pages never pick up a
                        // change the server refused.
                        bookmarkCache.put(lessonId, b);
                        if(isAlive()) {
                            getActivity().invalidateOptionsMenu();
                            Snackbar.make(getSnackbarAnchor(),
                                    b ? R.string.snack_added_bookmark : R.string.snack_removed_bookmark,
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        bookmarked = !b;
                        if(isAlive()) {
                            Snackbar.make(getSnackbarAnchor(),
                                    R.string.snack_no_connection,
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_text_continue) {
            ((LessonTabFragment) getParentFragment()).advanceLesson();
        } else if (v.getId() == R.id.quiz_comments_button) {
            getApp().getAnalyticsTracker().trackAction("comments_lesson_" + getLessonArgs().getLessonId());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ads are enabled unless the arguments set show_ads to false.
        showAds = getArguments().getBoolean("show_ads", true);

        setHasOptionsMenu(true);

        // The second entry of the font-size array is the default used when the user has not picked
        // a size.
        fontSizeSp = getResources().getIntArray(R.array.lesson_font_size_values_sp)[1];
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.course_lesson_menu, menu);

        // Locked means a pro lesson without active pro access; locked lessons hide or disable
        // every action except the menu itself.
        boolean locked = getLessonArgs().getLesson().isPro() && !getApp().getUserManager().isProActive();

        MenuItem discuss = menu.findItem(R.id.action_discuss);
        discuss.setVisible(!locked && isOnline());
        ActionMenuItemBadgeView discussActionView = (ActionMenuItemBadgeView) discuss.getActionView();
        if (discussActionView != null) {
            discussActionView.initialize(discuss, menu);
            updateDiscussBadge(discussActionView);
        }

        boolean isStandalone = getLessonArgs().getLesson().isStandalone();

        MenuItem bookmarkItem = menu.findItem(R.id.action_bookmark);
        // Bookmarking and sharing are offered only for standalone lessons. Discuss and bookmark
        // also require a connection.
        bookmarkItem.setVisible(!locked && isStandalone && isOnline());
        menu.findItem(R.id.action_share).setVisible(!locked && isStandalone);
        menu.findItem(R.id.action_copy_link).setEnabled(!locked && isStandalone);

        menu.findItem(R.id.action_text_size).setEnabled(!locked);

        maybeShowShowcase();

        if(isStandalone)
            updateBookmarkIcon(bookmarkItem);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_text, container, false);
        final ViewGroup textContainer = root.findViewById(R.id.text_container);
        final NonFocusingScrollView scrollView = root.findViewById(R.id.scroll_view);
        root.findViewById(R.id.btn_text_continue).setOnClickListener(this);

        // For PRO content, show the GET PRO page
        if(getLessonArgs().getLesson().isPro() && !getApp().getUserManager().isProActive()) {
            scrollView.setVisibility(View.GONE);
            root.findViewById(R.id.get_pro_layout).setVisibility(View.VISIBLE);
            root.findViewById(R.id.get_pro_button).setOnClickListener(v -> {
                // Launch subscription page
                BundleBuilder bundleBuilder = new BundleBuilder();
                bundleBuilder.putBoolean("is_ad", true);
                bundleBuilder.putString("ad_key", "lesson-item");
                navigateToPageWithBundle(ChooseSubscriptionFragment.class, bundleBuilder.getBundle());
            });
            return root;
        } else {
            contentView = new ContentViewLayoutBuilder(this);
            contentView.setAdsEnabled(showAds);
            contentView.setContent(getLessonArgs().getQuiz().getTextContent());
            contentView.setGlossary(getCourseSession().getCourse().getGlossary());
            contentView.setOnRunCodeClick((codeExampleId, language) -> {
                tryCode(codeExampleId, language);
                getApp().getAnalyticsTracker().trackAction("tryityourself_lesson_" + getLessonArgs().getLessonId());
                return Unit.INSTANCE;
            });
            contentView.setCompact(getAppActivity().isDarkTheme());
            textContainer.addView(contentView.build());
        }

        applyFontSize();

        // Looked up after the content is built. It is null when the lesson has no runnable code,
        // which turns off the run-code hint.
        runCodeButton = textContainer.findViewById(R.id.run_code);

        maybeShowShowcase();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // contentView is null for locked lessons, so it is released only when it was built.
        if (contentView != null)
            contentView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_discuss:
                navigateToDestination(DiscussionFragment.newSearchInstance(getLessonArgs().getLesson().getTags()));
                return true;
            case R.id.action_share:
                ShareUtils.shareText(getLessonArgs().getLesson().getName(), buildShareUrl());
                return true;
            case R.id.action_copy_link:
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(getLessonArgs().getLesson().getName(), buildShareUrl()));
                return true;
            case R.id.action_text_size:
                TextSizeDialog dialog = new TextSizeDialog();
                dialog.setSizeOptions(R.array.lesson_font_size_values_sp, R.array.font_size_names);
                dialog.setSelectedSize(getApp().getSettings().getFontSize());
                dialog.setListener(this);
                dialog.showDialog(getChildFragmentManager());
                return true;
            case R.id.action_bookmark:
                getApp().getEventsLogger().logEvent("learn_toggle_bookmark_course_lesson");
                // The bookmark item is enabled only once updateBookmarkIcon has a known state, so
                // bookmarked is set by the time it is tapped.
                setBookmarked(!bookmarked);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getCommentType() {
        return 1;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Connectivity is watched only when the content has a video. The observer is tied to the
        // view lifecycle, so it stops when the view is destroyed.
        if (contentView != null && contentView.getVideoController() != null) {
            new ConnectionLiveData(requireContext()).observe(getViewLifecycleOwner(),
                    (connectivityModel) -> {
                        if (!connectivityModel.getIsConnected())
                            showNoConnectionSnackbar();
                    });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if(isVisible && getView() != null) maybeShowShowcase();
        // Clearing bookmarked means the next time the page is shown, the state is read again from
        // the shared cache, which another page may have changed.
        if(!isVisible)
            bookmarked = null;

        // Video is paused only when the page becomes hidden while the fragment is still attached.
        if (contentView != null && !isVisible && isAdded())
            contentView.pauseVideo();
    }
}
