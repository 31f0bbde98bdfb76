/*
 * Fragment form that adds or edits one work experience held in the view model's editedItem, which
 * the fields write into as the user edits. The city comes from a text watcher and the country from
 * a spinner. Company and title come back from a search screen through onActivityResult, and the
 * two dates come from a month-year picker dialog. Saving runs validateForm first and then calls
 * viewModel.save(), while deleting waits for a confirmation dialog. The create, update and delete
 * results all flow into handleResult, which shows a loading dialog, shows an error dialog, or
 * returns RESULT_OK and clears the back stack.
 */
package com.ralritec.app.ui.profile.background.work

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.createViewModelLazy
import com.google.android.material.textfield.TextInputLayout
import com.ralritec.R
import com.ralritec.app.theme.CountryFlags
import com.ralritec.app.theme.ColorUtils
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.dialog.LoadingDialog
import com.ralritec.app.ui.common.dialog.MessageDialog
import com.ralritec.app.ui.common.dialog.PickMonthYearDialog
import com.ralritec.app.ui.common.dialog.showUnsavedChangesDialog
import com.ralritec.app.ui.common.widgets.EditTextImageBinder
import com.ralritec.app.ui.profile.common.search.SearchFragment
import com.ralritec.app.ui.profile.connections.CountrySpinnerAdapter
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.TextSearchItem
import com.ralritec.core.models.profile.Company
import app.bundle.DateUtils
import app.bundle.DialogUtils
import app.courses.common.events.CertificateChangedEvent
import org.greenrobot.eventbus.EventBus
import java.util.Date

class AddWorkExperienceFragment : AppFragment() {

    private lateinit var companyInputLayout: TextInputLayout
    private lateinit var companyEditText: EditText
    private lateinit var titleInputLayout: TextInputLayout
    private lateinit var titleEditText: EditText
    private lateinit var cityInputLayout: TextInputLayout
    private lateinit var cityEditText: EditText
    private lateinit var countrySpinner: Spinner
    private lateinit var countryUnderlineView: View
    private lateinit var startDateInputLayout: TextInputLayout
    private lateinit var startDateEditText: EditText
    private lateinit var presentWorkTextView: TextView
    private lateinit var isCurrentExperienceCheckbox: CheckBox
    private lateinit var endDateInputLayout: TextInputLayout
    private lateinit var endDateEditText: EditText
    private lateinit var saveButton: Button
    private lateinit var deleteButton: Button

    /**
     * The view model lives in this fragment's own store, so it keeps its state while this fragment
     * exists. Its factory receives the "work_experience" argument, and isExisting, read
     * throughout, chooses between add and edit behaviour.
     */
    private val viewModel: WorkExperienceViewModel by createViewModelLazy(
        viewModelClass = WorkExperienceViewModel::class,
        storeProducer = { viewModelStore },
        factoryProducer = {
            WorkExperienceViewModel.WorkExperienceViewModelFactory(arguments?.getParcelable("work_experience"))
        }
    )

    private lateinit var countryAdapter: CountrySpinnerAdapter

