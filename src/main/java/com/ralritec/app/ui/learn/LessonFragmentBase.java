/*
 * Shared base for lesson pages. It adds a bottom sheet of comments for the page's quiz, a button
 * that shows the comment count, and back-press handling for both. onViewCreated starts the sheet
 * hidden with zero peek height, wires the button and fills in the count from a static cache or
 * from the web service. When the lesson args carry a comment, it opens the sheet at that comment.
 * The comment child fragment goes into R.id.quiz_comments only when needed, and hideCommentsSheet
 * removes it. Each time the sheet becomes hidden, the count is loaded again.
 */
package com.ralritec.app.ui.learn;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ralritec.R;
import com.ralritec.app.ui.common.dialog.TextSizeDialog;
import com.ralritec.app.ui.discussion.DiscussionFragment;
import com.ralritec.app.ui.discussion.LessonCommentFragment;
import com.ralritec.core.web.DiscussionPostResult;
import com.ralritec.core.web.ParamMap;

import app.courses.LessonQuizSession;
import app.courses.QuizScore;
import app.bundle.StringUtils;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Base class for lesson fragments
 */
public abstract class LessonFragmentBase extends LearnFragmentBase implements View.OnClickListener, TextSizeDialog.TextSizeListener {


    /**
     * Argument key for the onboarding flag. When it is true, canAutoOpenComments returns false.
     * LessonTabFragment sets it on both text and quiz page arguments.
     */
    protected static String onboardingArgKey = "arg_onboarding";

    /**
     * Comment counts by quiz id and comment type
     */
    private static Dictionary<String, Integer> commentCountCache;
    /**
     * Built on first use by getLessonArgs and kept for the life of the instance.
     */
    private LessonQuizSession lessonArgs;
    /**
     * Set by suppressInterstitial and never cleared here, so auto-open stays off for this instance
     * once it is set.
     */
    private boolean interstitialSuppressed;
    /**
     * Stays null until setUserVisibleHint is called. canAutoOpenComments treats null the same as
     * visible.
     */
    private Boolean userVisible = null;

    /**
     * Removes a cached comment count
     */
    public static void removeCachedCommentCount(int quizId, int type) {
        // The cache is created lazily by loadCommentCount, so it can still be null here. The key
        // must match the "quizId-type" format built there; for example, quiz 42 with type 3 gives
        // "42-3". Removing an entry makes the next loadCommentCount fetch the count again.
        if (commentCountCache != null) {
            commentCountCache.remove(quizId + "-" + type);
        }
    }

    private void refreshParentTab(boolean expand) {
        boolean hasParent = getParentFragment() instanceof LessonTabFragment;
    }

    /**
     * Comments button
     */
    private Button commentsButton;

    /**
     * Updates comment text
     */
    private void updateCommentsButton(int commentCount) {
        // The count can arrive from an asynchronous request after the view is gone, so the button
        // is only touched while the view is active. The plural resource picks its form from
        // commentCount and also formats that number into the text.
        if (isViewActive()) {
            commentsButton.setText(getResources().getQuantityString(R.plurals.quiz_comments_button_format, commentCount, commentCount));
        }
    }

    /**
     * Quiz comment feature
     */
    private LessonCommentFragment commentFragment;

