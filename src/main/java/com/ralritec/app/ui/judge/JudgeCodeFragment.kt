/*
 * A judge-task code editor that adds a language spinner and an initially hidden upgrade panel on
 * top of the inherited editor layout, and keeps the editor text in a CodeDraftViewModel keyed by
 * task id and language. Edits flow into the view model through onCodeChanged, and load results
 * flow back through updateForResult into setCode. A language switch goes through changeLanguage,
 * which asks for confirmation when there are unsaved changes, and then through setLanguage2, which
 * moves the spinner, updates the view model and reloads the draft. The parent fragment is cast to
 * JudgeTabFragment, so hosting this fragment anywhere else throws.
 */
package com.ralritec.app.ui.judge

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels

import com.android.volley.Response
import com.google.android.material.snackbar.Snackbar
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.dialog.MessageDialog
import com.ralritec.app.ui.common.dialog.TextSizeDialog
import com.ralritec.app.ui.judge.data.Code
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result

class JudgeCodeFragment : CodeCompleteFragment() {
    /**
     * When nested, the snackbar is anchored to the parent's view rather than only this fragment's;
     * with no parent it uses this fragment's own view.
     */
    private val snackBarView: View?
        get() = (parentFragment ?: this).view
    /**
     * Read from the "task_id" argument in onCreate and handed to the view model in
     * onActivityCreated.
     */
    private var taskId: Int = 0
    /**
     * Assigned in onAttach only when the parent implements OnRunClickListener; onRunCodeClicked
     * reads it without a check, so reading it unassigned throws.
     */
    private lateinit var onRunClickListener: OnRunClickListener
    private val viewModel by viewModels<CodeDraftViewModel>(
        factoryProducer = { CodeDraftViewModel.CodeDraftViewModelFactory() }
    )
    /**
     * Language codes accepted by the task; populateLanguages narrows it to codes also listed in
     * judge_code_languages, keeping the order given here.
     */
    private var languageList = listOf<String>()

    /**
     * Null while the view model is still loading; otherwise a fresh Code built from the problem
     * id, language and saved text.
     */
    val currentCode: Code?
        get() {
            return if (!viewModel.isLoading()) {
                Code(viewModel.getProblemId(), viewModel.getLanguage(), viewModel.getSavedCode())
            } else null
        }

    private lateinit var languageSpinner: Spinner
    private lateinit var proLayout: ConstraintLayout

    interface OnRunClickListener {
        fun onRunRequested()
    }

    override fun isTransparent(): Boolean = viewModel.hasUnsavedChanges()

    fun hasLanguage(): Boolean = language.isNotEmpty()

