/*
 * An abstract fragment base for a code editor screen that combines a CodeView, a symbol keyboard,
 * a CodeAutoComplete popup, a loading view and a run button. Edits reach the fragment through its
 * TextWatcher callbacks. These snapshot the old text, pass a single typed character or a pure
 * deletion to the autocomplete manager, and request suggestions or hide the popup. Suggestions are
 * shown only when the last change was one character, made less than 500 ms ago. The fragment is
 * the manager's listener and host, exposing cursor, text and popup placement, and global layout
 * passes detect the soft keyboard to toggle the toolbar. onCreate must run before onCreateView,
 * which attaches the manager's list view; subclasses supply onCodeChanged and onRunCodeClicked.
 */
package com.ralritec.app.ui.judge

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatDelegate
import app.bundle.StringUtils
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.base.TabFragment
import com.ralritec.app.ui.common.dialog.TextSizeDialog
import com.ralritec.app.ui.playground.CodeAutoComplete
import com.ralritec.app.views.loading.LoadingView
import com.ralritec.app.views.playground.CodeKeyboardView
import com.ralritec.app.views.playground.CodeView
import kotlin.math.abs
import kotlin.math.min

@Suppress("MemberVisibilityCanBePrivate")
abstract class CodeCompleteFragment: AppFragment(),
    CodeKeyboardView.SymbolListener,
    TextWatcher,
    CodeView.OnSelectionChangeListener,
    CodeView.OnCodeScrollChangeListener,
    ViewTreeObserver.OnGlobalLayoutListener,
    TextSizeDialog.TextSizeListener,
    CodeAutoComplete.PopupPositioner, CodeAutoComplete.EditorHost {

    companion object {
        /**
         * Argument key for the editor language; a missing argument leaves the language as an empty
         * string.
         */
        const val CODE_LANGUAGE = "code_language"
    }

    private lateinit var codeView: CodeView
    private lateinit var codeKeyboard: CodeKeyboardView
    lateinit var loadingView: LoadingView
    private lateinit var runCodeButton: Button
    lateinit var language: String
        private set

    private lateinit var rootView: ViewGroup
    private lateinit var codeCompleteManager: CodeAutoComplete
    /**
     * Extra pixels the window must exceed the fragment height by before the keyboard counts as
     * shown.
     */
    private var keyboardSlopHeight: Int = 0

    /**
     * Last non-zero fragment height seen, so visibility is recomputed only when the height
     * changes.
     */
    private var rootViewHeight: Int = 0
    private var isKeyboardVisible: Boolean = false

    abstract fun onCodeChanged(code: String)

    /**
     * Needs onCreateView to have run, since codeKeyboard is only assigned there.
     */
    protected open fun setLanguage2(lang: String) {
        language = lang
        codeCompleteManager.setLanguage(language)
        codeKeyboard.setLanguage(language)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keyboardSlopHeight = resources.getDimensionPixelSize(R.dimen.keyboard_slop_height)
        // Read before CodeAutoComplete is built so the manager starts with the same language.
        language = arguments?.getString(CODE_LANGUAGE) ?: ""
        codeCompleteManager = CodeAutoComplete(context, language)
        codeCompleteManager.setListener(this)
        codeCompleteManager.setHost(this)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_code_complete, container, false)
        rootView = root as ViewGroup

        // setup autocomplete layout
        val code_auto_complete_layout = rootView.findViewById<ListView>(R.id.auto_complete_list_view)
        codeCompleteManager.attachListView(code_auto_complete_layout)

        codeView = rootView.findViewById(R.id.code_view)
        codeView.addTextChangedListener(this)
        codeView.setOnSelectionChangedListener(this)
        codeView.setOnScrollChangeListener(this)

        codeKeyboard = rootView.findViewById(R.id.code_keyboard)
        codeKeyboard.setLanguage(language)
        codeKeyboard.setListener(this)

        loadingView = rootView.findViewById(R.id.loading_view)
        loadingView.setErrorRes(R.string.error_unknown_text)

        runCodeButton = rootView.findViewById(R.id.run_code)
        runCodeButton.setOnClickListener { onRunCodeClicked() }

        // Removed again in onDestroyView, so layouts of a destroyed view do not reach this
        // fragment.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)

        applyTextSize()

        // Paired with endInputFocus in onDestroyView.
        mainActivity!!.beginInputFocus()

        return rootView
    }



    /**
     * Returns the cached flag unless the height changed to a non-zero value. Example: window 2000,
     * fragment 1100, navigation 0, slop 100 gives 2000 > 1200, so the keyboard is visible.
     */
    private fun updateKeyboardVisibility(): Boolean {

        if (::rootView.isInitialized) {

            val view_height = rootView.height

            if (rootViewHeight != view_height && view_height != 0) {

                rootViewHeight = view_height

                val nav_mode = navigationMode
                // Shadows the field with the window's top-level view, whose height includes the
                // area the keyboard covers.
                val rootView = rootView.rootView
                isKeyboardVisible = (rootView.height > view_height + nav_mode + keyboardSlopHeight)
            }
        }

        return isKeyboardVisible
    }

    override fun onDestroyView() {
        super.onDestroyView()

        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        mainActivity!!.endInputFocus()

        releaseCodeView()
    }

    open fun releaseCodeView() {}

    /**
     * On phones the toolbar is hidden only while the keyboard is up in landscape.
     */
    override fun onGlobalLayout() {

        updateKeyboardVisibility()

        if (!app.isTabletDevice) {
            val is_port = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
            val show_bars = if (isKeyboardVisible) is_port else true
            setToolbarVisible(show_bars)
        }
    }

    private fun applyTheme(theme: Int) {
        loadingView.setDarkModeEnabled(theme == AppCompatDelegate.MODE_NIGHT_YES)
        codeView.setTheme(theme)
        // Persisted so onViewCreated applies the same theme to the next view.
        app.settings.theme = theme
    }

    fun setDarkTheme(isDark: Boolean) {
        if (isDark) applyTheme(AppCompatDelegate.MODE_NIGHT_YES)
        else applyTheme(AppCompatDelegate.MODE_NIGHT_NO)
    }

    protected fun setCode(code: String) {
        codeView.setCode(code, language)
        // Longer code skips the line scan and keeps the default selection.
        if (code.length < 1000) codeView.setSelection(findLastLineStart(code))
    }


    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        onCodeChanged(s.toString())
        // The flag stops nested calls when the manager edits the text while handling a keystroke.
        // Only one inserted character, or a deletion with nothing inserted, reaches the manager.
        if (!textChangeInProgress) {
            textChangeInProgress = true
            if (count == 1) {
                val s2 = s.subSequence(start, start + count).toString()
                codeCompleteManager.onKeyTyped(s2)
            } else if (count == 0) {
                // oldText holds the text from just before this deletion, captured in
                // beforeTextChanged.
                codeCompleteManager.dedentAt(start, oldText)
            }
            textChangeInProgress = false
        }
        // Counted even during nested calls; past 10 inserted characters the word list is rebuilt
        // and the count restarts.
        textEditCount += count
        if (textEditCount > 10) {
            textEditCount = 0
            codeCompleteManager.invalidateWords()
        }
        // Typing one character (before 0, count 1) gives true; replacing three characters with one
        // gives false.
        singleCharChange = abs(before - count) == 1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyTheme(app.settings.theme)
    }

    private var singleCharChange = false
    private var textChangeInProgress = false
    private var textEditCount: Int = 0
    /**
     * Set in afterTextChanged and compared against the 500 ms suggestion window.
     */
    private var lastEditTime: Long = 0
    private var oldText: String = ""


    /**
     * Returns the offset just after the longest blank line of [s],
     * ignoring trailing empty lines.
     */
    private fun findLastLineStart(s: String): Int {

        fun getLastNonBlankLines(text: String): List<String> {
            val lines = text.split("\n")
            // Scans from the end; text made only of empty lines yields an empty list and a result
            // of 0.
            for (index in lines.indices.reversed()) {
                if (lines[index].isNotEmpty()) {
                    return lines.take(index + 1)
                }
            }
            return emptyList()
        }

        val lines = getLastNonBlankLines(s)
        var maxLen = 0
        var lineStart = 0
        // Stays 0 when no blank line has positive length, because empty lines never beat maxLen.
        var maxLineStart = maxLen
        for (line in lines) {
            // A strict comparison keeps the first of equally long lines. Example: "a\n    \nb"
            // matches "    " at start 2, giving 6, the end of its indentation.
            if (StringUtils.isBlank(line) && line.length > maxLen) {
                maxLen = line.length
                maxLineStart = lineStart + maxLen
            }
            // The +1 accounts for the newline that split removed.
            lineStart += line.length + 1
        }
        return maxLineStart
    }


    override fun onTextSizeChanged(textSize: Int) {
        codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
        // Saved so applyTextSize restores it when the tab becomes visible again.
        app.settings.textSize = textSize
    }


    override fun onScrollChange(
        scrollView: View,
        scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int
    ) {
        // The popup is placed relative to the scroll offset, so any scroll hides it.
        codeCompleteManager.hidePopup()
    }

    override fun onSelectionChange(selStart: Int, selEnd: Int) {
        // Moving the cursor without a recent single-character edit hides the popup.
        val show = singleCharChange && (System.currentTimeMillis() - lastEditTime < 500)
        setCompletionActive(show)
    }

    override fun onSymbolPicked(symbol: String) {
        codeCompleteManager.handleKeyTyped(symbol, true)
    }

    override fun afterTextChanged(s: Editable) {
        lastEditTime = System.currentTimeMillis()
        setCompletionActive(singleCharChange)
    }


    override fun beforeTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        // Snapshot used by dedentAt when the change turns out to be a pure deletion.
        oldText = text.toString()
    }

    /**
     * Requests suggestions if [active], otherwise hides the popup
     */
    private fun setCompletionActive(active: Boolean) {
        if (active)
            codeCompleteManager.requestSuggestions()
        else
            codeCompleteManager.hidePopup()
    }

    /**
     * Applies the same 500 ms single-character rule as onSelectionChange when the keyboard state
     * changes.
     */
    override fun onKeyboardEvent(state: Int) {
        super.onKeyboardEvent(state)
        val show = singleCharChange && (System.currentTimeMillis() - lastEditTime < 500)
        setCompletionActive(show)
    }

    /**
     * Returns null when text is not laid out yet or there is no cursor. Otherwise the popup goes
     * below the cursor line, clamped horizontally to the root width.
     */
    override fun computePopupBounds(popupWidth: Int, popupHeight: Int): CodeAutoComplete.PopupBounds? {
        val editor = codeView
        val layout = editor.layout ?: return null
        val cursor = editor.selectionStart
        if (cursor == -1) return null

        var left = layout.getPrimaryHorizontal(cursor).toInt() + editor.paddingLeft
        left = min(left, rootView.width - popupWidth) // keep the popup within the root view's width

        val currentLine = layout.getLineForOffset(cursor)
        var top = layout.getLineBottom(currentLine) - editor.scrollY
        val lineHeight = layout.getLineBottom(currentLine) - layout.getLineTop(currentLine)
        var height = popupHeight

        // Check if popup can be fully seen below current line
        val rootViewHeight = rootView.height
        // Space under the line, excluding the run button height. Example: root 1000, line bottom
        // 700, button 100 leaves 200.
        val popupHeightLimit = rootViewHeight - top - runCodeButton.layoutParams.height
        val cannotSeePopupCompletely = popupHeight >= popupHeightLimit
        // With a 300 popup, 200 is too small; with a 40 line, 340 < 700, so top becomes 360, above
        // the line. If neither side fits the popup, the code takes the larger side and shrinks the
        // popup to it.
        if (cannotSeePopupCompletely) {
            // Place it top
            if (height + lineHeight < top) {
                top -= height + lineHeight
            } else if (popupHeightLimit < top) {
                // Provide a margin so it's not so glued
                height = top - lineHeight
                top = 10
            } else {
                // Use maximum space available below current line
                height = popupHeightLimit
            }
        }
        return CodeAutoComplete.PopupBounds(left, top, popupWidth, height)
    }

    /**
     * These EditorHost accessors let the autocomplete manager read and change the editor's text
     * and cursor.
     */
    override fun getEditable(): Editable? {
        return codeView.text
    }

    override fun getTextSize(): Float {
        return codeView.textSize
    }

    override fun getSelectionStart(): Int {
        return codeView.selectionStart
    }

    override fun getSelectionEnd(): Int {
        return codeView.selectionEnd
    }

    override fun setSelection(index: Int) {
        codeView.setSelection(index)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Can be called before onCreateView, hence the initialization check.
        if (::codeView.isInitialized) {
            if (isVisibleToUser) {
                codeView.requestFocus()
                applyTextSize()
            } else {
                codeView.clearFocus()
            }
        }
    }

    private fun applyTextSize() {
        val textSize = app.settings.textSize
        // A size of zero or less means none was saved, so the layout's size stays.
        if (textSize > 0) {
            codeView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
        }
    }

    protected abstract fun onRunCodeClicked()

    override fun getNavigationMode(): Int {
        val mode: Int
        val parent_frag = parentFragment
        // A TabFragment parent decides the navigation height used in the keyboard check.
        if (parent_frag is TabFragment) {
            mode = parent_frag.getNavigationMode()
        } else {
            mode = super.getNavigationMode()
        }
        return mode
    }

    override fun setToolbarVisible(isVisible: Boolean) {
        val parent_frag = parentFragment
        // Only a JudgeTabFragment parent receives the toolbar change; other parents fall back to
        // the base behaviour.
        if (parent_frag is JudgeTabFragment) {
            parent_frag.setToolbarVisible(isVisible)
        } else {
            super.setToolbarVisible(isVisible)
        }
    }
}
