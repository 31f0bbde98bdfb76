/*
 * Hosts the code playground as tabs in a pager: one editor page, or separate HTML, CSS and JS
 * editors when the output mode is 2, followed by an output page. Editor pages register through
 * onPageInstantiated, which records them by index and makes this fragment their run listener.
 * Reaching the output page compiles through the shared CodeSession, shows the result on the output
 * page and sends a loading state to every page. Theme and slim-UI menu toggles go to all editors,
 * and other actions go to the current page. In slim UI a single user bar under the pager is handed
 * to the current editor and slides away toward the output page.
 */
package com.ralritec.app.ui.playground;

import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import app.bundle.BundleBuilder;

import com.ralritec.R;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;

public class PlaygroundTabFragment extends TabFragment implements CodeEditorFragment.RunListener {

    private ViewGroup contentView;
    private ViewGroup userBar;
    private boolean slimUi;
    private CodeSession codeSession;
    private CommentSheetController commentsController;
    /**
     * Pager index of the output page: 3 in HTML output mode, otherwise 1.
     */
    private int outputPage;
    private String output = "";
    /**
     * Last loading state sent to the pages: -1 until the first run, then 1 while compiling, 0
     * after success and 2 after failure. Pages registered later receive it as well.
     */
    private int outputState = -1;
    /**
     * Editor fragments keyed by their pager index; the output page is kept separately.
     */
    private SparseArray<CodeEditorFragment> fragmentsByPosition = new SparseArray<>();
    private CodeOutputFragment outputFragment;
    private ViewGroup rootView;
    /**
     * Tab active before the latest change, used by onBackPressed to leave the output page.
     */
    private int previousPosition;
    private int currentPosition;
    /**
     * Ensures setUserVisibleHint(true) runs once, for the first editor registered at the current index, and not
     * again when pages are recreated.
     */
    private boolean editorsInitialized = false;
    /**
     * Controller for the shared slim-mode user bar, set when slim UI is turned on.
     */
    private CodeEditorFragment.CodeUserBar userBarController;

    /**
     * Only in slim UI: hands the shared user bar to the page at the current index, if that page is
     * an editor.
     */
    private void syncUserBar() {
        if (slimUi) {
            Fragment fragment = getPagerAdapter().getFragment(getCurrentItemIndex());
            if (fragment instanceof CodeEditorFragment) {
                ((CodeEditorFragment) fragment).setUserBar(userBarController);
            }
        }
    }

    private void setDisplayState(int state) {
        // -1 means there is no state yet, so it is ignored.
        if (state == -1) return;
        outputState = state;

        for (int i = 0; i < fragmentsByPosition.size(); i++) {
            CodeEditorFragment fragment = fragmentsByPosition.valueAt(i);
            fragment.setLoadingMode(state);
        }

        if (outputFragment != null)
            outputFragment.setLoadingMode(state);
    }

