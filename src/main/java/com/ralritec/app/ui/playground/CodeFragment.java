/*
 * Base fragment for screens that show a single code item, all working on one lazily created
 * CodeSession taken from a PlaygroundTabFragment parent or built from the arguments. When its view
 * is created it loads the code if needed and mirrors a stored loading mode onto the LoadingView.
 * Menu items route to save, save-as, delete, report, share and details, each only once the code
 * has loaded. Saving passes through login and unlock checks, then a name dialog, a save-or-discard
 * prompt or a direct save. saveCode reports progress in a snackbar, then refreshes the owner info
 * and the title, and deletes and public saves post a CodeSavedEvent.
 */
package com.ralritec.app.ui.playground;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.auth.LoginFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.ReportDialog;
import com.ralritec.app.ui.common.dialog.SaveCodeDialog;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.common.dialog.TextInputDialog;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.Profile;
import com.ralritec.core.web.CodeResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;

import app.courses.CurrentUser;
import app.common.core.events.CodeSavedEvent;
import app.bundle.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public abstract class CodeFragment extends AppFragment {

    private LoadingView loadingView;
    /**
     * Last mode passed to setLoadingMode, kept so onViewCreated can apply it to a newly found
     * LoadingView; loadCode uses 1 while fetching, 0 on success and 2 on failure.
     */
    private int loadingMode = 0;
    /**
     * Set when a fetch fails and cleared by resetLoadState; setUserVisibleHint reads it to retry
     * the load or clear the error.
     */
    private boolean loadFailed;
    // Save modes: plain save, save under a new name, save prompted when leaving with changes
    private static final int SAVE_AS_ACTION = 1;
    private static final int SAVE_ACTION = 0;
    private static final int SAVE_DISCARD_ACTION = 2;
    private CodeSession codeModel;
    /**
     * Filled from a dimension resource in onViewCreated and read only by subclasses.
     */
    protected int keyboardSlopHeight;
    protected boolean keyboardVisible;
    /**
     * Set when the user picks login from the prompt, so isTransparent returns false once for that
     * navigation.
     */
    private boolean pendingLoginRedirect;

    private boolean requireLogin() {
        return checkLoggedIn(R.string.playground_login_required);
    }

    /**
     * Returns true at once for a logged-in user; otherwise shows a login prompt and returns false
     * so the caller stops, and the positive button navigates to LoginFragment.
     */
    private boolean checkLoggedIn(int messageRes) {
        if (!getApp().getUserManager().isLoggedIn()) {
            MessageDialog.createWithOptions(getContext(), R.string.quiz_login_hint_title, messageRes,
                    R.string.action_login, R.string.action_not_now, which -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            pendingLoginRedirect = true;
                            navigateToPage(LoginFragment.class);
                        }
                    }).showDialog(getChildFragmentManager());
            return false;
        }
        return true;
    }

    /**
     * Saves only inside the onboarding flow with the playground level unlocked; otherwise, on a
     * BaseActivity, it shows the locked message, with the signup text outside the onboarding flow
     * and null text inside it.
     */
    private void saveWithUnlockCheck(final int mode) {
        if (isOnboardingFlow() && getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)) {
            saveCodeAction(mode, null);
        } else if (getActivity() instanceof BaseActivity) {
            String text = null;
            if (!isOnboardingFlow()) {
                text = getString(R.string.unauthenticated_user_signup_locked_text);
            }
            ((BaseActivity) getActivity()).showLockedMessage(text);
        }
    }

    private void confirmDeleteCode() {
        MessageDialog.createWithOptions(getContext(), R.string.playground_delete_title, R.string.playground_delete_message,
                R.string.action_delete, R.string.action_cancel, which -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final LoadingDialog loadingDialog = new LoadingDialog();
                        loadingDialog.showDialog(getChildFragmentManager());
                        // The delete request runs behind a loading dialog; on success it posts a
                        // CodeSavedEvent, clears cached counts and clears the back stack.
                        getApp().getWebService().request(ServiceResult.class, "Playground/DeleteCode",
                                ParamMap.create().add("id", getCode().getCodeId()), response -> {
                                    // The response can arrive after the view is gone, so this
                                    // returns before touching the dialog or the fragment managers.
                                    if (!isViewActive()) {
                                        return;
                                    }
                                    loadingDialog.dismiss();
                                    if (response.isSuccessful()) {
                                        notifyCodeSaved();
                                        getApp().getUserManager().clearCachedCounts();
                                        clearBackStack();
                                    } else if (response.getError() == ServiceError.NO_CONNECTION) {
                                        MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                                    } else {
                                        MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                                    }
                                });
                    }
                }).showDialog(getChildFragmentManager());
    }

    /**
     * Save passes the save result to the callback, Don't save passes true so the caller goes on
     * without saving, and any other dismissal leaves the callback uncalled.
     */
    private void confirmSaveChanges(final AppFragment.VisibilityCallback callback) {
        MessageDialog.createWithOptions(getContext(), R.string.playground_save_code_changes_title,
                R.string.playground_save_code_changes_message,
                R.string.action_save, R.string.action_dont_save, which -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        saveCode(response -> {
                            if (callback != null) {
                                callback.run(response.isSuccessful());
                            }
                        });
                    } else if (which == DialogInterface.BUTTON_NEGATIVE && callback != null) {
                        callback.run(true);
                    }
                }).showDialog(getChildFragmentManager());
    }

    /**
     * The dialog opens empty; in SAVE_DISCARD_ACTION mode its negative button reads Don't save
     * instead of Cancel, and onNegative passes true in both cases.
     */
    private void showSaveDialog(final int mode, final AppFragment.VisibilityCallback callback) {
        final TextInputDialog.Builder<SaveCodeDialog> builder = SaveCodeDialog.builder(getContext());
        builder.title(R.string.playground_save_code_title);
        builder.hint(R.string.playground_rename_hint);
        builder.selectValue(true);
        builder.value("");
        builder.positiveButton(R.string.action_save);
        if (mode == SAVE_DISCARD_ACTION) {
            builder.negativeButton(R.string.action_dont_save);
        } else {
            builder.negativeButton(R.string.action_cancel);
        }
        final SaveCodeDialog saveDialog = builder.build();
        // Saving someone else's modified code requires accepting the attribution terms
        final boolean publicChanged = getCode().isModified() && getCode().getUserId() != getApp().getUserManager().getUserId();
        saveDialog.setAgreementRequired(publicChanged);
        // Rejects names with no non-whitespace character, such as an empty entry or one made only
        // of spaces.
        saveDialog.addRule(Pattern.compile("\\S+"), getString(R.string.playground_rename_empty_error));
        saveDialog.setCallback(new TextInputDialog.TextInputCallback() {
            @Override
            public void onConfirmed(String text) {
                // Login is checked again here because SAVE_DISCARD_ACTION reaches this dialog
                // without the login check in saveCodeAction.
                if (!requireLogin()) return;
                getCode().setName(text);
                // Save-as, or saving code owned by another user, resets the session so it is saved
                // as a new item with the chosen visibility; attribution comments are added only
                // when another user's code was modified.
                if (mode == SAVE_AS_ACTION || getCode().getUserId() != getApp().getUserManager().getUserId()) {
                    getCode().reset();
                    getCode().setPublic(saveDialog.isPublic());
                    if (publicChanged) {
                        getCode().addAttributionComments();
                    }
                }
                getApp().getUserManager().clearCachedCounts();
                saveCode(result -> {
                    if (callback != null) {
                        callback.run(result.isSuccessful());
                    }
                    // Only public saves post a CodeSavedEvent, and the event is posted whatever
                    // the save result was.
                    if (saveDialog.isPublic()) {
                        notifyCodeSaved();
                    }
                });
            }

            @Override
            public void onNegative() {
                if (callback != null) {
                    callback.run(true);
                }
            }
        });
        saveDialog.showDialog(getChildFragmentManager());
    }

    private void shareCode() {
        getApp().getEventsLogger().logEvent("playground_share_code");
        // Sharing needs a public id and no unsaved changes; otherwise the user is offered a plain
        // save and nothing is shared this time.
        if (getCode().isDirty() || getCode().getPublicId() == null) {
            MessageDialog.createWithOptions(getContext(),
                    R.string.action_share,
                    R.string.playground_share_save_required,
                    R.string.action_save, R.string.action_cancel, which -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            saveCodeAction(SAVE_ACTION, null);
                        }
                    }).showDialog(getChildFragmentManager());
            return;
        }
        ShareUtils.shareText(null,
                getString(R.string.playground_code_share_text, "https://code.playground.example/" + getCode().getPublicId() + "/?ref=app"));
    }

    @Override
    public boolean isTransparent() {
        // Skipped once after redirecting to the login page
        if (pendingLoginRedirect) {
            pendingLoginRedirect = false;
            return false;
        }
        // Apart from the one skip after a login redirect, the result follows the session's
        // unsaved-changes state.
        return getCode().isDirty();
    }

    /**
     * Built on first call and then cached: a PlaygroundTabFragment parent's session is reused,
     * otherwise a new one is built from this fragment's arguments and the current user id.
     */
    public CodeSession getCode() {
        if (codeModel == null) {
            if (getParentFragment() instanceof PlaygroundTabFragment) {
                codeModel = ((PlaygroundTabFragment) getParentFragment()).getPlaygroundRequest();
            } else {
                codeModel = new CodeSession(getArguments(), getApp().getUserManager().getUserId());
            }
        }
        return codeModel;
    }

    public View getSnackbarView() {
        Fragment parentFragment = this.getParentFragment();
        // Falls back to this fragment's own view when there is no parent fragment.
        return (parentFragment == null ? this : parentFragment).getView();
    }

    protected void loadCode() {
        // Mode 1 is shown while the fetch runs; success switches to 0 and calls onCodeLoaded,
        // while failure records loadFailed and switches to 2.
        setLoadingMode(1);
        getCode().fetch(result -> {
            if (result.isSuccessful()) {
                setLoadingMode(0);
                onCodeLoaded();
            } else {
                loadFailed = true;
                setLoadingMode(2);
            }
        });
    }

    protected void onCodeLoaded() {
        resetLoadState();
    }

    protected void resetLoadState() {
        loadFailed = false;
    }

    protected void onCodeUpdated() {
    }

    /**
     * Top of the window's content view, below the status bar and any decor above it.
     */
    protected int getContentViewTop() {
        return requireActivity().getWindow().findViewById(android.view.Window.ID_ANDROID_CONTENT).getTop();
    }

    protected void refreshCodeInfo() {
        final CurrentUser currentUser = getApp().getUserManager();
        // For a logged-in user, copies the owner onto the session, from the profile when one is
        // available and otherwise from the stored id, name and avatar; the title is updated either
        // way.
        if (currentUser.isLoggedIn()) {
            final CodeSession code = getCode();
            final Profile profile = currentUser.getProfile();
            if (profile != null) {
                code.setUser(profile);
            } else {
                code.setUserId(currentUser.getUserId());
                code.setUserName(currentUser.getUserName());
                code.setAvatarUrl(currentUser.getAvatarUrl());
            }
        }
        setTitle(getCode().getName());
    }

    protected void reloadIfNeeded() {
        if (!getCode().isLoaded()) {
            loadCode();
        }
    }

    protected void saveCodeAction(int mode, AppFragment.VisibilityCallback callback) {
        // Guests are stopped here in every mode except SAVE_DISCARD_ACTION, which checks login
        // later in the name dialog.
        if (mode != SAVE_DISCARD_ACTION && !requireLogin()) {
            return;
        }

        CodeSession session = this.getCode();
        getApp().hideKeyboard();
        // The name dialog is needed when the code has no name, on save-as, or when another user
        // owns it; otherwise discard mode asks save or don't save, and a plain save goes straight
        // to saveCode.
        boolean showSaveDialog = session.getName() == null || mode == SAVE_AS_ACTION || session.getUserId() != getApp().getUserManager().getUserId();
        if (showSaveDialog) {
            showSaveDialog(mode, callback);
        } else if (mode == SAVE_DISCARD_ACTION) {
            confirmSaveChanges(callback);
        } else {
            saveCode(null);
        }
    }

    protected void saveCode(final Response.Listener<CodeResult> listener) {
        getApp().getEventsLogger().logEvent("playground_save_code");
        final CodeSession code = getCode();
        // Unnamed code is given a default title before it is sent.
        if (code.getName() == null) {
            code.setName(CodeSession.defaultTitle(getContext()));
        }
        // A single snackbar is reused: it shows the saving text indefinitely, then switches to the
        // saved or failed text for a short time once the result arrives.
        final Snackbar snackbar = Snackbar.make(getSnackbarView(), R.string.playground_saving, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        code.save(result -> {
            if (!isViewActive()) {
                return;
            }
            snackbar.setText(result.isSuccessful() ? R.string.playground_saved : R.string.playground_saved_failed);
            snackbar.setDuration(Snackbar.LENGTH_SHORT);
            snackbar.show();
            refreshCodeInfo();
            // onCodeUpdated runs after a save only when this is a CodeEditorFragment.
            if (this instanceof CodeEditorFragment) {
                onCodeUpdated();
            }
            if (listener != null) {
                listener.onResponse(result);
            }
        });
    }

    protected void notifyCodeSaved() {
        EventBus.getDefault().post(new CodeSavedEvent());
    }

    public void setLoadingMode(int mode) {
        // The mode is stored even before the LoadingView exists, and onViewCreated applies it
        // later.
        loadingMode = mode;
        if (loadingView != null) {
            loadingView.setMode(mode);
        }
    }

    public void setLoadingDarkMode(int style) {
        if (loadingView != null) {
            // Dark mode is turned on only for style 2.
            loadingView.setDarkModeEnabled(style == 2);
        }
    }

    public void showCodeDetails() {
        // The list must hold an even number of entries, because the loop reads index i + 1 for
        // each label at index i.
        final List<String> details = new ArrayList<>();
        final CodeSession code = getCode();
        details.add(getString(R.string.code_details_name));
        details.add(code.getName());
        details.add(getString(R.string.code_details_author));
        details.add(code.getUserName());
        details.add(getString(R.string.code_details_modified));
        details.add(DateUtils.formatSmart(code.getModifiedDate(), getContext()));
        details.add(getString(R.string.code_details_date));
        details.add(DateUtils.formatSmart(code.getCreatedDate(), getContext()));
        details.add(getString(R.string.code_details_lines));
        details.add(Integer.toString(code.getLineCount()));
        details.add(getString(R.string.code_details_chars));
        details.add(Integer.toString(code.getSourceLength()));
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        // Entries come in label/value pairs: bold label, italic value
        for (int i = 0; i < details.size(); i += 2) {
            int boldStart = builder.length();
            builder.append(details.get(i)).append(": ");
            // For example, with a label "Name", the bold span covers offsets 0 to 6 ("Name: "),
            // and the italic span for the value starts at 6 and runs through its newline.
            builder.setSpan(new StyleSpan(Typeface.BOLD), boldStart, builder.length(), 0);
            int italicStart = builder.length();
            builder.append(details.get(i + 1)).append("\n");
            builder.setSpan(new StyleSpan(Typeface.ITALIC), italicStart, builder.length(), 0);
        }
        MessageDialog.createWithButton(getContext(), getString(R.string.dialog_title_code_details), builder,
                getString(R.string.action_close)).showDialog(getFragmentManager());
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void setVisibilityCallback(AppFragment.VisibilityCallback callback) {
        // Only dirty code is handled: with the playground unlocked in the onboarding flow the user
        // is asked to save or discard, otherwise the callback gets true without saving.
        if (this.getCode().isDirty()) {
            if (getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND) && isOnboardingFlow()) {
                saveCodeAction(SAVE_DISCARD_ACTION, callback);
            } else {
                callback.run(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingView.setOnRetryListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are handled only after the code has loaded; before that, every item falls
        // through to the superclass.
        if (getCode().isLoaded()) {
            switch (item.getItemId()) {
                case R.id.action_save_as:
                    saveWithUnlockCheck(SAVE_AS_ACTION);
                    return true;
                case R.id.action_save:
                    saveWithUnlockCheck(SAVE_ACTION);
                    return true;
                case R.id.action_delete:
                    confirmDeleteCode();
                    return true;
                case R.id.action_report:
                    ReportDialog.showReportDialog((BaseActivity) getActivity(), getCode().getCodeId(), 4);
                    return true;
                case R.id.action_share:
                    // Sharing is allowed only in the onboarding flow; elsewhere a BaseActivity
                    // shows the locked message.
                    if (isOnboardingFlow()) {
                        shareCode();
                    } else {
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showLockedMessage(getString(R.string.unauthenticated_user_signup_locked_text));
                        }
                    }
                    return true;
                case R.id.action_details:
                    showCodeDetails();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        // Retry loads again only if the session still holds no loaded code.
        loadingView.setOnRetryListener(CodeFragment.this::reloadIfNeeded);
        // Code that is already loaded skips the fetch and forces the stored mode to 0 before it is
        // applied to the new LoadingView.
        if (!getCode().isLoaded()) {
            loadCode();
        } else {
            resetLoadState();
            loadingMode = 0;
        }
        setLoadingMode(loadingMode);
        keyboardSlopHeight = this.getResources().getDimensionPixelSize(R.dimen.keyboard_slop_height);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // After a failed load, becoming visible either clears the error if the code has loaded
        // since, or calls loadCode again, which joins a load in progress or starts a new one.
        if (visible && loadFailed) {
            if (getCode().isLoaded()) {
                loadingView.setMode(0);
                resetLoadState();
            } else {
                loadCode();
            }
        }
    }
}
