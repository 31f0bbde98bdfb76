/*
 * Hosts an editable code view for one source key of a shared code session, with a popup of
 * suggestions, a run action whose output appears in a bottom sheet, and a user bar showing the
 * session's author, votes, visibility and comment count. Text, selection, scroll and keyboard
 * events from the editor flow into onTextChanged and checkAutoComplete, which ask CodeAutoComplete
 * to suggest, dedent or hide its popup. Votes and visibility changes are applied locally first,
 * sent to the web service, and reverted if the request fails. onGlobalLayout measures the root
 * height to detect the soft keyboard, which hides the user bar and the output sheet. onCreate must
 * run before onCreateView, because the view setup attaches the suggestion list to the autoComplete
 * that onCreate creates.
 */
package com.ralritec.app.ui.playground;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.TextInputDialog;
import com.ralritec.app.ui.common.dialog.TextSizeDialog;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.ui.follow.UpvotesFragment;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.app.views.playground.CodeKeyboardView;
import com.ralritec.app.views.playground.CodeView;
import com.ralritec.core.models.Code;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import app.courses.CurrentUser;
import app.bundle.DateUtils;
import app.bundle.StringUtils;

/**
 * A fragment with a Code Editor on it.
 */
public class CodeEditorFragment extends CodeFragment implements View.OnClickListener, CodeKeyboardView.SymbolListener, TextWatcher,
        CodeView.OnSelectionChangeListener, VoteController.VoteListener, CodeView.OnCodeScrollChangeListener, ViewTreeObserver.OnGlobalLayoutListener, TextSizeDialog.TextSizeListener, CodeAutoComplete.PopupPositioner, CodeAutoComplete.EditorHost {

    /**
     * Created in onCreate so it already exists when onCreateView attaches its list view and when
     * the first text callbacks arrive.
     */
    private CodeAutoComplete autoComplete;
    private CodeView editor;
    private BottomSheetBehavior bottomSheet;
    /**
     * When set, the run button calls this listener instead of running the code here, and the
     * show-output menu item is hidden.
     */
    private RunListener runListener;
    /**
     * Becomes true only after a successful compile result. Together with a hidden sheet, it
     * enables the show-output menu item.
     */
    private boolean outputReady;
    /**
     * True from the start of a compile until its callback arrives. While it is set, run clicks
     * only re-show the sheet and do not start another run.
     */
    private boolean outputRequestPending;
    /**
     * Incremented for each run. The compile callback compares the id it captured, so only the
     * latest run's result is applied.
     */
    private int requestCounter;
    /**
     * Selects which source inside the code session this editor shows and edits. It becomes "" when
     * the argument is missing.
     */
    private String codeManagerKey;
    /**
     * Comes from the arguments, or "" when missing. resetLoadState replaces an empty value with
     * the session's language.
     */
    private String codeLanguage;
    /**
     * The Code model from the data store. Vote and visibility changes made on the session are
     * copied into it when it is non-null.
     */
    private Code code;
    private TextView outputTitle;
    private TextView outputText;
    private View outputView;
    private LoadingView outputLoading;
    /**
     * Set while onTextChanged forwards an edit to the autocomplete, so edits the autocomplete
     * makes in response are not forwarded again.
     */
    private boolean ignoreTextChange;
    /**
     * True when the last change altered the text length by exactly one character, as with typing
     * or deleting a single character but not a paste or a completion.
     */
    private boolean singleCharEdit;
    private String previousText;  // Used to determine if we should dedent or not
    /**
     * Set in afterTextChanged. checkAutoComplete shows suggestions only within 500 ms of this
     * time.
     */
    private long lastEditTime;
    /**
     * Counts inserted characters. Once the count passes 10, it is reset and the autocomplete's
     * word list is invalidated.
     */
    private int editsSinceReset;

    /**
     * Read from settings in onCreateView, where 1 means slim. It changes only through
     * setSlimUiMode, which saves the setting and rebuilds the bar.
     */
    private boolean slimUiMode;
    private ViewGroup rootLayout;
    private ViewGroup contentContainer;
    private CodeKeyboardView keyboard;
    private CodeUserBar userBar;
    private View divider;
    private Button runButton;

    private int userBarHeight;
    private int rootHeight;        // Last measured root height, used to detect keyboard changes
    /**
     * Set by checkKeyboardVisible when the latest height change flipped keyboardVisible.
     * onGlobalLayout hides the output sheet when the keyboard has just appeared.
     */
    private boolean keyboardChanged;

    /// Comments
    private CommentSheetController commentsController;    // Manages the comments sheet.
    /**
     * Saved in onSaveInstanceState so that onCreateView can inflate the comments sheet again after
     * a restore.
     */
    private boolean commentsInflated;                     // Whether the comments container was inflated here or not.

    /**
     * Applies a size in sp. It does nothing for sizes of zero or below, or before the editor view
     * exists.
     */
    private void setEditorTextSize(int textSize) {
        if (editor != null && textSize > 0) {
            editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    /// CodeUserBar containers - we'll need to do various things with these
    private ViewGroup userBarContainer;    // Houses the slim user bar
    /**
     * The user bar view currently attached, either inside userBarContainer in slim mode or at the
     * top of contentContainer in the large mode. It stays null when the parent tab fragment
     * provides the bar.
     */
    private View userBarView;


    // --------------
    // CodeUserBar
    // --------------

    public static class CodeUserBar implements View.OnClickListener, VoteController.VoteListener, CodeKeyboardView.SymbolListener {

        /// Essentials
        private CodeEditorFragment editorFragment;
        private View root;                   // CodeUserBar root
        private CodeKeyboardView keyboard;
        private View divider;
        private Button runButton;

        /// Views
        private TextView languageView;
        /**
         * Also read directly by the fragment, which passes it as the shared view when opening a
         * profile.
         */
        private AvatarDraweeView avatar;
        private TextView userView;
        private TextView dateView;
        private VoteController voteController;
        private TextView voteCountView;
        private Button publicButton;
        private Button commentsButton;

        /**
         * Looks up the bar's views and routes every click, vote, keyboard symbol and run press to
         * the fragment. publicButton and languageView are null-checked because a bar layout may
         * not contain them.
         */
        public CodeUserBar(View root, CodeKeyboardView keyboard, View divider, Button runButton, CodeEditorFragment editorFragment) {
            this.root = root;
            this.keyboard = keyboard;
            this.divider = divider;
            this.runButton = runButton;

            // Get views
            avatar = root.findViewById(R.id.user_avatar);
            languageView = root.findViewById(R.id.code_language);
            userView = root.findViewById(R.id.code_user);
            commentsButton = root.findViewById(R.id.code_comments_button);
            dateView = root.findViewById(R.id.code_date);
            voteCountView = root.findViewById(R.id.vote_count);
            publicButton = root.findViewById(R.id.public_button);
            // The vote container reports to this bar, which forwards votes to the fragment's
            // onVoteClick.
            voteController = VoteController.bind(root.findViewById(R.id.vote_container), this);

            // Set callbacks
            commentsButton.setOnClickListener(this);
            avatar.setOnClickListener(this);
            voteCountView.setOnClickListener(this);

            // The bar takes over the symbol keyboard's listener and the run button's click
            // listener. unbind clears both.
            this.keyboard.setListener(this);
            this.runButton.setOnClickListener(this);
            if(publicButton != null) {
                publicButton.setOnClickListener(this);
            }
            // Runs last so that the keyboard receives the fragment's language once the listeners
            // are in place.
            setFragment(editorFragment);
        }

        @Override
        public void onSymbolPicked(String symbol) {
            // Forwards to the fragment, which inserts the symbol through the autocomplete.
            editorFragment.onSymbolPicked(symbol);
        }

        /**
         * Hides the bar for sessions that are unsaved or not yet loaded. Otherwise it fills the
         * name, votes, language, date, views, comment count and avatar. The visibility toggle is
         * enabled only for the owner or a moderator.
         */
        public void bind(CodeSession code, CurrentUser user) {
            if (!code.isSaved() || !code.isLoaded()) {   // We only bind data from saved code sessions.
                root.setVisibility(View.GONE);
                return;
            }
            if(publicButton != null) {
                Drawable publicButtonIcon = ContextCompat.getDrawable(publicButton.getContext(), code.isPublic() ? R.drawable.ic_public_black_16dp : R.drawable.lock_icon);
                // Owner or moderator gets the enabled button with primary tint and text colour.
                // Anyone else sees a disabled button in secondary colours.
                if(code.getUserId() == user.getUserId() || user.isModerator()) {
                    publicButton.setEnabled(true);
                    // mutate() gives this drawable its own state, so the tint does not change
                    // other uses of the same resource.
                    publicButtonIcon.mutate().setColorFilter(ColorUtils.resolveThemeColor(publicButton.getContext(), R.attr.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
                    publicButton.setTextColor(ColorUtils.resolveThemeColor(publicButton.getContext(), R.attr.textColorPrimaryColoredDark));
                } else {
                    publicButton.setEnabled(false);
                    publicButtonIcon.mutate().setColorFilter(ColorUtils.resolveThemeColor(publicButton.getContext(), R.attr.iconColor), PorterDuff.Mode.SRC_IN);
                    publicButton.setTextColor(ColorUtils.resolveThemeColor(publicButton.getContext(), R.attr.textColorSecondary));
                }
                publicButton.setText(code.isPublic() ? R.string.code_visibility_public : R.string.code_visibility_private);
                publicButton.setCompoundDrawablesWithIntrinsicBounds(publicButtonIcon, null, null, null);
            }
            userView.setText(BadgeUtils.getBadgedName(this.root.getContext(), code.getUserName(), code.getBadge()));

            voteController.setVotable(code.getVoteSummary());

            if(languageView != null) {
                languageView.setText(code.getLanguage());
            }

            // The plural form is chosen by the view count, and the string receives the relative
            // modified date and the compact view count.
            dateView.setText(dateView.getResources().getQuantityString(
                    R.plurals.code_date_views, code.getViewCount(),
                    DateUtils.formatRelativeSigned(code.getModifiedDate(), false, dateView.getContext()),
                    StringUtils.formatCompact(code.getViewCount(), false)));

            // Tints the left compound drawable, index 0, of the comments button.
            commentsButton.getCompoundDrawables()[0].mutate().setColorFilter(ColorUtils.resolveThemeColor(commentsButton.getContext(), R.attr.colorPrimaryLight), PorterDuff.Mode.SRC_IN);
            commentsButton.setText(Integer.toString(code.getComments()));

            avatar.setName(code.getUserName());
            avatar.setBadge(code.getBadge());
            avatar.setImageURI(code.getAvatarUrl());
        }

        /**
         * Pushes the fragment's language to the symbol keyboard. It does nothing without a
         * fragment or a language.
         */
        public void applyLanguage() {
            if(editorFragment != null && editorFragment.codeLanguage != null) {
                keyboard.setLanguage(editorFragment.codeLanguage);
            }
        }

        public void setFragment(CodeEditorFragment fragment) {
            editorFragment = fragment;
            applyLanguage();
        }

        /**
         * Lets the fragment refresh the vote display after a local or reverted vote without
         * rebinding the whole bar.
         */
        public void setVoteSummary(CodeSession.VoteSummary summary) {
            voteController.setVotable(summary);
        }

        /**
         * The keyboard and divider are hidden only when the bar is visible in slim mode. For
         * example, slim mode with visible=true hides the keyboard, while visible=false or the
         * large mode shows it.
         */
        public void setVisible(boolean visible) {
            this.root.setVisibility(visible ? View.VISIBLE : View.GONE);
            if(editorFragment != null) {
                keyboard.setVisibility((!visible || !editorFragment.slimUiMode) ? View.VISIBLE : View.GONE);
                divider.setVisibility((!visible || !editorFragment.slimUiMode) ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Detaches every listener this bar set, so that a discarded bar no longer calls into the
         * fragment after rebuildUserBar.
         */
        public void unbind() {
            commentsButton.setOnClickListener(null);
            avatar.setOnClickListener(null);
            if(publicButton != null) {
                publicButton.setOnClickListener(null);
            }
            voteController.clearListeners();
            voteCountView.setOnClickListener(null);
            keyboard.setListener(null);
            runButton.setOnClickListener(null);
        }

        @Override
        public void onClick(View view) {
            // Every click is routed to the fragment's onClick, which switches on the view id.
            editorFragment.onClick(view);
        }

        @Override
        public void onVoteClick(int direction) {
            editorFragment.onVoteClick(direction);
        }
    }

    /**
     * Discards any current bar and builds the one the mode needs. In slim mode under
     * PlaygroundTabFragment, it keeps the bar given by setUserBar and hides its own run and
     * keyboard controls. In slim mode otherwise, it inflates a bar beside the run button. In the
     * large mode, it inflates the large bar at the top of the content.
     */
    private void rebuildUserBar() {
        boolean showButtons = true;

        if (userBarView != null) {          // Get rid of the old view
            userBar.unbind();
            userBar = null;

            // Removing the view from both containers clears it from whichever one held it.
            contentContainer.removeView(userBarView);
            userBarContainer.removeView(userBarView);

            userBarView = null;
        }

        if (slimUiMode) {
            // userBar is still set here only when the parent assigned it through setUserBar,
            // because a bar built here was nulled above.
            if(getParentFragment() instanceof PlaygroundTabFragment) {
                showButtons = false;        // The parent fragment hosts the user bar.
                if (userBar != null) {
                    userBar.applyLanguage();
                }
            } else {
                userBarView = getLayoutInflater().inflate(R.layout.view_code_user_bar, userBarContainer, false);

                // Inflating with userBarContainer as the parent, without attaching, gives the view
                // that container's layout params type, which this cast depends on.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userBarView.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.run_code);
                if (Build.VERSION.SDK_INT >= 17) {  // START_OF is only available from API 17.
                    params.addRule(RelativeLayout.START_OF, R.id.run_code);
                }
                userBarContainer.addView(userBarView);
            }
        } else {
            userBarView = getLayoutInflater().inflate(R.layout.view_code_user_large_bar, rootLayout, false);
            // Index 0 places the large bar before the other children of the content container.
            contentContainer.addView(userBarView, 0);
        }
        keyboard.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        runButton.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        divider.setVisibility(showButtons ? View.VISIBLE : View.GONE);   // Show run and keyboard only if we show the bar buttons
        if (userBarView != null) {
            // The new bar takes over the keyboard and run button listeners from the old one.
            userBar = new CodeUserBar(userBarView, keyboard, divider, runButton, this);
            refreshUserBar();
        }
    }


    // --------------
    // Events Callbacks
    // --------------

    /// Model event response callback
    @Override
    protected void resetLoadState() {
        // Returns early if the fragment is no longer alive, since the title and views would be
        // gone.
        super.resetLoadState();
        if(!isAlive()) return;
        if (getCode().isSaved()) {
            setTitle(getCode().getName());
        } else {
            setTitleRes(R.string.page_title_playground);
        }
        // A language passed in the arguments takes precedence. The session's language is used only
        // when none was given.
        if(codeLanguage.isEmpty()) {
            codeLanguage = getCode().getLanguage();
        }

        if(editor != null) {
            // This local shadows the code field and holds the source text for this editor's key.
            String code = getCode().getSource(codeManagerKey);
            editor.setCode(code, codeLanguage);
            // For sources under 1000 characters, the cursor moves to the end of the longest blank
            // line. Longer sources keep the default selection.
            if(code.length() < 1000) {
                editor.setSelection(findLastLineOffset(code));
            }
        }
        // A shared bar may have been re-pointed at another fragment, so the language is applied
        // only when the bar still belongs to this one.
        if(userBar != null && userBar.editorFragment == this) {
            userBar.applyLanguage();
        }

        refreshUserBar();                           // Set the user bar data.
        openCommentsIfPending();                    // If we're loaded and needed to open comments, do it.
    }

    @Override
    protected void onCodeUpdated() {
        // Refreshes the title, the bar and any source flagged as changed, then rebuilds the
        // options menu so the visibility and reset items match the new state.
        super.onCodeUpdated();
        setTitle(getCode().getName());
        refreshUserBar();
        // While the keyboard is up, this overrides the hidden state that refreshUserBar just
        // applied. The bar still shows only for a saved and loaded session.
        if (keyboardVisible) {
            updateUserBarVisibility(true);
        }
        loadSavedCode();
        requireActivity().invalidateOptionsMenu();
    }

    /// User bar setup
    private void refreshUserBar() {
        // Does nothing before a bar exists or after the fragment is gone.
        if (userBar == null || !isAlive()) return;
        userBar.bind(getCode(), getApp().getUserManager());
        // Hides the bar while the soft keyboard is detected as visible.
        updateUserBarVisibility(!checkKeyboardVisible());
    }

    /**
     * Reloads the source only when the session flags a header for this key. The flag is then
     * cleared, so each flag reloads the source once.
     */
    private void loadSavedCode() {
        if (editor != null && getCode().hasHeader(codeManagerKey)) {
            editor.setCode(getCode().getSource(codeManagerKey), codeLanguage);
            getCode().clearHeaderFlag(codeManagerKey);
        }
    }

    private void checkAutoComplete() {
        // Suggestions only follow a recent single character edit.
        boolean shouldShow = singleCharEdit && (System.currentTimeMillis() - lastEditTime) < 500L;
        // For example, a single character typed 300 ms ago requests suggestions. At 600 ms, or
        // after a multi-character change, the popup is hidden.
        setAutoCompleteEnabled(shouldShow);
    }

    private void setAutoCompleteEnabled(boolean hint) {
        if (hint) {
            autoComplete.requestSuggestions();
        } else {
            autoComplete.hidePopup();
        }
    }

    /**
     * Code that does not match containsSearchPattern runs at once with a null stdin. Otherwise a
     * multi-line input dialog collects the stdin first, and nothing runs unless the dialog is
     * confirmed.
     */
    private void promptInputAndRun() {
        if (!getCode().containsSearchPattern()) {
            executeCode(null);
            return;
        }

        TextInputDialog.Builder builder = TextInputDialog.builder(getContext());
        builder.title(R.string.code_input_title);
        builder.hint(R.string.code_input_hint);
        builder.multiline(true);
        builder.positiveButton(R.string.action_submit);
        TextInputDialog dialog = builder.build();
        dialog.setCallback(new TextInputDialog.TextInputCallback() {
            @Override
            public void onDestroyed() {
                // Hides the soft keyboard once the dialog is destroyed.
                getApp().hideKeyboard();
            }

            @Override
            public void onConfirmed(String stdin) {
                executeCode(stdin);
            }
        });
        dialog.showDialog(getChildFragmentManager());
    }

    private void confirmVisibilityChange() {
        /// Display the message, and then act.
        boolean willMakePublic = !getCode().isPublic();
            // Prompt for confirmation, and then request from the service saving the changed visibility
            MessageDialog dialog = MessageDialog.createWithOptions(getContext(), R.string.code_visibility_dialog_title,
                    willMakePublic ? R.string.code_visibility_dialog_public_message : R.string.code_visibility_dialog_private_message,
                    willMakePublic ? R.string.action_make_public : R.string.action_make_private, R.string.action_cancel,
                    which -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Changing visibility locally before the request makes the bar update
                            // at once. The failure branch below switches it back.
                            getCode().setPublic(willMakePublic);   // Set locally for responsiveness
                            refreshUserBar();
                            getApp().getWebService().request(ServiceResult.class, "Playground/ToggleCodePublic", ParamMap.create().add("id", getCode().getCodeId()).add("isPublic", willMakePublic), (result) -> {
                                int msg;
                                if (!result.isSuccessful()) {
                                    // Revert the local change
                                    getCode().setPublic(!willMakePublic);
                                    refreshUserBar();
                                    msg = R.string.playground_saved_failed;
                                    // A specific fault flag on the error selects the blocked
                                    // message instead of the generic save failure.
                                    if(result.getError().hasFault(256)) {
                                        msg = R.string.playground_code_public_blocked;
                                    }
                                } else {
                                    // An owner and a moderator acting on someone else's code see
                                    // different confirmation messages.
                                    boolean userIsOwner = getCode().getUserId() == getApp().getUserManager().getUserId();
                                    if(userIsOwner) {
                                        msg = willMakePublic ? R.string.playground_code_public_snack : R.string.playground_code_private_snack;
                                    } else {
                                        msg = willMakePublic ? R.string.mod_code_public_snack : R.string.mod_code_private_snack;
                                    }
                                    notifyCodeSaved();
                                }
                                // Copies the final state, whether kept or reverted, into the
                                // data-store Code. This runs before the alive check, so it happens
                                // even after the view is gone.
                                if(code != null) {
                                    code.setPublic(getCode().isPublic());
                                }
                                if(!isAlive()) {
                                    return;
                                }
                                // The snackbar is shown only while the fragment is alive, since it
                                // needs the fragment's snackbar view.
                                Snackbar.make(getSnackbarView(), msg, Snackbar.LENGTH_SHORT).show();
                            });
                        }
                    });
            dialog.showDialog(getChildFragmentManager());
    }

    /**
     * Clears the old output, switches the loading view to mode 1 and marks a request as pending
     * before compiling. showOutput runs at once, so the sheet opens on the loading state.
     */
    private void executeCode(String stdin) {
        outputReady = false;
        outputText.setText("");                 // Reset output text
        outputLoading.setMode(1);
        outputRequestPending = true;
        int requestId = ++requestCounter; // Used to invalidate this request later
        getCode().compile(stdin, (result) -> {
            // For example, a second run raises the counter to 2, so the first run's callback,
            // which captured 1, returns here without touching any state.
            if (requestId != requestCounter) {
                return;
            }
            // Cleared before the alive check, so a later run is not blocked if the fragment went
            // away meanwhile.
            outputRequestPending = false;
            if(!isAlive()) {
                return;
            }
            outputLoading.setMode(0);
            if (result.isSuccessful()) {
                String output = result.getOutput();
                outputReady = true;
                // A successful but blank output is replaced by a placeholder message.
                outputText.setText(StringUtils.isBlank(output) ? getString(R.string.code_editor_no_output) : output);
            } else {
                // Any unsuccessful result is shown with the no-internet message.
                outputText.setText(R.string.code_editor_no_internet);
            }
        });
        showOutput();
    }

    // Returns the offset at the end of the longest blank line.
    private int findLastLineOffset(String code) {
        String[] lines = code.split("\n");
        int length = 0;
        int longestLine = 0;
        int bestOffset = 0;

        for (String line : lines) {
            if (StringUtils.isBlank(line) && line.length() > longestLine) {
                longestLine = line.length();
                // The start of the current line plus its length is the offset at the end of that
                // line.
                bestOffset = length + line.length();
            }
            // The +1 accounts for the newline that split removed.
            length += line.length() + 1;
        }

        return bestOffset;
    }

    /**
     * Does nothing if the mode is unchanged. Otherwise it saves the mode as 1 for slim or 0 for
     * large and rebuilds the bar.
     */
    public void setSlimUiMode(boolean enabled) {
        if (slimUiMode == enabled) {
            return;
        }
        slimUiMode = enabled;
        getApp().getSettings().setCodeUiMode(enabled ? 1 : 0);
        rebuildUserBar();
    }

    /**
     * Maps dark to state 2 and light to state 1, the two states setLoadingDarkMode styles.
     */
    public void setDarkTheme(boolean darkTheme) {
        if(darkTheme) {
            setLoadingDarkMode(2);
        } else {
            setLoadingDarkMode(1);
        }
    }

    /**
     * Themes the editor and the output panel for states 1 and 2. Other states leave the panel
     * colours as they are. The state is saved even when the editor does not exist yet.
     */
    @Override
    public void setLoadingDarkMode(int darkModeState) {
        super.setLoadingDarkMode(darkModeState);
        if (editor != null) {
            editor.setTheme(darkModeState);

            switch (darkModeState) {
                case 1:
                    outputView.setBackgroundResource(R.color.output_light_bg);
                    outputTitle.setBackgroundResource(R.drawable.output_title_light_bg);
                    outputTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.transparent_black_87));
                    outputText.setTextColor(ContextCompat.getColor(getContext(), R.color.transparent_black_54));
                    break;
                case 2:
                    outputView.setBackgroundResource(R.color.output_dark_bg);
                    outputTitle.setBackgroundResource(R.drawable.output_title_dark_bg);
                    outputTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.transparent_white_87));
                    outputText.setTextColor(ContextCompat.getColor(getContext(), R.color.transparent_white_54));
                    break;
                default:
                    break;
            }
        }
        getApp().getSettings().setCodeTheme(darkModeState);
    }

    @Override
    public void onTextSizeChanged(int textSize) {
        // Saves the size as well, so that applyTextSize restores it when the fragment is shown or
        // recreated.
        editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        getApp().getSettings().setCodeTextSize(textSize);
    }

    /**
     * Back presses close layers one at a time: the comments sheet first, then an expanded output
     * sheet is collapsed, then a collapsed one is hidden. Only after that does the press reach
     * super.
     */
    @Override
    public boolean onBackPressed() {
        if (getCommentsController().isShowing()) {
            getCommentsController().collapseIfIdle();
            return true;
        }
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        } else if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onKeyboardEvent(int event) {
        // A keyboard change re-checks the suggestion popup under the same 500 ms single-character
        // rule.
        super.onKeyboardEvent(event);
        checkAutoComplete();
    }

    private void applyTextSize() {
        setEditorTextSize(getApp().getSettings().getCodeTextSize());
    }

    // --------------
    // Output handling
    // --------------

    private void showOutput() {
        // The keyboard is hidden first, and the delay below depends on whether it was still
        // showing.
        getApp().hideKeyboard();
        // Wait longer while the keyboard is still visible, so it can collapse first.
        outputView.postDelayed(() -> bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED), keyboardVisible ? 300 : 10);
    }


    // --------------
    // Editor Module
    // --------------

    ///
    /// Attaches the given CodeUserBar to this fragment.
    ///
    public void setUserBar(CodeUserBar userBar) {
        // setFragment re-points a shared bar at this fragment and applies this fragment's language
        // to the keyboard.
        this.userBar = userBar;
        this.userBar.setFragment(this);
    }

    public void setRunListener(RunListener runListener) {
        this.runListener = runListener;
    }

    /**
     * These host methods give CodeAutoComplete read and write access to the editor's text,
     * selection and text size.
     */
    @Override
    public Editable getEditable() {
        return editor.getText();
    }

    @Override
    public void setSelection(int value) {
        editor.setSelection(value);
    }

    @Override
    public int getSelectionStart() {
        return editor.getSelectionStart();
    }

    @Override
    public int getSelectionEnd() {
        return editor.getSelectionEnd();
    }

    @Override
    public float getTextSize() {
        return editor.getTextSize();
    }

    /**
     * Places the suggestion popup under the cursor's line and returns null when there is no layout
     * or cursor. If the popup does not fit below, it goes above when there is room, otherwise into
     * the larger of the two spaces with a reduced height.
     */
    @Override
    public CodeAutoComplete.PopupBounds computePopupBounds(int popupWidth, int maxHeight) {
        Layout layout = editor.getLayout();
        int cursor = editor.getSelectionStart();
        if (layout == null || cursor == ListView.INVALID_POSITION) {
            return null;
        }

        // x is the cursor's horizontal position plus the editor's left padding, clamped so a popup
        // of popupWidth ends inside the root width.
        int x = (int) layout.getPrimaryHorizontal(cursor) + editor.getPaddingLeft();
        x = Math.min(x, rootLayout.getWidth() - popupWidth);

        int line = layout.getLineForOffset(cursor);
        int y = layout.getLineBottom(line) - editor.getScrollY();
        int height = layout.getLineBottom(line) - layout.getLineTop(line);
        // bottom is the space left below the cursor line minus the run button's height. For
        // example, a root of 1000, y of 800 and a button of 100 leave 100.
        int bottom = rootLayout.getHeight() - y - runButton.getLayoutParams().height;

        // Align above
        if (maxHeight >= bottom) {
            // With maxHeight 300, bottom 100, a line height of 40 and y 800, 340 < 800, so y
            // becomes 460 and the popup sits above the line. If neither side fits, the popup
            // either shrinks to the space above and starts at y=10, or takes the space below.
            if (maxHeight + height < y) {
                y = y - maxHeight - height;
            } else if (bottom < y) {
                maxHeight = y - height;
                y = 10;
            } else {
                maxHeight = bottom;
            }
        }

        return new CodeAutoComplete.PopupBounds(x, y, popupWidth, maxHeight);
    }


    // --------------
    // Model Interfaces
    // --------------

    @Override
    public void onSelectionChange(int selStart, int selEnd) {
        // Moving the cursor re-checks the popup, which stays only if the last edit was a recent
        // single character.
        checkAutoComplete();
    }


    // --------------
    // Key Listener Interfaces
    // --------------

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        // Every change is saved into the session under this key, including edits the autocomplete
        // makes, because this runs before the guard.
        getCode().setSource(codeManagerKey, s.toString());
        if (!ignoreTextChange) {
            ignoreTextChange = true;    // Ignore edits made by the auto complete itself.
            // One inserted character is passed on as a typed key. A pure deletion, count 0, lets
            // the autocomplete compare against the pre-edit text to decide on dedenting.
            if(count == 1) {
                CharSequence typed = s.subSequence(start, start + count);
                autoComplete.onKeyTyped(typed.toString());
            } else if(count == 0) {
                autoComplete.dedentAt(start, previousText);
            }
            ignoreTextChange = false;
        }
        // Only inserted characters count, so deletions add nothing toward the refresh of the word
        // list.
        this.editsSinceReset += count;
        if (editsSinceReset > 10) {
            editsSinceReset = 0;
            autoComplete.invalidateWords();
        }
        // For example, typing "a" (before 0, count 1) or a backspace (before 1, count 0) sets this
        // to true, while a completion replacing "pr" with "print" (before 2, count 5) sets it to
        // false.
        this.singleCharEdit = Math.abs(before - count) == 1;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Snapshots the whole text before each change for dedentAt in onTextChanged.
        previousText = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The edit time is stamped here, and the popup follows singleCharEdit directly because the
        // edit has only just happened.
        lastEditTime = System.currentTimeMillis();
        setAutoCompleteEnabled(singleCharEdit);
    }

    @Override
    public void onSymbolPicked(String symbol) {
        // Symbols from the on-screen symbol keyboard go through the same autocomplete handling as
        // typed keys, with the flag set.
        autoComplete.handleKeyTyped(symbol, true);
    }

    @Override
    public void onVoteClick(int vote) {
        // The vote total is adjusted by the difference between the new and old vote. For example,
        // with an old vote of 1 and a total of 10, a new vote of 0 gives 9, and changing from -1
        // to 1 gives 12.
        int oldVote = getCode().getVote();
        int oldVotes = getCode().getVotes();
        getCode().setVotes(oldVotes + vote - oldVote);
        getCode().setVote(vote);
        if (code != null) {
            code.setVote(getCode().getVote());
            code.setVotes(getCode().getVotes());
        }
        userBar.setVoteSummary(getCode().getVoteSummary());
        if (vote > 0) {
            getApp().getEventsLogger().logEvent("playground_upvote");
        }
        if (vote < 0) {
            getApp().getEventsLogger().logEvent("playground_downvote");
        }
        // The server request follows the local update. Failure restores both saved values and
        // shows the error only while alive, and success notifies that the code was saved.
        getApp().getWebService().request(ServiceResult.class, "Playground/VoteCode", ParamMap.create().add("id", getCode().getCodeId()).add("vote", vote), (result) -> {
            if (!result.isSuccessful()) {
                // Revert the local vote
                getCode().setVote(oldVote);
                getCode().setVotes(oldVotes);
                userBar.setVoteSummary(getCode().getVoteSummary());
                if (!isAlive()) {
                    return;
                }
                VoteController.handleError(this, result);
            } else {
                notifyCodeSaved();
            }
        });
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY,
            int oldScrollX, int oldScrollY) {
        // A scroll moves the text away from the popup's computed position, so the popup is hidden.
        autoComplete.hidePopup();
    }


    // --------------
    // Fragment lifecycle
    // --------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present. Missing key and language strings become "" just below.
        codeManagerKey = getArguments().getString("code_manager_key");
        codeLanguage = getArguments().getString("code_language");
        if (codeManagerKey == null) {
            codeManagerKey = "";
        }
        if (codeLanguage == null) {
            codeLanguage = "";
        }
        code = getApp().getDataStore().get(Code.class);
        // Editor mode 0 for this language turns on the options menu and time tracking, and
        // onCreateView and onDestroyView enable and disable the activity's editor mode under the
        // same check.
        if (getApp().getSettings().getEditorMode(getCode().getLanguage()) == 0) {
            setHasOptionsMenu(true);
            getLifecycle().addObserver(new TimeTrackerObserver("codePlayground"));
        }
        if (!getCode().isSaved()) {
            setTitleRes(R.string.page_title_playground);
        }
        // The autocomplete is built with the language from the arguments, which may still be "" at
        // this point.
        autoComplete = new CodeAutoComplete(getContext(), codeLanguage);
        autoComplete.setListener(this);
        autoComplete.setHost(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_code_editor, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checkable items are toggled by hand before their new state is applied. Changing the UI
        // mode also rebuilds the menu, because switch_public depends on slim mode.
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.action_text_size:
                TextSizeDialog dialog = new TextSizeDialog();
                dialog.setListener(this);
                dialog.showDialog(getChildFragmentManager());
            break;
            case R.id.show_output:
                showOutput();
            break;
            case R.id.action_theme:
                item.setChecked(!item.isChecked());
                setDarkTheme(item.isChecked());
            break;
            case R.id.action_ui_mode:
                item.setChecked(!item.isChecked());
                setSlimUiMode(item.isChecked());
                getApp().getEventsLogger().logEvent("playground_slim_ui_" + (item.isChecked() ? "enable" : "disable"));
                requireActivity().invalidateOptionsMenu();
            break;
            case R.id.action_switch_public:
                confirmVisibilityChange();
            break;
            case R.id.action_reset:
                resetCode();
            break;
        }
        // Returns super's result for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    public void resetCode() {
        // Restores the last saved source for this key, with each tab replaced by four spaces.
        String codeTxt = getCode().getSavedSource(codeManagerKey).replace("\t", "    ");
        editor.setCode(codeTxt, codeLanguage);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.action_theme).setVisible(true);

        menu.findItem(R.id.action_ui_mode).setVisible(true);
        menu.findItem(R.id.action_ui_mode).setEnabled(getCode().isSaved());

        menu.findItem(R.id.action_reset).setVisible(true);
        menu.findItem(R.id.action_text_size).setVisible(true);
        menu.findItem(R.id.action_switch_public).setTitle(getCode().isPublic() ? R.string.action_switch_private : R.string.action_switch_public);
        // The visibility toggle appears in the menu only in slim mode, and only for the code's
        // owner or a moderator.
        menu.findItem(R.id.action_switch_public).setVisible(slimUiMode && (getCode().getUserId() == getApp().getUserManager().getUserId() || getApp().getUserManager().isModerator()));
        String savedCode = getCode().getSavedSource(codeManagerKey);
        String currentCode = getCode().getSource(codeManagerKey);
        // Reset is enabled only when both sources exist and differ.
        boolean isModified = savedCode != null && currentCode != null && !currentCode.equals(savedCode);
        boolean outputHidden = bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN;
        // Show-output is available only when a result exists and the sheet is hidden. It is hidden
        // altogether when a run listener takes over running.
        menu.findItem(R.id.show_output).setEnabled(outputReady && outputHidden);
        menu.findItem(R.id.show_output).setVisible(runListener == null);
        menu.findItem(R.id.action_reset).setEnabled(isModified);
        menu.findItem(R.id.action_theme).setChecked(getApp().getSettings().getCodeTheme() == 2);
        menu.findItem(R.id.action_ui_mode).setChecked(slimUiMode);
        boolean isOwner = getApp().getUserManager().getUserId() == getCode().getUserId();
        // Report is offered on other users' saved code, and delete on the user's own saved code.
        menu.findItem(R.id.action_report).setVisible(getCode().isSaved() && !isOwner);
        menu.findItem(R.id.action_delete).setVisible(getCode().isSaved() && isOwner);
        menu.findItem(R.id.action_details).setEnabled(getCode().isLoaded() && getCode().isSaved());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateView inflate the comments sheet again after a restore.
        outState.putBoolean("comment_container_inflated_key", commentsInflated);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the editor and output views exist when the saved theme is
        // applied.
        setLoadingDarkMode(getApp().getSettings().getCodeTheme());
        openCommentsIfPending();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each step checks for a missing bar or editor, so this can run before the view is created
        // without effect.
        if(isVisibleToUser) {
            refreshUserBar();
            loadSavedCode();
            applyTextSize();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The views are looked up and listeners registered before rebuildUserBar, which needs the
        // keyboard, divider, run button and containers.
        rootLayout = (ViewGroup) inflater.inflate(R.layout.fragment_code_editor_test, container, false);
        // Read before rebuildUserBar, which chooses the bar layout from it.
        slimUiMode = getApp().getSettings().getCodeUiMode() == 1;

        editor = rootLayout.findViewById(R.id.editor);
        contentContainer = rootLayout.findViewById(R.id.content_view);
        keyboard = rootLayout.findViewById(R.id.code_keyboard);
        userBarContainer = rootLayout.findViewById(R.id.code_keyboard_view);    // This is used for the slim UI
        editor.addTextChangedListener(this);
        editor.setOnSelectionChangedListener(this);
        editor.setOnScrollChangeListener(this);

        divider = rootLayout.findViewById(R.id.run_code_divider);
        runButton = rootLayout.findViewById(R.id.run_code);
        ListView suggestionList = rootLayout.findViewById(R.id.auto_complete_list_view);
        // Connects the suggestion list in this layout to the autocomplete that onCreate created.
        autoComplete.attachListView(suggestionList);

        ViewTreeObserver observer = rootLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this);

        /// Output
        outputView = rootLayout.findViewById(R.id.code_output);
        outputTitle = outputView.findViewById(R.id.code_output_title);
        outputText = outputView.findViewById(R.id.code_output_text);
        outputLoading = outputView.findViewById(R.id.code_output_loading_view);

        /// Various initializations
        rebuildUserBar();
        // The output panel acts as a hideable bottom sheet whose collapsed height is the output
        // view height.
        bottomSheet = BottomSheetBehavior.from(outputView);
        bottomSheet.setHideable(true);
        bottomSheet.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.code_output_view_height));
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if(!isAlive()) {
                    return;
                }
                // Sizes the loading view to the sheet's height minus its top offset, never below
                // the collapsed height.
                outputLoading.getLayoutParams().height = Math.max(
                        getResources().getDimensionPixelSize(R.dimen.code_output_view_height),
                        outputView.getHeight() - outputView.getTop()
                );
                outputLoading.requestLayout();
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The soft keyboard is hidden whenever the sheet settles collapsed or expanded.
                if (newState == BottomSheetBehavior.STATE_EXPANDED ||
                    newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    getApp().hideKeyboard();
                }
            }
        });
        // The sheet starts hidden, and showOutput later collapses it to its peek height.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        applyTextSize();
        if(getApp().getSettings().getEditorMode(getCode().getLanguage()) == 0) {
            getAppActivity().enableEditorMode();
        }

        // Restore the comments container if it was inflated before.
        if (!commentsInflated && savedInstanceState != null) {
            commentsInflated = savedInstanceState.getBoolean("comment_container_inflated_key", false);
        }
        if (commentsInflated) {
            // Calling the getter inflates the comments sheet again, or obtains the parent's
            // controller.
            getCommentsController();
        }
        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        // Removes the layout listener and undoes editor mode. The controller is dropped while
        // commentsInflated is kept, so the next view rebuilds the sheet.
        super.onDestroyView();
        ViewTreeObserver observer = rootLayout.getViewTreeObserver();
        observer.removeOnGlobalLayoutListener(this);
        if(getApp().getSettings().getEditorMode(getCode().getLanguage()) == 0) {
            getAppActivity().disableEditorMode();
        }
        commentsController = null;  // So we don't hold a dangling reference.
    }

    @Override
    public void onGlobalLayout() {
        if (rootLayout != null) {
            if(!getApp().isTabletDevice()) {
                // On non-tablets, the toolbar is hidden only while the keyboard is up in
                // landscape.
                setToolbarVisible(!keyboardVisible || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
            }
            updateUserBarVisibility(!checkKeyboardVisible());
            // When the keyboard has just appeared, the output sheet is hidden.
            if (keyboardVisible && keyboardChanged) {
                bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }

        if (userBarView != null) {
            // Records the bar's latest measured height.
            int newHeight = userBarView.getHeight();
            if (newHeight != userBarHeight) {
                userBarHeight = newHeight;
            }
        }
    }


    // --------------
    // Public showing functions
    // --------------

    private void updateUserBarVisibility(boolean visible) {
        if (userBar != null) {
            // The bar is shown only for a saved and loaded session, whatever visibility is
            // requested.
            userBar.setVisible(visible && getCode().isSaved() && getCode().isLoaded());
        }
    }

    // Forward titles to the parent tab fragment
    @Override
    public void setTitleRes(int titleRes) {
        super.setTitleRes(titleRes);
        if(getParentFragment() instanceof PlaygroundTabFragment) {
            ((PlaygroundTabFragment) getParentFragment()).setTitleRes(titleRes);
        }
    }

    @Override
    public void setTitle(String titleText) {
        super.setTitle(titleText);
        if(getParentFragment() instanceof PlaygroundTabFragment) {
            ((PlaygroundTabFragment) getParentFragment()).setTitle(titleText);
        }
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        if(getParentFragment() instanceof PlaygroundTabFragment) {
            ((PlaygroundTabFragment) getParentFragment()).setToolbarVisible(visible);
            return;
        }
        super.setToolbarVisible(visible);
    }

    public void releaseResources() {

    }


    // --------------
    // Click handling
    // --------------

    @Override
    public void onClick(View v) {
        // Handles clicks from this fragment's views and from the user bar, which forwards every
        // click here.
        switch (v.getId()) {
            case R.id.public_button:
                confirmVisibilityChange();
            break;
            case R.id.code_comments_button:
                openComments(false);
            break;
            case R.id.user_avatar:
                getApp().getEventsLogger().logEvent("playground_open_profile");
                ProfileDestination profileDestination = ProfileDestination.create();
                profileDestination.withUserData(getCode().getUserId(), getCode().getUserName(), getCode().getAvatarUrl(), getCode().getBadge());
                profileDestination.withSharedView(userBar.avatar);
                navigateToDestination(profileDestination);
            break;
            case R.id.vote_count:
                getApp().getEventsLogger().logEvent("playground_show_votes");
                navigateToDestination(UpvotesFragment.createVotesPage(getCode().getCodeId(), 1, getApp().getUserManager().isStaff()));
            break;
            case R.id.run_code:
                // A run listener takes precedence. Otherwise a new run starts only when none is
                // pending, and a pending run just re-opens a hidden sheet. The run_code event is
                // logged in every case.
                if (runListener != null) {
                    runListener.onRunCode();
                }else {
                    if (!outputRequestPending) {
                        promptInputAndRun();
                    } else {
                        if (bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                            showOutput();
                        }
                    }
                }
                getApp().getEventsLogger().logEvent("run_code");
                break;
            default:
                break;
        }
    }

    /**
     * Created lazily. Under PlaygroundTabFragment, the parent's single controller is reused.
     * Otherwise a comments sheet is inflated into rootLayout and marked as inflated. It returns
     * null when neither a parent nor rootLayout is available.
     */
    protected CommentSheetController getCommentsController() {
        if (commentsController == null) {
            if (getParentFragment() instanceof PlaygroundTabFragment) {
                // Get the single commentsController instance from the parent fragment.
                commentsController = ((PlaygroundTabFragment) getParentFragment()).getCommentsController();
            } else if (rootLayout != null) {  // So long as rootLayout isn't null
                // Inflate the view, get the comments container
                View commentsSheet = LayoutInflater.from(getContext()).inflate(
                        R.layout.view_code_editor_comments_container,
                        rootLayout, false);

                rootLayout.addView(commentsSheet);
                commentsInflated = true;

                // Our commentsController needs the inflated view for its comments container.
                commentsController = new CommentSheetController(getCode(), getChildFragmentManager(), (ViewGroup) commentsSheet.findViewById(R.id.comments_container));
            }
        }
        return commentsController;
    }

    /**
     * Under PlaygroundTabFragment, it returns the parent's tryShowComments result. Otherwise it
     * shows the comments and returns true when the sheet is not expanded, and returns false when
     * it already is.
     */
    public boolean closeCommentsIfOpen() {
        if(getParentFragment() instanceof PlaygroundTabFragment) {
            return ((PlaygroundTabFragment) getParentFragment()).tryShowComments();
        }
        if(!getCommentsController().isExpanded()) {
            getCommentsController().showComments(true);
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless getCodeIdOrArgument is positive and the code asks for comments. The flag is
     * cleared first, so repeated calls from load and view creation open the comments only once.
     */
    private void openCommentsIfPending() {
        if(getCode().getCodeIdOrArgument() <= 0) {
            return;
        }
        if(!getCode().isShowComments()) {
            return;
        }
        getCode().setShowComments(false);
        openComments(true);
    }

    /**
     * Clears the editor's focus after showing the comments. The delay flag is passed through to
     * showComments.
     */
    private void openComments(boolean delay) {
        getApp().getEventsLogger().logEvent("playground_open_comments");
        getCommentsController().showComments(delay);
        editor.clearFocus();
    }

    /**
     * Re-evaluates the keyboard state only when the root height changed to a non-zero value.
     * Otherwise it returns the previous state with keyboardChanged false. For example, a window of
     * 2000, a layout of 1100, a top of 80 and a slop of 200 give 2000 > 1380, so the keyboard
     * counts as visible, while a layout of 1840 gives 2000 > 2120, which is false.
     */
    private boolean checkKeyboardVisible() {
        keyboardChanged = false;
        if (rootLayout != null) {
            int rootLayoutHeight = rootLayout.getHeight();
            if (rootHeight == rootLayoutHeight || rootLayoutHeight == 0) {
                return keyboardVisible;
            }
            rootHeight = rootLayoutHeight;
            int statusBarHeight = getContentViewTop();
            // This local shadows the field and holds the full window root view's height, not the
            // layout's.
            int rootHeight = rootLayout.getRootView().getHeight();
            boolean prevVisible = keyboardVisible;
            keyboardVisible = (rootHeight) > (rootLayoutHeight + statusBarHeight + keyboardSlopHeight);
            keyboardChanged = prevVisible != keyboardVisible;
        }
        return keyboardVisible;
    }

    // Run Callback
    public interface RunListener {
        /**
         * Called when the run button is pressed while a listener is set, in place of the
         * fragment's own run and output handling.
         */
        void onRunCode();
    }
}