    private void setSlimUi(boolean slimUi) {
        this.slimUi = slimUi;

        // The nested code user bar is placed left of the run button, and also start of it on API
        // 17 and later. The whole bar is then inserted directly after the pager in the content
        // view.
        if (slimUi) {
            userBar = (ViewGroup) getLayoutInflater().inflate(R.layout.view_code_tab_user_bar, rootView, false);
            View viewCodeUserBar = getLayoutInflater().inflate(R.layout.view_code_user_bar, userBar, false);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewCodeUserBar.getLayoutParams();
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.run_code);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                layoutParams.addRule(RelativeLayout.START_OF, R.id.run_code);

            userBar.addView(viewCodeUserBar);
            contentView.addView(userBar, contentView.indexOfChild(viewPager) + 1);

            userBarController = new CodeEditorFragment.CodeUserBar(viewCodeUserBar, userBar.findViewById(R.id.code_keyboard), userBar.findViewById(R.id.run_code_divider), userBar.findViewById(R.id.run_code), null);
            userBarController.bind(codeSession, getApp().getUserManager());

            syncUserBar();
        } else {
            // Turning slim UI off only tears down a bar that was created earlier; otherwise
            // nothing happens.
            if (userBarController != null) {
                userBarController.unbind();
                contentView.removeView(userBar);
                userBar = null;
            }
        }
    }

    @Override
    protected int getInitialTab() {
        // Reads the field directly, so the session must already exist through
        // getPlaygroundRequest. Example: "css" opens tab 1, "js" or "jsx" open tab 2, and "web"
        // opens tab 2 only when the session asks for its JS tab. Anything else, including the
        // fallback for an empty language, uses the integer resource.
        String language = codeSession.getLanguage();
        if (language == null || language.equals(""))
            language = getString(R.string.code_editor_language);
        switch (language) {
            case "js":
            case "jsx":
                return 2;
            case "web":
                if (codeSession.isOpenJsTab())
                    return 2;
                break;
            case "css":
                return 1;
        }

        return getApp().getResources().getInteger(R.integer.code_editor_default_tab);
    }

    @Override
    protected void onPageInstantiated(Fragment fragment, int position) {
        super.onPageInstantiated(fragment, position);
        registerTabFragment(position, (CodeFragment) fragment);
    }

    @Override
    public void onTabChanged(int position) {
        previousPosition = currentPosition;
        currentPosition = position;

        // Entering the output page hides the keyboard, clears the previous output, runs the code
        // and closes the comments sheet.
        if (position == outputPage) {
            getApp().hideKeyboard();
            output = "";
            runCode();
            getCommentsController().closeComments();
        } else {
            syncUserBar();
        }
    }

    public CodeSession getPlaygroundRequest() {
        // Created lazily from the fragment arguments and the signed-in user's id, so any method
        // may be the first to call this.
        if (codeSession == null)
            codeSession = new CodeSession(getArguments(), getApp().getUserManager().getUserId());
        return codeSession;
    }

    public CommentSheetController getCommentsController() {
        return commentsController;
    }

    /**
     * Editors are indexed and given this fragment as run listener, and the editor at the current
     * index also gets the user bar. The options menu is then rebuilt so the current page can
     * prepare its items.
     */
    public void registerTabFragment(int position, CodeFragment fragment) {
        if (fragment instanceof CodeEditorFragment) {
            CodeEditorFragment editorFragment = (CodeEditorFragment) fragment;
            fragmentsByPosition.put(position, editorFragment);
            editorFragment.setRunListener(this);
            if (position == getCurrentItemIndex()) {
                // setUserVisibleHint(true) fires only for the first editor found at the current
                // index.
                if (!editorsInitialized) {
                    editorFragment.setUserVisibleHint(true);
                    editorsInitialized = true;
                }
                syncUserBar();
            }

            requireActivity().invalidateOptionsMenu();
        }

        if (fragment instanceof CodeOutputFragment)
            outputFragment = (CodeOutputFragment) fragment;

        // A page created after a run gets the last state, so it matches the pages that already
        // exist.
        if (outputState != -1)
            fragment.setLoadingMode(outputState);
    }

    /**
     * Returns true only when it opened the sheet; an already expanded sheet is left as it is.
     */
    public boolean tryShowComments() {
        if (!getCommentsController().isExpanded()) {
            getCommentsController().showComments(true);
            return true;
        } else return false;
    }

    @Override
    public boolean onBackPressed() {
        // Example: moving from editor tab 0 to output page 1 sets previous 0 and current 1, so
        // Back returns to tab 0. When the two are equal, Back goes to the superclass.
        if (currentPosition == outputPage && previousPosition != currentPosition) {
            selectTab(previousPosition);
            return true;
        } else return super.onBackPressed();
    }

    public void runCode() {
        // Nothing runs until the session has loaded.
        if (!getPlaygroundRequest().isLoaded()) return;

        // In output mode 2 the combined HTML is shown at once. Otherwise the output is cleared and
        // every page shows loading state 1 until compile answers.
        if (getApp().getSettings().getOutputMode(getPlaygroundRequest().getLanguage()) == 2) {
            output = getPlaygroundRequest().getCombinedHtml();
        } else {
            output = "";
            setDisplayState(1);
        }

        if (outputFragment != null)
            outputFragment.loadCode(output);

        getPlaygroundRequest().compile(result -> {
            // The mode is read again when the result arrives; in mode 2 the result is ignored
            // because the HTML is already shown.
            if (getApp().getSettings().getOutputMode(getPlaygroundRequest().getLanguage()) == 2)
                return;

            if (result.isSuccessful()) {
                setDisplayState(0);
                output = result.getOutput();
            } else {
                // On failure the output keeps the empty value set above, so the output page is
                // reloaded empty with state 2.
                setDisplayState(2);
            }

            if (outputFragment != null)
                outputFragment.loadCode(output);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Output mode 2 for the session's language is treated as HTML mode with separate CSS and
        // JS pages.
        boolean html = getApp().getSettings().getOutputMode(getPlaygroundRequest().getLanguage()) == 2;
        // in this mode the HTML, CSS and JS editors come before the output page
        outputPage = html ? 3 : 1;

        String displayLanguage = getString(R.string.code_editor_display_language);
        String language = getPlaygroundRequest().getLanguage();

        // Web-family languages get the HTML display name and "php" its upper-cased name; any other
        // language keeps the default display name.
        if (language == null || language.equals(""))
            language = getString(R.string.code_editor_language);

        switch (language) {
            case "web":
            case "html":
            case "css":
            case "js":
            case "jsx":
                displayLanguage = getString(R.string.code_editor_html_display_language);
                break;
            case "php":
                displayLanguage = getPlaygroundRequest().getLanguage().toUpperCase();
                break;
        }

        // Pages are added only on a fresh creation, and their page_position values 0 to outputPage
        // match their pager indices. In HTML mode the first editor gets language "html", and the
        // CSS and JS editors get their own code_manager_key.
        if (savedInstanceState == null) {
            TabPagerAdapter adapter = getPagerAdapter();
            adapter.addNamedPage(displayLanguage, CodeEditorFragment.class,
                    new BundleBuilder()
                            .putBoolean("start_story", getArguments().getBoolean("start_story"))
                            .putInt("page_position", 0)
                            .putString("code_language", html ? "html" : language)
                            .getBundle());

            if (html) {
                adapter = getPagerAdapter();
                adapter.addPageAtWithArgs(R.string.code_editor_css_display_language, CodeEditorFragment.class,
                        new BundleBuilder()
                                .putInt("page_position", 1)
                                .putString("code_manager_key", "css")
                                .putString("code_language", "css")
                                .getBundle());

                adapter = getPagerAdapter();
                adapter.addPageAtWithArgs(R.string.code_editor_js_display_language, CodeEditorFragment.class,
                        new BundleBuilder()
                                .putInt("page_position", 2)
                                .putString("code_manager_key", "js")
                                .putString("code_language", "js")
                                .getBundle());
            }

            adapter = getPagerAdapter();
            adapter.addPageAtWithArgs(R.string.page_title_playground_output, CodeOutputFragment.class,
                    new BundleBuilder()
                            .putInt("page_position", outputPage)
                            .getBundle());
        }

        setHasOptionsMenu(true);

        Lifecycle lifecycle = getLifecycle();
        // Tracks time spent in the playground over this fragment's lifecycle.
        lifecycle.addObserver(new TimeTrackerObserver("codePlayground"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_code_editor, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_playground_tab, container, false);
        contentView = rootView.findViewById(R.id.content_view);
        // The comments sheet works on the same session. The playground mode entered here is left
        // again in onDestroyView.
        commentsController = new CommentSheetController(getPlaygroundRequest(), getChildFragmentManager(), rootView.findViewById(R.id.comments_container));
        getMainActivity().enterPlaygroundMode();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Run listeners are removed so the editors no longer point back to this destroyed
        // fragment.
        for (int i = 0; i < fragmentsByPosition.size(); i++)
            fragmentsByPosition.valueAt(i).setRunListener(null);
        fragmentsByPosition.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMainActivity().exitPlaygroundMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Theme and UI-mode toggles flip their own checked state and apply it to every registered
        // editor. The UI-mode toggle also adds or removes the slim user bar, logs the change and
        // rebuilds the menu.
        if (item.getItemId() == R.id.action_theme) {
            item.setChecked(!item.isChecked());

            for (int i = 0; i < fragmentsByPosition.size(); i++)
                fragmentsByPosition.valueAt(i).setDarkTheme(item.isChecked());

            return true;
        } if (item.getItemId() == R.id.action_ui_mode) {
            item.setChecked(!item.isChecked());

            for (int i = 0; i < fragmentsByPosition.size(); i++)
                fragmentsByPosition.valueAt(i).setSlimUiMode(item.isChecked());

            setSlimUi(item.isChecked());
            getApp().getEventsLogger().logEvent("playground_slim_ui_" + (item.isChecked() ? "enable" : "disable"));

            requireActivity().invalidateOptionsMenu();

            return true;
        }
        else {
            // Other actions go to the current page: the output fragment at the output index,
            // otherwise the editor at that index. An index with no registered fragment falls
            // through to the superclass.
            Fragment fragment = getCurrentItemIndex() == outputPage ? outputFragment : fragmentsByPosition.get(getCurrentItemIndex());
            if (fragment != null)
                if (fragment.onOptionsItemSelected(item))
                    return true;

            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Lets the current page adjust the menu, chosen the same way as in onOptionsItemSelected.
        Fragment fragment = getCurrentItemIndex() == outputPage ? outputFragment : fragmentsByPosition.get(getCurrentItemIndex());
        if (fragment != null)
            fragment.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // UI mode 1 in settings starts the fragment in slim UI, and the pager is given an
        // offscreen limit of 0.
        setSlimUi(getApp().getSettings().getUiMode() == 1);
        setOffscreenLimit(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // These flags record whether the user bar is hidden or shifted, so visibility and
            // translation are written only when they change.
            private boolean translated;
            private boolean userBarHidden;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (slimUi) {
                    if (position == outputPage) {
                        if (!userBarHidden) {
                            userBar.setVisibility(View.GONE);
                            userBarHidden = true;
                        }
                    } else {
                        if (userBarHidden) {
                            userBar.setVisibility(View.VISIBLE);
                            userBarHidden = false;
                        }

                        // While dragging away from the page just before output, the bar moves left
                        // by the scrolled pixels and slides out with that page. Example: in HTML
                        // mode, dragging page 2 by 432 px sets translation to -432, and leaving
                        // that range resets it to 0.
                        if (position == outputPage - 1 && positionOffset > 0) {
                            userBar.setTranslationX(-positionOffsetPixels);
                            translated = true;
                        } else if (translated) {
                            userBar.setTranslationX(0);
                            translated = false;
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int value) {

            }

            @Override
            public void onPageSelected(int value) {

            }
        });
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void setToolbarVisible(boolean shown) {
        super.setToolbarVisible(shown);
        // The tab strip follows the toolbar's visibility.
        getTabLayout().setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRunCode() {
        // Only switches to the output page; this method does not compile by itself.
        selectTab(outputPage);
    }
}
