/*
 * Drives a bottom sheet holding a CodeCommentFragment for a code session. The constructor starts
 * the sheet hidden with zero peek height, and if the fragment manager already holds a comment
 * fragment it reopens the sheet in the state saved in that fragment's arguments. showComments
 * creates the fragment on first use or when the session's code id changed, sets a half-screen peek
 * height and moves the sheet to collapsed or expanded. The sheet callback writes each new state
 * into the fragment's arguments and, on hiding, closes the keyboard and notifies hiddenListener
 * when set.
 */
package com.ralritec.app.ui.playground;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ralritec.R;
import com.ralritec.app.App;

import app.bundle.BundleBuilder;

public class CommentSheetController {
    private final BottomSheetBehavior<ViewGroup> sheetBehavior;
    private CodeCommentFragment commentFragment;
    private CodeSession session;
    /**
     * Code id the current fragment was created for; showComments rebuilds the fragment when the
     * session's id no longer matches.
     */
    private int lastCodeId;
    private FragmentManager fragmentManager;
    private ViewGroup container;
    private OnHiddenListener hiddenListener;

    public interface OnHiddenListener {
        void onHidden();
    }

    public CommentSheetController(CodeSession session, FragmentManager fragmentManager, ViewGroup container) {
        this.fragmentManager = fragmentManager;
        this.container = container;
        this.sheetBehavior = BottomSheetBehavior.from(container);

        this.session = session;

        // Hideable, zero peek height, hidden and GONE: the sheet stays out of view until
        // showComments.
        sheetBehavior.setHideable(true);
        sheetBehavior.setPeekHeight(0);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        container.setVisibility(View.GONE);

        sheetBehavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            App.getInstance().hideKeyboard();
                            if (hiddenListener != null) {
                                hiddenListener.onHidden();
                            }
                        }
                        if (commentFragment != null) {
                            // Storing the state in the fragment's arguments lets the constructor
                            // restore it when the fragment is found again.
                            commentFragment.getArguments().putInt("arg_bottom_sheet_state", newState);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    }
                }
        );

        Fragment fragment = fragmentManager.findFragmentById(R.id.comments_container);
        if (fragment instanceof CodeCommentFragment) {
            this.commentFragment = (CodeCommentFragment) fragment;
            this.lastCodeId = getSession().getCodeIdOrArgument();
            int state = commentFragment.getArguments().getInt("arg_bottom_sheet_state");
            // getInt returns 0 when no state was ever stored, and 0 is not a sheet state. Any
            // stored hidden state leaves the sheet closed; any other state other than expanded
            // reopens the sheet collapsed.
            if (state != 0 && state != BottomSheetBehavior.STATE_HIDDEN) {
                showComments(state == BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Passes the session's code id, owner, name and the comment to find as find_id, then replaces
     * whatever fragment the container held.
     */
    private void createCommentFragment() {
        lastCodeId = getSession().getCodeIdOrArgument();
        commentFragment = new CodeCommentFragment();
        BundleBuilder b = new BundleBuilder();
        b.putInt("code_id", lastCodeId);
        b.putInt("code_user_id", getSession().getUserId());
        b.putString("code_name", getSession().getName());
        b.putInt("find_id", getSession().getCommentId());
        commentFragment.setArguments(b.getBundle());
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.comments_container, commentFragment);
        transaction.commit();
    }

    private CodeSession getSession() {
        return session;
    }

    /**
     * Does nothing before a fragment exists; otherwise closes an open reply first, then hides the
     * sheet.
     */
    public void closeComments() {
        if (commentFragment != null) {
            commentFragment.closeReplyIfOpen();
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    public boolean isExpanded() {
        return commentFragment != null && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public boolean isShowing() {
        return commentFragment != null && (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED ||
                sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Gives the fragment the first chance to handle back; only if it does not is the sheet hidden.
     */
    public void collapseIfIdle() {
        if (commentFragment != null) {
            if (!commentFragment.onBackPressed()) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }
    }

    public void showComments(boolean expand) {
        container.setVisibility(View.VISIBLE);
        // Peek height is half the screen height, e.g. 1000px on a 2000px-tall display.
        sheetBehavior.setPeekHeight(container.getResources().getDisplayMetrics().heightPixels / 2);
        if (commentFragment == null || getSession().getCodeIdOrArgument() != lastCodeId) {
            createCommentFragment();
        }
        // The state change is posted to the container, so it runs after the container has been
        // made visible.
        container.post(() -> sheetBehavior.setState(expand ? BottomSheetBehavior.STATE_EXPANDED
                : BottomSheetBehavior.STATE_COLLAPSED));
    }
}