    /**
     * The sheet peeks at half the window's decor view height and opens collapsed. An existing
     * comment fragment in the container is reused before a new one is added, so repeated clicks on
     * the button do not stack fragments.
     */
    private void showCommentsSheet() {
        bottomSheet.setPeekHeight(getActivity().getWindow().getDecorView().getHeight() / 2);
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (commentFragment == null) {
            // After recreation the child fragment manager may already hold the fragment, while the
            // field is back to null.
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.quiz_comments);
            if (fragment instanceof LessonCommentFragment) {
                commentFragment = (LessonCommentFragment) fragment;
            } else {
                // Add comment fragment
                commentFragment = LessonCommentFragment.newInstance(getLessonArgs().getQuizId(), getCommentType());
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.quiz_comments, commentFragment);
                transaction.commit();
            }
        }
    }

    /**
     * Unlike showCommentsSheet, this always replaces the comment fragment with one created to find
     * commentId. The sheet collapses first, and 100 ms later a task posted on the button expands
     * it and hides the keyboard.
     */
    private void openCommentsAt(final int commentId) {
        bottomSheet.setPeekHeight(getActivity().getWindow().getDecorView().getHeight() / 2);
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        commentsButton.postDelayed(() -> {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            getApp().hideKeyboard();
        }, 100);
        if (commentFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(commentFragment);
            // The old fragment is removed with commitAllowingStateLoss, and the new one below is
            // added with a plain commit.
            transaction.commitAllowingStateLoss();
        }
        // Add comment fragment
        commentFragment = LessonCommentFragment.newInstanceWithFind(getLessonArgs().getQuizId(), getCommentType(), commentId);
        FragmentTransaction transaction;
        transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.quiz_comments, commentFragment);
        transaction.commit();
    }

    /**
     * The type here comes from the class: 3 for QuizFragment, otherwise 0. It does not come from
     * getCommentType(). On a cache hit the button updates at once. On a miss the request caches
     * the count and updates the button only on success, so a failed request leaves no entry and
     * the next call tries again.
     */
    private void loadCommentCount() {
        if (commentCountCache == null) {
            commentCountCache = new Hashtable<>();
        }
        int commentType = this instanceof QuizFragment ? 3 : 0;
        int _quizId = getLessonArgs().getQuizId();
        Integer commentCount = commentCountCache.get(_quizId + "-" + commentType);
        if (commentCount == null) {
            getApp().getWebService().request(DiscussionPostResult.class, "Discussion/GetLessonCommentCount", ParamMap.create()
                    .add("quizId", _quizId)
                    .add("type", commentType), result -> {
                if (result.isSuccessful()) {
                    int resultCount = result.getCount();
                    commentCountCache.put(_quizId + "-" + commentType, resultCount);
                    updateCommentsButton(resultCount);
                }
            });
        } else {
            updateCommentsButton(commentCount);
        }
    }

    /**
     * Return comment type
     */
    protected abstract int getCommentType();

    /**
     * Hide comment sheet
     */
    @Override
    public boolean hideCommentsSheet() {
        // The field is cleared so that the next showCommentsSheet creates or finds a fragment
        // again instead of reusing the removed one.
        if (commentFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(commentFragment);
            transaction.commitAllowingStateLoss();
            commentFragment = null;
        }
        return super.hideCommentsSheet();
    }

    /**
     * The comments count as open only while a comment fragment exists and the sheet is collapsed
     * or expanded. Dragging, settling and hidden states all return false.
     */
    protected boolean isCommentsOpen() {
        return commentFragment != null && (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED ||
                bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Every condition must hold. The page must not be part of onboarding, auto-open must not be
     * suppressed, the lesson args must carry no comment to jump to, the fragment must be visible,
     * and the user-visible hint must be unset or true. getArguments() must be non-null here.
     */
    protected boolean canAutoOpenComments() {
        return !getArguments().getBoolean(onboardingArgKey, false) &&
                !interstitialSuppressed &&
                !getLessonArgs().hasComment() &&
                isVisible() &&
                (userVisible == null || userVisible);
    }

    /**
     * Disables {@link #canAutoOpenComments()}
     */
    protected void suppressInterstitial() {
        interstitialSuppressed = true;
    }

    /**
     * Lazily creates the lesson session from the arguments
     */
    public LessonQuizSession getLessonArgs() {
        // Built once from the course session and arguments; later changes to the arguments are not
        // seen.
        if (lessonArgs == null) {
            lessonArgs = LessonQuizSession.create(getCourseSession(), getArguments(), getContext());
        }
        return lessonArgs;
    }

    public QuizScore getParentSession() {
        // Returns null when the page is not hosted by a LessonTabFragment; otherwise returns the
        // quiz controller from the parent's lesson params.
        if (getParentFragment() instanceof LessonTabFragment) {
            return ((LessonTabFragment) getParentFragment()).getLessonParams().getQuizController();
        }
        return null;
    }

    /**
     * Drop down panel.
     */
    private BottomSheetBehavior<View> bottomSheet;
    /**
     * Set after the delayed jump to a comment so that a later onViewCreated on the same instance
     * does not jump again.
     */
    private boolean commentsAutoOpened;

    /**
     * Returns true only when it actually changed the state; it returns false if the sheet was
     * already expanded.
     */
    public boolean ensureSheetExpanded() {
        // Expands the comments sheet unless it is already expanded
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled in order. An expanded sheet first lets the comment fragment consume it.
        // An open sheet is then hidden, which leaves the fragment attached. Otherwise back goes to
        // the superclass.
        if (commentFragment != null &&
            bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED &&
            commentFragment.onBackPressed()) {
            return true;
        }
        // Drop down panel.
        else if (commentFragment != null &&
                (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED ||
                        bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Modify text size
     */
    @Override
    public void onTextSizeChanged(int textSize) {
        // Saves the size in the settings, then hands it to the parent tab fragment, whose
        // updateCommentCounts passes it to setCurrentPosition on every page with an active view.
        getApp().getSettings().setTextSize(textSize);
        // Broadcast TextView size changed
        if (getParentFragment() instanceof LessonTabFragment) {
            ((LessonTabFragment) getParentFragment()).updateCommentCounts(textSize);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_discuss: {
                getApp().getEventsLogger().logEvent("open_lesson_discuss");
                String discussionTags = getLessonArgs().getLesson().getTags();
                // Blank lesson tags fall back to the course tags. Otherwise, when isSupported() is
                // true, the course tags are put in front with a space, so "java" and "loops"
                // become "java loops". When it is false, only the lesson tags are used.
                if (StringUtils.isBlank(discussionTags)) {
                    discussionTags = getCourseSession().getCourse().getTags();
                } else if (getApp().isSupported()) {
                    discussionTags = getCourseSession().getCourse().getTags() + " " + discussionTags;
                }
                navigateToDestination(DiscussionFragment.newSearchInstance(discussionTags));
                break;
            }
            case R.id.quiz_comments_button:
                getApp().getEventsLogger().logEvent("open_lesson_comments");
                showCommentsSheet();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drop down panel
        bottomSheet = BottomSheetBehavior.from(view.findViewById(R.id.quiz_comments));
        bottomSheet.setHideable(true);
        bottomSheet.setPeekHeight(0);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (!isViewActive()) return;
                int tabIndex = getInitialTabIndex();
                if (commentFragment != null) {
                    // The new state is stored in the comment fragment's arguments, which outlive
                    // this view, so the restore block at the end of onViewCreated can reapply it.
                    commentFragment.getArguments().putInt("arg_bottom_sheet_state", newState);
                }
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        // Entering the hidden state reloads the count, so a removed cache entry
                        // gets a fresh count.
                        loadCommentCount();
                        getApp().hideKeyboard();
                        refreshParentTab(false);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        refreshParentTab(false);
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        refreshParentTab(true);
                        break;
                }
                Log.i("onSlide", "onStateChanged: " + newState);
            }
        });
        commentsButton = (Button) view.findViewById(R.id.quiz_comments_button);
        commentsButton.setOnClickListener(this);
        loadCommentCount();
        // Expand comments panel
        if (getLessonArgs().hasComment() && !commentsAutoOpened) {
            // The jump is delayed by 100 ms and checks isViewActive, because the view may be
            // destroyed before it runs.
            view.postDelayed(() -> {
                if (isViewActive()) {
                    openCommentsAt(getLessonArgs().getCommentId());
                    commentsAutoOpened = true;
                }
            }, 100);
        }
        // Restore sheet state
        if (commentFragment != null) {
            // getInt returns 0 when nothing was stored. Only a stored state other than hidden is
            // restored, with the same half-height peek the open methods use.
            final int state = commentFragment.getArguments().getInt("arg_bottom_sheet_state");
            if (state != 0 && state != BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheet.setPeekHeight(getActivity().getWindow().getDecorView().getHeight() / 2);
                bottomSheet.setState(state);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Recorded for canAutoOpenComments.
        this.userVisible = isVisibleToUser;
    }

    @Override
    protected int getInitialTabIndex() {
        return super.getInitialTabIndex();
    }

    /**
     * Returns lesson name
     */
    @Override
    public String getLessonName() {
        return getLessonArgs().getLesson().getName();
    }

    /**
     * Called by LessonTabFragment.updateCommentCounts with the text size chosen in the text size
     * dialog.
     */
    public abstract void setCurrentPosition(int position);
}
