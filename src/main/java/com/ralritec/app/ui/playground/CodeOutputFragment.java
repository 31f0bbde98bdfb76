/*
 * Shows the playground's rendered HTML in a WebView and gathers the page's console output into a
 * bottom-sheet console. loadCode records where the editor's style and script blocks sit in the
 * HTML and then loads it. onConsoleMessage appends LOG text and colored ERROR text, maps error
 * lines back to the editor through those ranges, and opens the console through showConsole.
 * JavaScript alert, confirm and prompt are answered through app dialogs. Layout changes hide the
 * sheet while the soft keyboard is up and bring it back if it was requested, and the page is
 * blanked when the process stops or the tab is hidden.
 */
package com.ralritec.app.ui.playground;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ralritec.R;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.TextInputDialog;
import com.ralritec.app.views.loading.LoadingView;

import app.bundle.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeOutputFragment extends CodeFragment implements LifecycleObserver, View.OnLayoutChangeListener {
    private View rootView;
    private LoadingView loadingView;
    private WebView webView;
    private View consoleContainer;
    private TextView consoleMessageView;
    /**
     * HTML last handed to the WebView. loadCode skips a string equal to it, and onMoveToForeground
     * reloads it after the page was blanked; it is cleared where the page is dropped for good, so
     * a later loadCode is not skipped.
     */
    private String sourceHtml = "";
    /**
     * Loading mode remembered until loadingView exists; onCreateView applies it.
     */
    private int loadingMode = 0;
    /**
     * Root view height seen at the last keyboard check; the check is redone only when this
     * changes.
     */
    private int lastContainerHeight = 0;
    private boolean userVisible;
    private BottomSheetBehavior bottomSheet;
    /**
     * True while the console should be shown. onLayoutChange uses it to reopen the sheet once the
     * keyboard is gone; hideConsole and a hidden sheet reset it.
     */
    private boolean consoleRequested;
    private SpannableStringBuilder consoleText;
    /**
     * Set while a console redraw is queued, so a burst of messages causes only one redraw.
     */
    private boolean updatePending = false;
    /**
     * Page line range of the editor's script block, filled by findEditorSections.
     */
    private int scriptStart;
    private int scriptEnd;
    int styleStart;
    int styleEnd;
    /**
     * Line count of the editor's style block, subtracted when mapping errors that come after the
     * script.
     */
    private int styleLength;

    /**
     * Hides the sheet on a later pass of the container's message queue and drops any pending
     * request to show it.
     */
    private void hideConsole() {
        consoleContainer.post(() -> bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN));
        consoleRequested = false;
    }

    // Records the line ranges of the editor's style and script blocks so console errors can be mapped back to editor lines.
    private void findEditorSections(String html) {
        // Line numbers are taken just after the marker and at the closing tag. When a marker is
        // not found, the fields keep the values from the previous HTML.
        Matcher matcher = Pattern.compile("style-from-editor\">").matcher(html);
        if (matcher.find()) {
            int startPos = matcher.end();
            int endTagPos = html.indexOf("</style>", startPos);
            styleStart = StringUtils.lineNumberAt(html, startPos);
            styleEnd = StringUtils.lineNumberAt(html, endTagPos);
            styleLength = styleEnd - styleStart;
        }
        matcher = Pattern.compile("script-from-editor\">").matcher(html);
        if (matcher.find()) {
            int startPos = matcher.end();
            int endTagPos = html.indexOf("</script>", startPos);
            scriptStart = StringUtils.lineNumberAt(html, startPos);
            scriptEnd = StringUtils.lineNumberAt(html, endTagPos);
        }
    }

    // A root view taller than this view plus the top offset means the soft keyboard is taking up space.
    private boolean isKeyboardVisible() {
        if (rootView != null) {
            int currentHeight = rootView.getHeight();
            // Returns the cached keyboardVisible unless the root height changed to a nonzero
            // value, so a layout at height zero leaves the last answer in place.
            if (lastContainerHeight != currentHeight && currentHeight != 0) {
                lastContainerHeight = currentHeight;
                int contentViewTop = getContentViewTop();
                keyboardVisible = rootView.getRootView().getHeight() > currentHeight + contentViewTop + keyboardSlopHeight;
            }
        }
        return keyboardVisible;
    }

    private void showConsole() {
        // While the keyboard is up, the sheet stays hidden but consoleRequested stays true, so
        // onLayoutChange can open it after the keyboard closes.
        if (!keyboardVisible) {
            consoleContainer.post(() -> bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        }
        consoleRequested = true;
    }

    @Override
    protected void onCodeLoaded() {
        super.onCodeLoaded();
        // Runs the code on its own only while this tab is visible to the user and hosted by the
        // playground tab fragment.
        if (userVisible && getParentFragment() instanceof PlaygroundTabFragment) {
            PlaygroundTabFragment tabFragment = (PlaygroundTabFragment) getParentFragment();
            tabFragment.runCode();
        }
    }

    @Override
    public void setLoadingMode(int mode) {
        loadingMode = mode;
        if (loadingView != null) {
            // Posted to the main looper so callers on any thread can change the mode.
            new Handler(Looper.getMainLooper()).post(() -> loadingView.setMode(mode));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_code_output, container, false);
        loadingView = rootView.findViewById(R.id.loading_view);
        webView = rootView.findViewById(R.id.web_view);
        consoleContainer = rootView.findViewById(R.id.js_console);
        consoleMessageView = rootView.findViewById(R.id.js_console_message);
        // Lets the console text scroll within its own view.
        consoleMessageView.setMovementMethod(new ScrollingMovementMethod());
        webView.getSettings().setJavaScriptEnabled(true);
        consoleText = new SpannableStringBuilder();
        consoleMessageView.setText(consoleText);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Separates entries with a newline; messages at levels other than LOG and ERROR
                // add only this separator.
                if (consoleText.length() > 0) {
                    consoleText.append("\n");
                }
                switch (consoleMessage.messageLevel()) {
                    case LOG:
                        consoleText.append(consoleMessage.message());
                        break;
                    case ERROR:
                        // Translate the page line number into a line of the editor's script.
                        int line = consoleMessage.lineNumber();
                        if (consoleMessage.lineNumber() >= scriptStart && consoleMessage.lineNumber() <= scriptEnd) {
                            line = consoleMessage.lineNumber() - scriptStart;
                        } else if (consoleMessage.lineNumber() > scriptEnd) {
                            line = consoleMessage.lineNumber() - styleLength - (scriptEnd - scriptStart) - 1;
                        }
                        String message = consoleMessage.message() + "\nLine: " + (line + 1);
                        int start = consoleText.length();
                        consoleText.append(message);
                        // Only the error text gets the error color; SPAN_EXCLUSIVE_EXCLUSIVE keeps
                        // text appended later from taking on the color.
                        consoleText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.error_dark_color)),
                                start, start + message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }

                // The first message queues a redraw 10 ms later, and later messages only append
                // until it runs. The redraw then shows the console.
                if (consoleText.length() > 0 && !updatePending) {
                    updatePending = true;
                    new Handler().postDelayed(() -> {
                        consoleMessageView.setText(consoleText);
                        updatePending = false;
                        showConsole();
                    }, 10);
                }
                // Returning true marks the message as handled by the app.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                builder.setTitle(R.string.page_title_playground);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.action_ok);
                // Any result other than the positive button cancels the alert, so the blocked
                // script call returns.
                builder.setListener(which -> {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                });
                builder.show(getChildFragmentManager());
                // Returning true means the page waits until confirm or cancel is called from the
                // dialog.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                builder.setTitle(R.string.page_title_playground);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.action_ok);
                builder.setNegativeButton(R.string.action_cancel);
                // OK makes confirm() return true in the page; any other result makes it return
                // false.
                builder.setListener(which -> {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                });
                builder.show(getChildFragmentManager());
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                TextInputDialog.Builder builder = TextInputDialog.builder(getContext());
                builder.title(R.string.page_title_playground);
                builder.message(message);
                builder.positiveButton(R.string.action_ok);
                builder.negativeButton(R.string.action_cancel);
                builder.value(defaultValue);
                builder.hint("Input");
                TextInputDialog dialog = builder.build();
                // Cancel and dismissal both cancel the result, so prompt() gets no text; OK passes
                // the entered text back to the page.
                dialog.setCallback(new TextInputDialog.TextInputCallback() {
                    @Override
                    public void onCancelled() {
                        result.cancel();
                    }

                    @Override
                    public void onNegative() {
                        result.cancel();
                    }

                    @Override
                    public void onConfirmed(String text) {
                        result.confirm(text);
                    }
                });
                dialog.showDialog(getChildFragmentManager());
                return true;
            }
        });

        bottomSheet = BottomSheetBehavior.from(consoleContainer);
        // Hideable so the console can be fully hidden and reopened from the menu.
        bottomSheet.setHideable(true);
        bottomSheet.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.web_output_view_height));
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Swiping the sheet away counts as closing the console, so onLayoutChange won't
                // reopen it.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    consoleRequested = false;
                }
                if (newState == BottomSheetBehavior.STATE_HIDDEN || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    consoleContainer.requestLayout();
                }
            }
        });

        // Starts hidden; the console appears only after output arrives or the menu asks for it.
        hideConsole();
        // Applies a mode set through setLoadingMode before the view existed.
        loadingView.setMode(loadingMode);
        rootView.addOnLayoutChangeListener(this);
        // Observes the whole app process so the page can be blanked when the app goes to the
        // background; onDestroyView removes the observer again.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing sourceHtml lets the next loadCode load even identical HTML into a new view.
        sourceHtml = "";
        webView.loadUrl("about:blank");
        webView.setWebChromeClient(null);
        rootView.removeOnLayoutChangeListener(this);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    @Override
    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        // Runs on every layout of the root view. The keyboard hides the console, and a requested
        // console comes back once the keyboard is gone.
        if (isKeyboardVisible()) {
            consoleContainer.post(() -> bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN));
        } else if (consoleRequested) {
            consoleContainer.post(() -> bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // Blanks the page when the app stops, which halts its scripts. sourceHtml is kept so
        // onMoveToForeground can reload it.
        webView.loadUrl("about:blank");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // Reloads only when a page was loaded and its HTML has not been cleared since.
        if (webView != null && !StringUtils.isBlank(sourceHtml)) {
            webView.loadDataWithBaseURL("", sourceHtml, "text/html", "UTF-8", "");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_output) {
            showConsole();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_theme).setVisible(false);
        menu.findItem(R.id.action_ui_mode).setVisible(false);
        menu.findItem(R.id.action_switch_public).setVisible(false);
        menu.findItem(R.id.action_reset).setVisible(false);
        // Show console is usable only when there is output, the sheet is hidden and the keyboard
        // is down.
        menu.findItem(R.id.show_output).setEnabled(consoleText.length() > 0 && bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN && !keyboardVisible);
        menu.findItem(R.id.show_output).setVisible(true);
        menu.findItem(R.id.show_output).setTitle(R.string.menu_title_show_console);
        menu.findItem(R.id.action_text_size).setVisible(false);
        // For saved codes, others get the report action and the owner gets the delete action;
        // details needs the code to be both saved and public.
        boolean isOwner = getApp().getUserManager().getUserId() == getCode().getUserId();
        menu.findItem(R.id.action_report).setVisible(getCode().isSaved() && !isOwner);
        menu.findItem(R.id.action_delete).setVisible(getCode().isSaved() && isOwner);
        menu.findItem(R.id.action_details).setEnabled(getCode().isPublic() && getCode().isSaved());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && webView != null) {
            // Leaving the tab blanks the page and forgets its HTML, so loading the same code on
            // return runs it again.
            sourceHtml = "";
            webView.loadUrl("about:blank");
        }
        userVisible = isVisibleToUser;
    }

    public void loadCode(String html) {
        // The console is cleared on every call once the view exists, even when the HTML is
        // unchanged.
        if (consoleContainer != null) {
            hideConsole();
            consoleText.clear();
            consoleMessageView.setText("");
        }
        // HTML equal to the last loaded string is not reloaded; null matches only a null
        // sourceHtml.
        if (html != null ? html.equals(sourceHtml) : sourceHtml == null) {
            return;
        }
        if (html != null) {
            // Line ranges are recorded before loading, so errors from the new page are mapped
            // against its own layout.
            findEditorSections(html);
        }
        if (webView != null) {
            // sourceHtml is stored only when the WebView exists, so a call made before
            // onCreateView does not block a later load of the same HTML.
            sourceHtml = html;
            webView.loadUrl("about:blank");
            // The old page is replaced by a blank one first, and the new HTML loads on a later
            // pass of the WebView's message queue.
            webView.post(() -> webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", ""));
        }
    }
}
