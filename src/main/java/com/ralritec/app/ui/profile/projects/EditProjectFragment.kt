/*
 * Backs a screen that creates or edits one user project through a form with a title, description,
 * URL and language spinner. The Mode argument decides the flow. In EDIT mode the fragment observes
 * the view model's loaded project, fills the form from it, and can open or remove the project. In
 * both modes the save button validates the form, then builds a ProjectRequest and sends it to
 * create or update. The create, update and visibility results all go through handleResult, which
 * shows a loading dialog, closes the screen on success, or shows a connection error.
 */
package com.ralritec.app.ui.profile.projects

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import androidx.fragment.app.viewModels
import app.common.core.events.CodeSavedEvent
import com.google.android.material.textfield.TextInputLayout
import com.ralritec.R
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ProjectsApiService
import com.ralritec.app.data.remote.model.request.ProjectRequest
import com.ralritec.app.data.repository.ProjectRepository
import com.ralritec.app.features.content.TextFormatter
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.actions.open
import com.ralritec.app.ui.common.actions.setOnSingleClickListener
import com.ralritec.app.ui.common.dialog.LoadingDialog
import com.ralritec.app.ui.common.dialog.MessageDialog
import com.ralritec.app.ui.common.dialog.showUnsavedChangesDialog
import com.ralritec.app.views.loading.LoadingView
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Project
import org.greenrobot.eventbus.EventBus

/**
 * The mode is read in onCreate. Views are bound in onCreateView. Observers are attached in
 * onViewCreated. langCodes is filled in onCreate, before bindViews and the observers read it.
 */
class EditProjectFragment : AppFragment() {

    private var mode: Mode? = null

    private lateinit var titleEditText: EditText
    private lateinit var descriptionEditText: EditText
    private lateinit var urlEditText: EditText
    private lateinit var languageSpinner: Spinner

    private lateinit var titleInputLayout: TextInputLayout
    private lateinit var descriptionInputLayout: TextInputLayout
    private lateinit var urlInputLayout: TextInputLayout

    private lateinit var projectsView: View
    private lateinit var loadingView: LoadingView

    private lateinit var openButton: ImageButton
    private lateinit var removeButton: View
    private lateinit var saveButton: View

    private lateinit var loadingDialog: LoadingDialog

    /**
     * Codes that match the spinner rows by position. They come from code_editor_languages plus the
     * lowercased "other" label, so row i in the spinner maps to langCodes[i].
     */
    private lateinit var langCodes: MutableList<String>

    /**
     * Built lazily on first access. Bundle.getInt returns 0 when "project_id" is absent, and the
     * id is null only when the fragment has no arguments at all.
     */
    private val viewModel by viewModels<ProjectViewModel> {
        val client = RetroApiBuilder.getClient("https://api.example/v2/projects/", true)
        val service = client.create(ProjectsApiService::class.java)
        val repository = ProjectRepository(service)

        val arguments = arguments
        ProjectViewModel.Factory(
            repository, arguments?.getInt("project_id")
        )
    }

    /**
     * Shared by the create, update and hide flows. Success notifies listeners through the event
     * bus and leaves the screen. Any Result.Error, whatever its cause, is shown as a no-connection
     * dialog.
     */
    private fun handleResult(result: Result<Unit, NetworkError>) {
        if (result is Result.Success) {
            postProjectUpdated()
            clearBackStack()

            loadingView.setMode(0)
            loadingDialog.dismiss()
        } else if (result is Result.Error) {
            // Makes the form visible again so the user can retry the save after the error dialog.
            projectsView.visibility = View.VISIBLE

            loadingView.setMode(0)
            loadingDialog.dismiss()
            MessageDialog.showNoConnectionError(context, childFragmentManager)
        } else if (result is Result.Loading) {
            loadingDialog.showDialog(childFragmentManager)
        }
    }