    /**
     * May be called before or after the view exists; if the spinner is not built yet, onCreateView
     * fills it from languageList later.
     */
    fun setLanguages(languages: List<String>) {
        languageList = languages
        if (::languageSpinner.isInitialized) {
            populateLanguages()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes a missing arguments bundle fail right here, in onCreate.
        taskId = arguments!!.getInt("task_id")
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inherited layout is cast to RelativeLayout, and the spinner and upgrade panel are
        // added as extra children of it.
        val frameLayout = super.onCreateView(inflater, container, savedInstanceState) as RelativeLayout?
        languageSpinner = inflater.inflate(R.layout.view_select_language_judge, frameLayout, false) as Spinner
        frameLayout?.addView(languageSpinner)

        proLayout = inflater.inflate(R.layout.view_judge_pro, frameLayout, false) as ConstraintLayout
        proLayout.visibility = View.GONE
        frameLayout?.addView(proLayout)

        languageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Lives in this listener object, so it is set again only when a new view, and with it
            // a new listener, is created.
            private var isInitialSelection = true

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Skip the first selection (initial selection)
                if (isInitialSelection) {
                    isInitialSelection = false
                    return
                }

                // Position indexes languageList directly, which works because populateLanguages
                // sorts the spinner entries into languageList order.
                if (languageList.isNotEmpty()) {
                    val selectedLanguage = languageList[position]
                    changeLanguage(selectedLanguage)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        if (languageList.isNotEmpty()) {
            populateLanguages()
        }

        // Retry reloads through the view model; the outcome arrives at updateForResult through the
        // results observer.
        loadingView.setOnRetryListener {
            viewModel.refresh()
        }
        attachProLayout()
        return frameLayout
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val fragment = parentFragment
        if (fragment is OnRunClickListener) {
            onRunClickListener = fragment
        }
    }

    override fun onRunCodeClicked() {
        onRunClickListener.onRunRequested()
        app.eventsLogger.logEvent("judge_run_code")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_judge_code, menu)
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val scrollMenuItem = menu.findItem(R.id.action_theme)
        // The theme item is shown checked only when the stored theme setting equals 2.
        scrollMenuItem.isChecked = app.settings.theme == 2
        val saveMenuItem = menu.findItem(R.id.action_save)
        // Saving is offered only while the view model reports unsaved changes.
        saveMenuItem.isEnabled = viewModel.hasUnsavedChanges()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val parentFragment = (this.parentFragment as JudgeTabFragment)
        // When the parent wants to show its upgrade popup, no menu action runs and false is
        // returned.
        if (parentFragment.shouldShowProPopup()) {
            return false
        }
        when (item.itemId) {
            R.id.action_reset -> {
                // Reset reloads the template and then falls through to the superclass handler,
                // whose return value is used.
                viewModel.loadTemplate()
            }

            R.id.action_save -> {
                // No callback is passed, so the snackbar is the only feedback for a menu save.
                saveCode(null)
                return true
            }

            R.id.action_theme -> {
                item.isChecked = !item.isChecked
                setDarkTheme(item.isChecked)
            }

            R.id.action_text_size -> {
                val builder = TextSizeDialog()
                builder.setListener(this)
                builder.showDialog(childFragmentManager)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCodeChanged(currentCode: String) {
        viewModel.setSavedCode(currentCode)
    }

    private fun updateForResult(result: Result<Code, NetworkError>) {
        // Each result state gets its own loading-view mode; only Success may also seed default
        // code.
        when (result) {
            is Result.Loading -> loadingView.setMode(1)
            is Result.Success -> {
                loadingView.setMode(0)
                // On success with no saved text, the editor is seeded from a per-language string
                // resource; for example, language "java" looks up "code_editor_default_code_java",
                // with tabs turned into four spaces.
                if (viewModel.getSavedCode().isEmpty()) {
                    val defaultCode = app.getStringByName("code_editor_default_code_${this.language}", "")
                        .replace("\t", "    ")
                    viewModel.resetCode(defaultCode)
                }
            }

            is Result.Error -> loadingView.setMode(2)
        }
        // Runs for every state, so the editor is refreshed with whatever text the view model
        // holds, even while loading or after an error.
        setCode(viewModel.getSavedCode())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Problem id and language are given to the view model before the observer is attached.
        viewModel.setProblemId(taskId)
        viewModel.setLanguage(language)
        viewModel.results().observe(viewLifecycleOwner, ::updateForResult)
    }

    public override fun setLanguage2(language: String) {
        // Returning early for the current language avoids reloading the draft and discarding the
        // editor's state.
        if (language == this.language) {
            return
        }
        super.setLanguage2(language)
        languageSpinner.setSelection(languageList.indexOf(language))
        viewModel.setLanguage(language)
        // The draft for the new language comes back through the results observer into
        // updateForResult.
        viewModel.loadDraft()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT -> {
                // Re-attach the fragment so its views are rebuilt for the new orientation
                try {
                    val fragment = this
                    // The !! throws when the fragment is not attached to a manager; the catch
                    // below only prints it, leaving the current views in place.
                    val ft = fragmentManager!!.beginTransaction()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ft.setReorderingAllowed(false)
                    }
                    ft.detach(fragment).attach(fragment).commit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun populateLanguages() {
        // Both string arrays are read as parallel lists: entry i of judge_code_language_names is
        // the name of entry i of judge_code_languages.
        val languages = resources.getStringArray(R.array.judge_code_languages)
        // Example: resource codes [a, b, c] with languageList [c, x, a] give languageList [c, a]
        // and languageCodes [a, c] in resource order.
        languageList = languageList.filter { languages.contains(it) }.toList()
        val languageCodes =
            languages.filter { languageList.contains(it) }
                .toList()
        val languagesReadable = resources.getStringArray(R.array.judge_code_language_names)

        val languageNames = languagesReadable.filterIndexed { index, _ ->
            this.languageList.contains(
                languages[index]
            )
        }
        // Continuing the example, names of a and c are sorted by the position of their code in
        // languageList, giving [name of c, name of a] so spinner positions match languageList.
        val languageArray = languageNames.sortedWith { a, b ->
            compareValues(languageList.indexOf(languageCodes[languageNames.indexOf(a)]), languageList.indexOf(languageCodes[languageNames.indexOf(b)]))
        } .toTypedArray()

        val languageSpinnerAdapter = ArrayAdapter(
                requireContext(),
                R.layout.view_language_spinner_item,
                android.R.id.text1,
                languageArray
        )

        languageSpinnerAdapter.setDropDownViewResource(
            android.R.layout.simple_list_item_1
        )
        languageSpinner.adapter = languageSpinnerAdapter
        // A task with a single language selects it at once, and the spinner is disabled, since
        // there is nothing to choose.
        if (languageList.size == 1) {
            setLanguage2(languageList[0])
        }
        if (language.isNotEmpty()) {
            // Aligns the spinner with a language already chosen before the adapter was set.
            languageSpinner.setSelection(languageList.indexOf(language))
        }
        languageSpinner.isEnabled = languageList.size > 1
    }

    fun resetCode() {
        // Drops edits in the view model; the editor is updated only if the view model publishes a
        // new result.
        viewModel.discardChanges()
    }

    fun changeLanguage(language: String) {
        if (language == this.language) {
            return
        }
        // Switching with unsaved edits asks first; without them the switch happens immediately.
        if (viewModel.hasUnsavedChanges()) {
            val builder = MessageDialog.newBuilder(context)
            builder.setTitle(R.string.judge_change_language_confirmation_title)
            builder.setMessage(R.string.judge_change_language_confirmation_message)
            builder.setNegativeButton(R.string.action_cancel)
            builder.setPositiveButton(R.string.action_ok)
            builder.setListener(object : MessageDialog.ResultListener {
                override fun onResult(buttonResult: Int) {
                    // Any other result puts the spinner
                    // back on the current language.
                    if (buttonResult == DialogInterface.BUTTON_POSITIVE) {
                        setLanguage2(language)
                    } else {
                        languageSpinner.setSelection(languageList.indexOf(this@JudgeCodeFragment.language))
                    }
                }
            })
            val dialog = builder.create()
            dialog.show(childFragmentManager, null)
        } else {
            setLanguage2(language)
        }
    }

    fun attachProLayout() {
        val fragment = this.parentFragment as JudgeTabFragment
        // The upgrade panel starts hidden; the parent decides whether and how to show it.
        fragment.setupProSuggestion(proLayout, true)
    }

    private fun saveCode(callback: Response.Listener<Result<Void?, NetworkError>>?) {
        app.eventsLogger.logEvent("judge_save_code")
        val snackBar = Snackbar.make(
            snackBarView!!,
            R.string.playground_saving,
            Snackbar.LENGTH_INDEFINITE
        )
        viewModel.saveDraft { result ->
            if (!this.isViewActive) {
                return@saveDraft
            }
            with(snackBar) {
                setText(when (result) {
                    is Result.Success -> R.string.playground_saved
                    is Result.Loading -> R.string.playground_saving
                    else -> R.string.playground_saved_failed
                }
                )
                // A Loading result keeps the snackbar up indefinitely; any final result shows it
                // briefly.
                duration = if (result is Result.Loading) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_SHORT
                show()
            }
            callback?.onResponse(result)
        }
    }

    override fun setVisibilityCallback(callback: AppFragment.VisibilityCallback?) {
        // Only with unsaved changes is the dialog shown; otherwise the callback is not called
        // here.
        if (viewModel.hasUnsavedChanges()) {
            showSaveChangesDialog(callback)
        }
    }

    private fun showSaveChangesDialog(callback: AppFragment.VisibilityCallback?) {
        MessageDialog.createWithOptions(context, R.string.judge_save_code_changes_title, R.string.judge_save_code_changes_message, R.string.action_save, R.string.action_dont_save,
                object : MessageDialog.ResultListener {
                    override fun onResult(buttonResult: Int) {
                        if (buttonResult == DialogInterface.BUTTON_POSITIVE) {
                            saveCode {
                                result ->
                                if (result !is Result.Loading) {
                                    callback?.run(result is Result.Success)
                                }
                            }
                        } else if (buttonResult == DialogInterface.BUTTON_NEGATIVE) {
                            // Choosing not to save lets the caller go ahead without saving; any
                            // other dialog result leaves the callback uncalled.
                            callback?.run(true)
                        }
                    }
                }).showDialog(childFragmentManager)
    }
}
