/*
 * Shows one lesson, either on its own or as one part of a course, along with its comments, author,
 * follow-up suggestions and menu actions. Lifecycle order matters: onCreate reads the arguments
 * and builds the adapters and the content builder, onCreateView and onViewCreated bind views and
 * set up the comment bottom sheet, and onActivityCreated picks a view model, starts loading and
 * observes its live data to fill every section. The lessonPart argument is shared state: -1
 * selects a standalone lesson with a user-comment thread, and any other value selects a part, with
 * the PartLessonViewModel and a parent tab fragment. The font size flows from settings or the size
 * dialog through propagateFontSize, either to the parent or, scaled, into the content builder.
 */
package com.ralritec.app.ui.learn;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.dialog.ReportDialog;
import com.ralritec.app.ui.common.dialog.TextSizeDialog;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.discussion.LessonCommentFragment;
import com.ralritec.app.ui.discussion.UserLessonCommentFragment;
import com.ralritec.app.ui.playground.CodeSession;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.app.content.format.ContentViewLayoutBuilder;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.Collection;
import com.ralritec.core.models.UserLesson;

import app.bundle.BundleBuilder;
import app.bundle.DateUtils;
import app.courses.ConnectionLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import kotlin.Unit;

/**
 * Acts as its own listener for collection item taps, view clicks and text size changes, so every
 * adapter and button below routes into the methods of this class.
 */