    /**
     * Besides binding the views, this wires the click handlers, the retry action and the spinner
     * adapter. It must run before observeViewModel, because the observers write into these views.
     */
    private fun bindViews(view: View) {
        titleEditText = view.findViewById(R.id.title_edit_text)
        descriptionEditText = view.findViewById(R.id.description_edit_text)
        urlEditText = view.findViewById(R.id.url_edit_text)
        languageSpinner = view.findViewById(R.id.spinner)

        titleInputLayout = view.findViewById(R.id.title_input_layout)
        descriptionInputLayout = view.findViewById(R.id.description_input_layout)
        urlInputLayout = view.findViewById(R.id.url_input_layout)

        projectsView = view.findViewById(R.id.projects_view_group)
        loadingView = view.findViewById(R.id.loading_view)

        openButton = view.findViewById(R.id.open_button)
        removeButton = view.findViewById(R.id.remove_button)
        saveButton = view.findViewById(R.id.save_button)

        loadingDialog = LoadingDialog()

        openButton.setOnClickListener {
            // Does nothing unless the project has loaded successfully, so the button is inert
            // while loading or after an error.
            getLoadedProject()?.let { project -> project.open(appActivity) }
        }
        removeButton.setOnSingleClickListener {
            val builder = MessageDialog.newBuilder(context)
                .setPositiveButton(R.string.action_ok)
                .setNegativeButton(R.string.action_cancel)
                .setTitle(R.string.remove_project_title)
                .setMessage(R.string.remove_project_message)
                .setListener {
                    // -1 is the positive button
                    if (it != -1) return@setListener

                    // Removal hides the project through the view model. Its result then arrives
                    // through visibilityResult and handleResult like a save.
                    viewModel.hideProject()
                }

            builder.show(childFragmentManager)
        }
        saveButton.setOnSingleClickListener {
            if (validateInputs()) {
                submitProject()
            }
        }

        loadingView.setErrorRes(R.string.error_unknown_text)
        // Retrying only reloads the project. This matters in EDIT mode, where the loading view
        // shows errors from the project observer.
        loadingView.setOnRetryListener { viewModel.loadProject() }

        // The display names get the same extra "other" entry as langCodes in onCreate. Both arrays
        // must keep the same order and length, or the selected position picks the wrong code.
        val langNames = resources.getStringArray(R.array.code_editor_language_names).toList()
        val names = ArrayList(langNames)
        names.add(resources.getString(R.string.lf_other_language))

        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.view_language_spinner_item,
            android.R.id.text1,
            names
        )
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        languageSpinner.adapter = adapter
    }

    /**
     * Both fields are checked even when the title already failed, so all errors show at once.
     * Description and language are not validated.
     */
    private fun validateInputs(): Boolean {
        var valid = !titleEditText.text.isNullOrBlank()
        if (!valid) {
            // A single-space error puts the layout into its error state without visible message
            // text.
            titleInputLayout.error = " "
        }

        if (urlEditText.text.isNullOrBlank() || !TextFormatter.urlPattern.matcher(urlEditText.text).matches()) {
            valid = false
            urlInputLayout.error = getString(R.string.error_invalid_url)
        }

        return valid
    }

    /**
     * Compares trimmed form values with the loaded project. With no successfully loaded project,
     * the form counts as unchanged, so back navigation is not interrupted.
     */
    private fun isUnchanged(): Boolean {
        val project = getLoadedProject() ?: return true
        if (project.name != titleEditText.text.toString().trim()) return false
        if (project.description != descriptionEditText.text.toString().trim()) return false
        if (project.language != langCodes[languageSpinner.selectedItemPosition]) return false
        if (project.url != urlEditText.text.toString().trim()) return false

        return true
    }

    private fun showDiscardChangesDialog() {
        // The dialog result -1 stands for the positive button, as in the remove dialog. Any other
        // answer keeps the user on the screen.
        showUnsavedChangesDialog(context!!, childFragmentManager) {
            if (it == -1) {
                clearBackStack()
            }
        }
    }

    private fun postProjectUpdated() {
        EventBus.getDefault().post(CodeSavedEvent())
    }

    /**
     * Returns data only for Result.Success. Loading, Error or a null value all give null.
     */
    private fun getLoadedProject(): Project? {
        val result = viewModel.project.value
        return if (result is Result.Success) {
            result.data
        } else null
    }

    /**
     * Text fields are trimmed the same way as in isUnchanged, so an unedited project compares
     * equal. With a null mode, nothing is sent.
     */
    private fun submitProject() {
        val projectRequest = ProjectRequest(
            name = titleEditText.text.toString().trim(),
            description = descriptionEditText.text.toString().trim(),
            url = urlEditText.text.toString().trim(),
            language = langCodes[languageSpinner.selectedItemPosition]
        )

        when (mode) {
            Mode.CREATE -> viewModel.createProject(projectRequest)
            Mode.EDIT -> viewModel.updateProject(projectRequest)
            null -> Unit
        }
    }

    private fun observeViewModel() {
        // Only edit mode observes the loaded project. In create mode the form starts empty and the
        // loading view is left unchanged.
        if (mode == Mode.EDIT) {
            viewModel.project.observe(viewLifecycleOwner) { result ->
                if (result is Result.Success) {
                    val data = result.data ?: return@observe
                    // Hint animation is turned off while setText fills the fields, so the floating
                    // hints move into place at once. It is turned back on afterwards.
                    titleInputLayout.isHintAnimationEnabled = false
                    descriptionInputLayout.isHintAnimationEnabled = false
                    urlInputLayout.isHintAnimationEnabled = false
                    titleEditText.setText(data.name)
                    descriptionEditText.setText(data.description)
                    languageSpinner.setSelection(langCodes.indexOf(data.language))
                    urlEditText.setText(data.url)
                    // For any type other than "External", the language and URL are locked and only
                    // the title and description stay editable.
                    if (data.type != "External") {
                        languageSpinner.isEnabled = false
                        urlEditText.isEnabled = false
                    }
                    titleInputLayout.isHintAnimationEnabled = true
                    descriptionInputLayout.isHintAnimationEnabled = true
                    urlInputLayout.isHintAnimationEnabled = true

                    // After a successful load, the form and the open and remove buttons are
                    // revealed, and the loading view is reset with the same mode value that
                    // handleResult uses.
                    projectsView.visibility = View.VISIBLE
                    loadingView.setMode(0)

                    removeButton.visibility = if (mode == Mode.EDIT) View.VISIBLE else View.GONE
                    openButton.visibility = if (mode == Mode.EDIT) View.VISIBLE else View.GONE
                } else if (result is Result.Error) {
                    projectsView.visibility = View.INVISIBLE

                    loadingView.setMode(2)
                } else if (result is Result.Loading) {
                    projectsView.visibility = View.INVISIBLE

                    loadingView.setMode(1)
                }
            }
        }

        // The three result streams share one handler because create, update and hide all end the
        // same way: close on success, or show an error.
        viewModel.createResult.observe(viewLifecycleOwner) {
            handleResult(it)
        }
        viewModel.updateResult.observe(viewLifecycleOwner) {
            handleResult(it)
        }
        viewModel.visibilityResult.observe(viewLifecycleOwner) {
            handleResult(it)
        }
    }

    /**
     * Create mode goes back without a prompt. Edit mode, and a null mode, ask before dropping
     * edits. Returning true here consumes the back press while the dialog is open.
     */
    override fun onBackPressed(): Boolean {
        return when (mode) {
            Mode.CREATE -> super.onBackPressed()
            else -> {
                if (isUnchanged()) {
                    super.onBackPressed()
                } else {
                    showDiscardChangesDialog()
                    true
                }
            }
        }
    }

    // region Fragment Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mode = arguments?.getParcelable("mode")
        when (mode) {
            Mode.CREATE -> setTitleRes(R.string.add_project_title)
            Mode.EDIT -> setTitleRes(R.string.edit_project_title)
            null -> Unit
        }

        langCodes = resources.getStringArray(R.array.code_editor_languages).toMutableList()
        // Lowercased so the stored code for "other" differs from its display label in names.
        langCodes.add(resources.getString(R.string.lf_other_language).toLowerCase())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_user_project, container, false)
        bindViews(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeViewModel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // endregion

    enum class Mode : Parcelable {
        CREATE,
        EDIT;

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Only the constant's name is written. createFromParcel resolves it with valueOf, so
            // renaming a constant breaks any parcel written under the old name.
            dest.writeString(name)
        }

        companion object CREATOR : Parcelable.Creator<Mode> {
            override fun createFromParcel(parcel: Parcel): Mode {
                // A null string fails the non-null assertion. A name that matches no constant
                // makes valueOf throw IllegalArgumentException.
                return valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Mode?> {
                return arrayOfNulls(size)
            }
        }
    }
}