    private val loadingDialog = LoadingDialog()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title resource is set here in onCreate, before any view exists, and depends only on
        // whether an existing item is being edited.
        titleRes = if (viewModel.isExisting) R.string.work_experience_edit else R.string.work_experience_add
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_work_experience, container, false)
        companyInputLayout = view.findViewById(R.id.company_input_layout)
        companyEditText = view.findViewById(R.id.company_edit_text)
        companyEditText.setOnClickListener {
            openCompanySearch()
        }
        titleInputLayout = view.findViewById(R.id.title_input_layout)
        titleEditText = view.findViewById(R.id.title_edit_text)
        titleEditText.setOnClickListener {
            openTitleSearch()
        }
        cityInputLayout = view.findViewById(R.id.city_input_layout)
        cityEditText = view.findViewById(R.id.city_edit_text)
        cityEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Blank or whitespace-only input is stored as null rather than as text, so the
                // saved city is either meaningful text or absent.
                viewModel.editedItem.city = editable?.takeIf { it.isNotBlank() }?.toString()
            }
        })
        countrySpinner = view.findViewById(R.id.country_spinner)
        countryAdapter = CountrySpinnerAdapter(
            context,
            R.string.country_selection,
            R.layout.view_country_spinner_big_item
        )
        countrySpinner.adapter = countryAdapter
        countrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The selected item is cast to a String country code. Resetting the underline
                // colour removes the error colour that validateForm applies when no country is
                // chosen.
                viewModel.editedItem.countryCode = parent?.selectedItem as String
                countryUnderlineView.setBackgroundColor(
                    ColorUtils.resolveThemeColor(requireContext(), R.attr.textColorTertiary)
                )
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        // The selection listener above uses countryUnderlineView, so that view must be assigned
        // before the listener first runs; populateFields, which sets the selection, runs only
        // after both are assigned.
        countryUnderlineView = view.findViewById(R.id.country_underline_view)
        startDateInputLayout = view.findViewById(R.id.start_date_input_layout)
        startDateEditText = view.findViewById(R.id.start_date_edit_text)
        startDateEditText.setOnClickListener {
            pickStartDate()
        }
        endDateInputLayout = view.findViewById(R.id.end_date_input_layout)
        endDateEditText = view.findViewById(R.id.end_date_edit_text)
        endDateEditText.setOnClickListener {
            pickEndDate()
        }
        saveButton = view.findViewById(R.id.save_button)
        saveButton.setOnClickListener {
            trySave()
        }
        // The delete button is only looked up, wired and shown when editing an existing item. For
        // a new item the lateinit deleteButton is never assigned.
        if (viewModel.isExisting) {
            view.findViewById<Button>(R.id.delete_button).apply {
                deleteButton = this
                deleteButton.setOnClickListener {
                    showDeleteConfirmation()
                }
                deleteButton.isVisible = true
            }
        }

        presentWorkTextView = view.findViewById(R.id.present_work_text_view)
        isCurrentExperienceCheckbox = view.findViewById(R.id.current_work_checkbox)
        // Checking the box marks the job as ongoing: it shows the present-work text, hides the end
        // date and clears both its text and the stored endDate. The range is then rechecked so
        // that an end-date error from an earlier value disappears.
        isCurrentExperienceCheckbox.setOnCheckedChangeListener { _, isChecked ->
            presentWorkTextView.isVisible = isChecked
            endDateInputLayout.isVisible = !isChecked
            if (isChecked) {
                endDateEditText.setText("")
                viewModel.editedItem.endDate = null
            }
            validateDateRange(viewModel.editedItem.startDate, viewModel.editedItem.endDate)
        }

        populateFields()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // All three results share one handler and are bound to the view lifecycle, so updates stop
        // arriving once the view is destroyed.
        viewModel.createResult.observe(viewLifecycleOwner, ::handleResult)
        viewModel.updateResult.observe(viewLifecycleOwner, ::handleResult)
        viewModel.deleteResult.observe(viewLifecycleOwner, ::handleResult)
    }

    /**
     * Handles Loading by showing the loading dialog and Error by dismissing it and showing a
     * message. Success posts an event on the default EventBus, sets RESULT_OK and clears the back
     * stack, leaving the loading dialog to go with the screen.
     */
    private fun handleResult(result: Result<*, NetworkError>) {
        when (result) {
            is Result.Success -> {
                EventBus.getDefault().post(CertificateChangedEvent())
                setResultAndReturn(Activity.RESULT_OK)
                clearBackStack()
            }
            is Result.Error -> {
                loadingDialog.dismiss()
                // Because the when is used as a value, it must cover every NetworkError subtype,
                // and a new subtype would not compile until it is handled here.
                val errorDialog: MessageDialog = when (result.error) {
                    is NetworkError.Undefined -> MessageDialog.showUnknownError(context, childFragmentManager)
                    is NetworkError.Offline -> MessageDialog.showNoConnectionError(context, childFragmentManager)
                }
                DialogUtils.exhaustive(errorDialog)
            }
            is Result.Loading -> loadingDialog.showDialog(childFragmentManager)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request codes match those passed in openCompanySearch and openTitleSearch. Results
        // other than RESULT_OK leave the form unchanged.
        when (requestCode) {
            45001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val company = data!!.getParcelableExtra<Company>("search_request_result")
                    // The chosen company is shown as its name with its image as an icon, stored
                    // whole on editedItem, and any required-field error from validateForm is
                    // cleared.
                    company?.apply {
                        EditTextImageBinder.setTextWithIcon(
                            companyEditText,
                            imageUrl,
                            name,
                            1.5f,
                            R.drawable.ic_company,
                            R.attr.textColorSecondary
                        )
                        viewModel.editedItem.company = this
                        companyInputLayout.error = null
                    }
                }
            }
            45002 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val textSearchItem = data!!.getParcelableExtra<TextSearchItem>("search_request_result")
                    // Only the item's name is kept as the position, and it is written to both the
                    // view model and the title field.
                    textSearchItem?.apply {
                        viewModel.editedItem.position = name
                        titleEditText.setText(name)
                        titleInputLayout.error = null
                    }
                }
            }
        }
    }

    private fun showDeleteConfirmation() {
        MessageDialog.newBuilder(context).apply {
            setTitle(R.string.work_experience_delete_confirmation_title)
            setMessage(R.string.work_experience_delete_confirmation_message)
            setNegativeButton(R.string.action_cancel)
            setPositiveButton(R.string.action_ok)
            setListener(object : MessageDialog.ResultListener {
                override fun onResult(which: Int) {
                    // Only the positive button deletes, using editedItem's id. The outcome returns
                    // through deleteResult to handleResult.
                    if (which == DialogInterface.BUTTON_POSITIVE) viewModel.deleteExperience(viewModel.editedItem.id)
                }
            })
        }.create().show(childFragmentManager, null)
    }

    private fun openCompanySearch() {
        // Opens the search screen with the current company name, or null if none is set, and uses
        // the request code that onActivityResult checks for a Company result.
        navigateForResultWithBundle(
            SearchFragment::class.java,
            SearchFragment.newArguments(1, viewModel.editedItem.company?.name),
            45001
        )
    }

    private fun openTitleSearch() {
        // Same flow as the company search but with a different search argument and request code;
        // the current position is passed so the search starts from it.
        navigateForResultWithBundle(
            SearchFragment::class.java,
            SearchFragment.newArguments(2, viewModel.editedItem.position),
            45002
        )
    }

    /**
     * For an existing item, fills every field from editedItem. Setting the checkbox fires its
     * listener only when the value changes, so an item with no end date becomes ongoing and its
     * end-date field is hidden. The country selection runs for new and existing items alike.
     */
    private fun populateFields() {
        if (viewModel.isExisting) {
            titleEditText.setText(viewModel.editedItem.position)
            cityEditText.setText(viewModel.editedItem.city)
            startDateEditText.setText(DateUtils.formatMonthYear(context, viewModel.editedItem.startDate))
            EditTextImageBinder.setTextWithIcon(
                companyEditText,
                viewModel.editedItem.company?.imageUrl,
                viewModel.editedItem.company?.name,
                1.5f,
                R.drawable.ic_company,
                R.attr.textColorSecondary
            )
            viewModel.editedItem.endDate?.let {
                endDateEditText.setText(DateUtils.formatMonthYear(context, it))
            }
            isCurrentExperienceCheckbox.isChecked = viewModel.editedItem.endDate == null
        }
        // The stored code is used only if CountryFlags knows a name for it; otherwise the spinner
        // is positioned using an empty code instead.
        val countryCode = if (CountryFlags.hasCountryName(context, viewModel.editedItem.countryCode)) {
            viewModel.editedItem.countryCode!!
        } else {
            ""
        }
        countrySpinner.setSelection(countryAdapter.indexOfCode(countryCode))
    }

    private fun trySave() {
        // Nothing is sent unless validation passes. On success the result arrives through one of
        // the observed results instead of a return value.
        if (validateForm()) {
            viewModel.save()
        }
    }

    private fun pickEndDate() {
        PickMonthYearDialog.newInstance(
            viewModel.editedItem.endDate,
            endsOnCurrentYear = true
        ) { year, month ->
            val date = DateUtils.monthStart(year, month)
            endDateEditText.setText(DateUtils.formatMonthYear(context, date))
            viewModel.editedItem.endDate = date
            validateDateRange(viewModel.editedItem.startDate, viewModel.editedItem.endDate)
        }.show(childFragmentManager, "PickMonthYearDialog")
    }

    private fun pickStartDate() {
        PickMonthYearDialog.newInstance(
            viewModel.editedItem.startDate,
            endsOnCurrentYear = true
        ) { year, month ->
            val date = DateUtils.monthStart(year, month)
            startDateEditText.setText(DateUtils.formatMonthYear(context, date))
            viewModel.editedItem.startDate = date
            validateDateRange(viewModel.editedItem.startDate, viewModel.editedItem.endDate)
        }.show(childFragmentManager, "PickMonthYearDialog")
    }

    /**
     * Every check runs even after one fails, so all invalid fields are marked at once. A
     * single-space error marks the field without showing a message.
     */
    private fun validateForm(): Boolean {
        var isValid = true

        if (viewModel.editedItem.company == null) {
            companyInputLayout.error = " "
            isValid = false
        }

        if (viewModel.editedItem.position.isNullOrBlank()) {
            titleInputLayout.error = " "
            isValid = false
        }

        if (viewModel.editedItem.countryCode.isNullOrBlank()) {
            countryUnderlineView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.error_color))
            isValid = false
        }

        // The date check runs separately so its errors are shown even when an earlier check has
        // already failed.
        val isValidDateRange = validateDateRange(viewModel.editedItem.startDate, viewModel.editedItem.endDate)

        return isValid && isValidDateRange
    }

    /**
     * Sets or clears the errors on both date fields and returns whether the range is acceptable.
     * Each date is compared with the start of the current month in UTC, and because after is
     * strict, a date equal to that value passes. For example, a start one month after the end puts
     * the earlier-than-start error on the end field. If the start is next month, it gets the
     * future error, and a missing start is marked with a blank error. A missing end date is
     * accepted.
     */
    private fun validateDateRange(startDate: Date?, endDate: Date?): Boolean {
        var isValid = true

        val today = DateUtils.startOfCurrentMonthUtc()

        if (startDate == null) {
            startDateInputLayout.error = " "
            isValid = false
        } else if (startDate.after(today)) {
            startDateInputLayout.error = getString(R.string.error_start_date_in_future)
            isValid = false
        } else {
            startDateInputLayout.error = null
        }

        // The ordering check wins over the future check, so the end field shows at most one
        // message.
        if (startDate != null && endDate != null && startDate.after(endDate)) {
            endDateInputLayout.error = getString(R.string.error_end_date_earlier_than_start_date)
            isValid = false
        } else if (endDate != null && endDate.after(today)) {
            endDateInputLayout.error = getString(R.string.error_end_date_in_future)
            isValid = false
        } else {
            endDateInputLayout.error = null
        }

        return isValid
    }

    override fun onBackPressed(): Boolean {
        // When there are unsaved changes, the back press is consumed by returning true, and the
        // screen closes only if the dialog's positive button clears the back stack. Without
        // changes, handling falls to the base class.
        if (viewModel.hasChanges()) {
            showUnsavedChangesDialog(requireContext(), childFragmentManager, object : MessageDialog.ResultListener {
                override fun onResult(which: Int) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        clearBackStack()
                    }
                }
            })
            return true
        }
        return super.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