public class LessonFragment extends AppFragment implements CollectionAdapter.OnItemClickListener,
        View.OnClickListener, TextSizeDialog.TextSizeListener {

    private LessonViewModel lessonViewModel;
    /**
     * Part index read from the arguments, defaulting to -1, which means a standalone lesson; it
     * picks the view model class, the comment fragment type, and whether the report action is
     * shown.
     */
    private int lessonPart;
    private int lessonId;
    private TextView postDate;
    private TextView postUser;
    private AvatarDraweeView postAvatar;
    private RecyclerView relevantRecyclerView;
    private RecyclerView implementationsRecyclerView;
    private ContentViewLayoutBuilder quizView;
    private RecyclerView moreAuthorRecyclerView;
    private View relevantContainer;
    private View implementationsContainer;
    private View moreAuthorContainer;
    private TextView moreAuthorTitle;

    private ViewGroup postUserContainer;
    /**
     * Comment to scroll to when the fragment opens with show_comment_id; reset to 0 once the
     * delayed open in onCreateView has run, so a later view rebuild does not open the sheet again.
     */
    private int showCommentId;

    /**
     * Second entry of lesson_font_size_values_sp, used whenever the saved lesson font size is 0.
     */
    private float defaultFontSizeSp;

    private Button nextButton;
    /**
     * Holder built from the relevant-lessons adapter around the static up-next view, so the next
     * lesson is drawn with the same item layout as the suggestion list.
     */
    private CollectionAdapter.ItemViewHolder upNextViewHolder;
    private LoadingView loadingView;
    private CollectionAdapter relevantAdapter;
    private CollectionAdapter moreAuthorAdapter;
    private CollectionAdapter implementationsAdapter;
    private LinearLayout contentLayout;
    private View getProLayout;
    private Button commentsButton;
    private ViewGroup upNextView;
    private ViewGroup textContainer;

    /**
     * Behavior attached to the quiz_comments container in onViewCreated; it starts hidden with a
     * peek height of 0 until showComments sets a real peek height.
     */
    private BottomSheetBehavior<View> commentSheet;
    /**
     * Kept across view rebuilds, because it lives on the fragment instance; its arguments also
     * hold the last sheet state so that onViewCreated can restore it.
     */
    private LessonCommentFragment commentFragment;

    /**
     * Last no-connection snackbar, kept so that a new one is not stacked while it is still shown.
     */
    private Snackbar snackbar;

    /**
     * A stored size of 0 means none was chosen, so the default is returned, cast from float to
     * int; any other stored value is returned as is.
     */
    private int getFontSizePercent() {
        int fontSize = getApp().getSettings().getLessonFontSize();
        return fontSize == 0 ? (int) defaultFontSizeSp : fontSize;
    }

    /**
     * Deferred with runAfterLoad because the fallback language comes from the loaded lesson.
     */
    private void openTryItYourself(int partNumber, String language) {
        runAfterLoad(null, () -> {
            String tryLanguage = language;
            String lessonLanguage = lessonViewModel.getLesson().getLanguage();
            // Falls back to the lesson's own language when the requested one is null, or is in
            // neither code_editor_languages nor the four added web names; for example, jsx is
            // always kept, while an unlisted name becomes the lesson language.
            if (tryLanguage != null) {
                ArrayList<String> languages = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.code_editor_languages)));
                Collections.addAll(languages, new String[]{"html", "css", "js", "jsx"});
                if (!languages.contains(tryLanguage))
                    tryLanguage = lessonLanguage;
            } else
                tryLanguage = lessonLanguage;

            getApp().getEventsLogger().logEvent("learn_try_it_yourself");
            navigateToDestination(CodeSession.forSampleWithLanguage(partNumber, tryLanguage));
        });
    }

    /**
     * Inside a course tab the parent takes the size, so that it can pass it to its parts;
     * otherwise the size goes straight into this fragment's content.
     */
    private void propagateFontSize(int fontSizeSp) {
        if (getParentFragment() instanceof CourseLessonTabFragment)
            ((CourseLessonTabFragment) getParentFragment()).updateLessonPart(fontSizeSp);
        else
            setQuizFontSize(fontSizeSp);
    }

    /**
     * Opens the sheet at half the window height, for example 1000 px on a 2000 px decor view. A
     * nonzero comment id also expands it fully on a later frame, posted through commentsButton so
     * that the collapsed state is applied first.
     */
    private void showComments(int showCommentId) {
        commentSheet.setPeekHeight(getActivity().getWindow().getDecorView().getHeight() / 2);
        commentSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (showCommentId != 0) {
            commentsButton.post(() -> {
                commentSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                getApp().getNotifications().resumeAfterBlock();
            });
        }

        // Reuses a comment fragment that the child manager already holds in quiz_comments, for
        // example after recreation, so that a second one is not added on top.
        if (commentFragment == null) {
            Fragment existingFragment = getChildFragmentManager().findFragmentById(R.id.quiz_comments);
            if (existingFragment instanceof LessonCommentFragment) {
                commentFragment = (LessonCommentFragment) existingFragment;
            } else {
                // Standalone lessons get a user-lesson thread keyed by lesson id; parts get a
                // thread keyed by the id of that part, which requires the view model to be the
                // PartLessonViewModel chosen in onActivityCreated.
                if (lessonPart == -1) {
                    commentFragment = new UserLessonCommentFragment();
                    BundleBuilder args = new BundleBuilder();
                    args.putInt("lesson_id", lessonId);
                    args.putInt("find_id", showCommentId);
                    commentFragment.setArguments(args.build());
                } else {
                    PartLessonViewModel partLessonViewModel = ((PartLessonViewModel) lessonViewModel);
                    partLessonViewModel.getPart(lessonPart);
                    commentFragment = LessonCommentFragment.newInstanceWithFind(partLessonViewModel.getPart(lessonPart).getId(), 1, showCommentId);
                }

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.quiz_comments, commentFragment);
                transaction.commit();
            }
        }
    }

    /**
     * Does nothing while an earlier snackbar is still visible, or once the view is gone.
     */
    private void showNoConnectionSnackbar() {
        if (snackbar != null && snackbar.isShown()) return;
        View view = getView();
        if (view != null) {
            snackbar = Snackbar.make(view, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    /**
     * True only for the final part. For example, with 5 parts it holds at index 4. With lessonPart
     * -1 it holds exactly when getPartCount returns 0.
     */
    private boolean isLastLesson() {
        return lessonPart == lessonViewModel.getPartCount() - 1;
    }

    /**
     * Returns true only when it changed the state, so a caller can tell whether the sheet was
     * already expanded.
     */
    public boolean expandComments() {
        if (commentSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            commentSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            return true;
        }

        return false;
    }

    public void setQuizFontSize(int fontSize) {
        if (quizView != null) {
            // Scales the size by an integer percent resource and truncates it. For example, 17 sp
            // at 90 percent gives 15.3, which is stored as 15.
            fontSize = (int) (fontSize * (getResources().getInteger(R.integer.quiz_font_scale_percent) / 100f));
            quizView.applyTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled in layers: first the expanded comment fragment gets the event, then an
        // open sheet is hidden, and only then is the result handed back and normal back handling
        // runs.
        if (commentFragment != null && commentSheet.getState() == BottomSheetBehavior.STATE_EXPANDED && commentFragment.onBackPressed()) {
            return true;
        }
        if (commentFragment != null && (commentSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED || commentSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)) {
            commentSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        lessonViewModel.returnResult(this);
        return super.onBackPressed();
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    /**
     * Each top-margin change reapplies the current font size through propagateFontSize.
     */
    @Override
    public void applyTopMargin(int topMargin) {
        super.applyTopMargin(topMargin);
        propagateFontSize(getFontSizePercent());
    }

    @Override
    public void onItemClick(Collection.Item item) {
        getApp().getEventsLogger().logEvent("learn_open_relevant_lesson");
        // Type 2 opens another LessonFragment for a result under request code 1899, which
        // onActivityResult matches; type 3 opens a course tab page, and any other type is ignored
        // after the event is logged.
        switch (item.getItemType()) {
            case 2: {
                BundleBuilder args = new BundleBuilder();
                args.putInt("lesson_id", item.getId());
                args.putString("lesson_name", item.getName());
                navigateForResultWithBundle(LessonFragment.class, args.build(), 1899);
                break;
            }
            case 3: {
                BundleBuilder args = new BundleBuilder();
                args.putInt("lesson_id", item.getId());
                navigateToPageWithBundle(CourseLessonTabFragment.class, args.build());
                break;
            }
        }
    }

    @Override
    public void onTextSizeChanged(int fontSize) {
        getApp().getSettings().setLessonFontSize(fontSize);
        propagateFontSize(fontSize);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model class depends on lessonPart, and it must be set before any observer below
        // or any click handler reads it.
        lessonViewModel = lessonPart == -1 ? ViewModelProviders.of(this).get(LessonViewModel.class) : ViewModelProviders.of(this).get(PartLessonViewModel.class);
        lessonViewModel.loadLesson(lessonId);
        // The flag passed here is the no-access value: true swaps the content for the get-pro
        // layout, and the menu is rebuilt so that onPrepareOptionsMenu hides the actions.
        lessonViewModel.getNoAccess().observe(getViewLifecycleOwner(), isLoading -> {
            contentLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            getProLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            getActivity().invalidateOptionsMenu();
        });
        lessonViewModel.getContent(lessonPart).observe(getViewLifecycleOwner(), content -> {
            // The builder is created once in onCreate and rebuilt for each content update, so the
            // container is cleared first to avoid stacking copies.
            textContainer.removeAllViews();
            quizView.setMode(lessonViewModel.getLesson().getLanguage() != null ? 1 : 0);
            quizView.setContent(content);
            textContainer.addView(quizView.build());
            setQuizFontSize(getFontSizePercent());
            // Connectivity is watched only when the content has a video controller, and only a
            // disconnect shows the snackbar.
            if (quizView.getVideoController() != null) {
                ConnectionLiveData connectionLiveData = new ConnectionLiveData(requireContext());
                connectionLiveData.observe(getViewLifecycleOwner(), connectionModel -> {
                    if (!connectionModel.getIsConnected()) {
                        showNoConnectionSnackbar();
                    }
                });
            }
        });
        // A null count leaves the button text unchanged.
        lessonViewModel.getCommentCounts(lessonPart).observe(getViewLifecycleOwner(), comments -> {
            if (comments != null)
                commentsButton.setText(getResources().getQuantityString(R.plurals.quiz_comments_button_format, comments, comments));
        });
        lessonViewModel.getNextLesson().observe(getViewLifecycleOwner(), item -> {
            // The up-next card appears only on the last part when a next lesson exists. Otherwise
            // the next button shows only for a part before the last: with 5 parts, indexes 0 to 3
            // show it, while index 4 and -1 hide it.
            if (isLastLesson() && item != null) {
                upNextViewHolder.bind(item);
                upNextView.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            } else {
                upNextView.setVisibility(View.GONE);
                nextButton.setVisibility((lessonPart >= 0 && lessonPart < lessonViewModel.getPartCount() - 1) ? View.VISIBLE : View.GONE);
            }
        });
        lessonViewModel.getImplementations().observe(getViewLifecycleOwner(), item -> {
            if (isLastLesson() && item != null && !item.isEmpty()) {
                implementationsAdapter.setItems(item);
                implementationsContainer.setVisibility(View.VISIBLE);
            } else {
                implementationsContainer.setVisibility(View.GONE);
            }
        });
        lessonViewModel.getRelevantLessons().observe(getViewLifecycleOwner(), item -> {
            // Show relevant lessons when it's the LAST LESSON
            if (isLastLesson() && item != null && !item.isEmpty()) {
                // A single suggestion uses the relevant-item layout, and two or more use the
                // regular collection item layout.
                relevantAdapter.setItemLayout(item.size() == 1 ? R.layout.view_collection_item_relevant : R.layout.view_collection_item);
                relevantAdapter.setItems(item);
                relevantContainer.setVisibility(View.VISIBLE);
            } else {
                relevantContainer.setVisibility(View.GONE);
            }
        });
        lessonViewModel.getAuthorLessons().observe(this, item -> {
            // Also requires the community challenges level to be unlocked before lessons by the
            // same author are shown.
            if (getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.COMMUNITY_CHALLENGES) && isLastLesson() && item != null && !item.isEmpty()) {
                moreAuthorAdapter.setItems(item);
                moreAuthorContainer.setVisibility(View.VISIBLE);
            } else {
                moreAuthorContainer.setVisibility(View.GONE);
            }
        });
        lessonViewModel.getAuthor().observe(this, item -> {
            if (item != null) {
                postUserContainer.setVisibility(View.VISIBLE);
                postAvatar.setUser(item);
                postAvatar.setImageURI(item.getAvatarUrl());
                postUser.setText(BadgeUtils.getBadgedName(getContext(), item));
                moreAuthorTitle.setText(getString(R.string.more_by_author_format, item.getName()));
                // The date is read from the lesson, not from the author item, so it is hidden
                // whenever the lesson has none.
                Date date = lessonViewModel.getLesson().getDate();
                if (date != null) {
                    postDate.setText(DateUtils.formatRelativeSigned(date, false, getContext()));
                    postDate.setVisibility(View.VISIBLE);
                } else {
                    postDate.setVisibility(View.GONE);
                }
            } else {
                postUserContainer.setVisibility(View.GONE);
            }
        });
        lessonViewModel.getLoadState().observe(this, contentState -> {
            // State 2 sets loading mode 0 and reveals the comments button. States 3 and 1 set
            // modes 2 and 1, any other value keeps the current mode, and every non-2 state hides
            // the follow-up sections and buttons.
            if (contentState == null) return;

            if (contentState == 2) {
                loadingView.setMode(0);
                commentsButton.setVisibility(View.VISIBLE);
            } else {
                if (contentState == 3)
                    loadingView.setMode(2);
                else if (contentState == 1)
                    loadingView.setMode(1);

                relevantContainer.setVisibility(View.GONE);
                implementationsContainer.setVisibility(View.GONE);
                upNextView.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                commentsButton.setVisibility(View.GONE);
            }
        });
        lessonViewModel.getBookmarked().observe(this, item -> {
            getActivity().invalidateOptionsMenu();
        });
        // This observer is tied to the fragment, not the view, so the guard stops a second
        // registration, and duplicate snackbars, when onActivityCreated runs again.
        if (!lessonViewModel.getBookmarkMessage().hasObservers()) {
            lessonViewModel.getBookmarkMessage().observe(this, msgRes -> {
                if (msgRes != null)
                    Snackbar.make(getRootView(), msgRes, Snackbar.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from lessons opened through onItemClick type 2 are read, and the
        // seen_lessons list is passed on to the view model.
        if (requestCode == 1899 && resultCode == Activity.RESULT_OK) {
            lessonViewModel.setSeenLessons(data.getIntegerArrayListExtra("seen_lessons"));
        }
    }

    @Override
    public void onClick(View v) {
        UserLesson lesson = lessonViewModel.getLesson();
        switch (v.getId()) {
            case R.id.quiz_comments_button:
                getApp().getEventsLogger().logEvent("learn_open_lesson_comments");
                getApp().getAnalyticsTracker().trackAction("comments_userlesson_" + lessonId);
                showComments(0);
                break;
            case R.id.btn_next:
            case R.id.up_next_view:
                // The next button moves the parent tab pager forward for any part except the last,
                // which assumes the parent is a CourseLessonTabFragment. The up-next card, and the
                // button on the last part, open the lesson's next lesson through onItemClick, so
                // its item type picks the route.
                if (v.getId() == R.id.btn_next && !isLastLesson()) {
                    ((CourseLessonTabFragment) getParentFragment()).showNextPage();
                } else {
                    getApp().getEventsLogger().logEvent("learn_open_next_lesson");
                    onItemClick(lessonViewModel.getLesson().getNextLesson());
                }
                break;
            case R.id.author_more_button:
                getApp().getEventsLogger().logEvent("learn_open_more_by_author");
                BundleBuilder args = new BundleBuilder();
                args.putInt("user_id", lesson.getUserId());
                args.putString("user_name", lesson.getUserName());
                navigateToPageWithBundle(AuthorLessonsFragment.class, args.build());
                break;
            case R.id.post_user_container:
                getApp().getEventsLogger().logEvent("learn_open_author_profile");
                ProfileDestination destination = ProfileDestination.create();
                // The author comes from the live data value at tap time; the container is passed
                // as the shared view for the transition.
                destination.withUser(lessonViewModel.getAuthor().getValue());
                destination.withSharedView(postUserContainer);
                navigateToDestination(destination);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lessonId = getArguments().getInt("lesson_id");
        showCommentId = getArguments().getInt("show_comment_id");
        // The default of -1 makes the fragment a standalone lesson when no part index is given.
        lessonPart = getArguments().getInt("lesson_part", -1);
        boolean showAds = getArguments().getBoolean("show_ads", true);

        quizView = new ContentViewLayoutBuilder(this);
        quizView.setAdsEnabled(showAds);
        // The builder takes a Kotlin function, so the lambda must return Unit.INSTANCE.
        quizView.setOnRunCodeClick((lessonPart, language) -> {
            openTryItYourself(lessonPart, language);
            getApp().getAnalyticsTracker().trackAction("tryityourself_userlesson_" + lessonId);
            return Unit.INSTANCE;
        });
        quizView.setCompact(getMainActivity().isCompact());

        relevantAdapter = new CollectionAdapter();
        relevantAdapter.setOnItemClickListener(this);

        implementationsAdapter = new CollectionAdapter();
        // The implementations list uses view type 2, while the relevant and author lists keep the
        // adapter's default type.
        implementationsAdapter.setViewType(2);
        implementationsAdapter.setOnItemClickListener(this);

        moreAuthorAdapter = new CollectionAdapter();
        moreAuthorAdapter.setOnItemClickListener(this);

        setHasOptionsMenu(true);

        // Font size
        defaultFontSizeSp = getResources().getIntArray(R.array.lesson_font_size_values_sp)[1];

        // Analytics
        getLifecycle().addObserver(new TimeTrackerObserver("learn"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.lesson_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson, container, false);
        textContainer = view.findViewById(R.id.text_container);
        relevantContainer = view.findViewById(R.id.relevant_lessons);
        relevantRecyclerView = view.findViewById(R.id.relevant_recycler_view);
        implementationsContainer = view.findViewById(R.id.implementations);
        implementationsRecyclerView = view.findViewById(R.id.implementations_recycler_view);
        moreAuthorContainer = view.findViewById(R.id.more_author_lessons);
        moreAuthorRecyclerView = view.findViewById(R.id.more_author_recycler_view);
        moreAuthorTitle = view.findViewById(R.id.more_author_title);
        view.findViewById(R.id.author_more_button).setOnClickListener(this);

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        // Retry repeats the same load that onActivityCreated starts.
        loadingView.setOnRetryListener(() -> lessonViewModel.loadLesson(lessonId));

        upNextView = view.findViewById(R.id.up_next_view);
        // Needs relevantAdapter from onCreate, which always runs before onCreateView.
        upNextViewHolder = relevantAdapter.createItemViewHolder(upNextView);
        upNextView.setOnClickListener(this);

        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        relevantRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        relevantRecyclerView.setAdapter(relevantAdapter);

        implementationsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        implementationsRecyclerView.setAdapter(implementationsAdapter);

        moreAuthorRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        moreAuthorRecyclerView.setAdapter(moreAuthorAdapter);

        postUserContainer = view.findViewById(R.id.post_user_container);
        postAvatar = view.findViewById(R.id.post_avatar);
        postUser = view.findViewById(R.id.post_user);
        postDate = view.findViewById(R.id.post_date);
        // getDimension returns pixels, so the unit is set to PX rather than SP.
        postDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_info_small));
        postUserContainer.setVisibility(View.GONE);
        postUserContainer.setOnClickListener(this);

        commentsButton = view.findViewById(R.id.quiz_comments_button);
        commentsButton.setOnClickListener(this);

        contentLayout = view.findViewById(R.id.content_layout);
        getProLayout = view.findViewById(R.id.get_pro_layout);
        getProLayout.findViewById(R.id.get_pro_button).setOnClickListener(v -> {
            BundleBuilder args = new BundleBuilder();
            args.putBoolean("is_ad", true);
            args.putString("ad_key", "lesson-item");
            navigateToPageWithBundle(ChooseSubscriptionFragment.class, args.build());
        });

        // The open is delayed by 100 ms so that onViewCreated has set up commentSheet.
        // isViewActive skips it if the view has gone in the meantime.
        if (showCommentId > 0) {
            view.postDelayed(() -> {
                if (isViewActive()) {
                    showComments(showCommentId);
                    showCommentId = 0;
                }
            }, 100);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The builder outlives the view, since it is created in onCreate, so its per-view
        // resources are released here.
        if (quizView != null) quizView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bookmark:
                lessonViewModel.toggleBookmark();
                getApp().getEventsLogger().logEvent("learn_toggle_bookmark_lesson");
                return true;
            case R.id.action_share:
                getApp().getEventsLogger().logEvent("learn_share_lesson");
                // Share and copy link do nothing until a lesson is loaded.
                if (lessonViewModel.hasLesson())
                    ShareUtils.shareText(lessonViewModel.getLessonName(), lessonViewModel.getLessonUrl());
                return true;
            case R.id.action_text_size:
                TextSizeDialog dialog = new TextSizeDialog();
                dialog.setSizeOptions(R.array.lesson_font_size_values_sp, R.array.font_size_names);
                // The dialog is seeded with the raw stored size, which may be 0 when none was
                // chosen.
                dialog.setSelectedSize(getApp().getSettings().getLessonFontSize());
                dialog.setListener(this);
                dialog.showDialog(getChildFragmentManager());
                return true;
            case R.id.action_report:
                ReportDialog.showReportDialog((BaseActivity) getActivity(), lessonId, 8);
                return true;
            case R.id.action_copy_link:
                if (lessonViewModel.hasLesson()) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                    String lessonName = lessonViewModel.getLessonName();
                    String lessonLink = lessonViewModel.getLessonUrl();
                    // The clip label falls back to the link when the lesson has no name.
                    ClipData clip = ClipData.newPlainText(lessonName == null ? lessonLink : lessonName, lessonLink);
                    clipboard.setPrimaryClip(clip);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Without access, most actions are hidden; copy link stays visible but is disabled, and
        // report is offered only for standalone lessons.
        boolean isLimit = lessonViewModel.isNoAccess();
        menu.findItem(R.id.action_text_size).setVisible(!isLimit);
        menu.findItem(R.id.action_share).setVisible(!isLimit);
        menu.findItem(R.id.action_report).setVisible(!isLimit && lessonPart == -1);
        menu.findItem(R.id.action_copy_link).setEnabled(!isLimit);
        MenuItem bookmarkItem = menu.findItem(R.id.action_bookmark);
        bookmarkItem.setVisible(!isLimit && isOnboardingFlow());
        // Only an explicit TRUE shows the filled icon, so a null value counts as not bookmarked.
        bookmarkItem.setIcon(Boolean.TRUE == lessonViewModel.getBookmarked().getValue() ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commentSheet = BottomSheetBehavior.from(view.findViewById(R.id.quiz_comments));
        commentSheet.setHideable(true);
        commentSheet.setPeekHeight(0);
        commentSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Hiding the sheet reloads the comment count for the button. Each new state is written
        // into the comment fragment's arguments for restoration.
        commentSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                getTopMarginOffset();
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    lessonViewModel.loadCommentCount(lessonPart);
                    getApp().getNotifications().resumeAfterBlock();
                }

                if (commentFragment != null) {
                    commentFragment.getArguments().putInt("arg_bottom_sheet_state", newState);
                }

                Log.i("onSlide", "onStateChanged: " + newState);
            }

            @Override
            public void onSlide(View bottomSheet, float v) {

            }
        });
        // After a view rebuild the kept comment fragment still holds its last sheet state; 0 means
        // none was stored, since getInt returns 0 for a missing key.
        if (commentFragment != null) {
            int lastState = commentFragment.getArguments().getInt("arg_bottom_sheet_state");
            if (lastState != 0) {
                commentSheet.setPeekHeight(getActivity().getWindow().getDecorView().getHeight() / 2);
                commentSheet.setState(lastState);
            }

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Pauses video in the content once the fragment is marked not visible, but only while it
        // is added and the builder exists.
        if (quizView != null && !isVisibleToUser && isAdded()) {
            quizView.pauseVideo();
        }
    }
}
