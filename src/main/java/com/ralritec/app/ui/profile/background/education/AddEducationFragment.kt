/*
 * Add and edit one education entry in a form backed by EducationEditViewModel, whose form object
 * holds every value the user picks. School and degree are chosen on a separate SearchFragment and
 * come back through onActivityResult. Years come from month-year picker dialogs, the city from
 * typing, and the country from a spinner. Save runs validateForm before asking the view model to
 * save, and delete asks for confirmation first. The create, update and delete results all go to
 * handleResult, which shows a loading dialog, shows an error dialog, or closes the screen.
 */
package com.ralritec.app.ui.profile.background.education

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
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import com.ralritec.R
import com.ralritec.app.theme.ColorUtils
import com.ralritec.app.theme.CountryFlags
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
import com.ralritec.core.models.profile.Education
import app.bundle.DateUtils
import app.bundle.DialogUtils
import app.courses.common.events.CertificateChangedEvent
import org.greenrobot.eventbus.EventBus
import java.util.Date

class AddEducationFragment : AppFragment() {

    private lateinit var schoolInputLayout: TextInputLayout
    private lateinit var schoolEditText: EditText
    private lateinit var degreeInputLayout: TextInputLayout
    private lateinit var degreeEditText: EditText
    private lateinit var cityInputLayout: TextInputLayout
    private lateinit var cityEditText: EditText
    private lateinit var countrySpinner: Spinner
    private lateinit var countryAdapter: CountrySpinnerAdapter
    private lateinit var countryUnderlineView: View
    private lateinit var startDateInputLayout: TextInputLayout
    private lateinit var startDateEditText: EditText
    private lateinit var endDateInputLayout: TextInputLayout
    private lateinit var endDateEditText: EditText
    private lateinit var presentWorkTextView: TextView
    private lateinit var saveButton: Button
    private lateinit var deleteButton: Button

    /**
     * The factory reads the Education parcelable stored under EXTRA_EDUCATION in the arguments,
     * and passes null when the arguments or that key are missing.
     */
    private val viewModel: EducationEditViewModel by viewModels {
        EducationEditViewModel.Factory(arguments?.getParcelable<Education>(EXTRA_EDUCATION))
    }

    /**
     * One instance is reused: handleResult shows it while a request is Loading and dismisses it on
     * Error.
     */
    private val loadingDialog = LoadingDialog()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // All three observers are tied to viewLifecycleOwner, so they stop when the view is
        // destroyed. Each one feeds the same handleResult, so create, update and delete give the
        // same loading, error and success behaviour.
        viewModel.createLiveData.observe(viewLifecycleOwner, Observer {
            handleResult(it)
        })

        viewModel.updateLiveData.observe(viewLifecycleOwner, Observer {
            handleResult(it)
        })

        viewModel.deleteLiveData.observe(viewLifecycleOwner, Observer {
            handleResult(it)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The request code tells which search screen returned. A result other than RESULT_OK, or a
        // missing parcelable, leaves the form unchanged.
        when (requestCode) {
            REQUEST_CODE_SEARCH_SCHOOL -> {
                if (resultCode == Activity.RESULT_OK) {
                    data!!.getParcelableExtra<Company>("search_request_result")?.let {
                        EditTextImageBinder.setTextWithIcon(
                            schoolEditText,
                            it.imageUrl,
                            it.name,
                            1.5f,
                            R.drawable.ic_company,
                            R.attr.textColorSecondary
                        )

                        // Only a picked Company sets form.school, which validateForm requires to
                        // be non-null. The red error from an earlier failed validation is cleared
                        // at the same time.
                        viewModel.form.school = it
                        schoolInputLayout.error = null
                    }
                }
            }

            REQUEST_CODE_SEARCH_DEGREE -> {
                if (resultCode == Activity.RESULT_OK) {
                    data!!.getParcelableExtra<TextSearchItem>("search_request_result")?.let {
                        // The degree is stored as the plain name of the picked search item, so the
                        // text field and form.degree hold the same string.
                        viewModel.form.degree = it.name
                        degreeEditText.setText(it.name)
                        degreeInputLayout.error = null
                    }
                }
            }
        }
    }

    /**
     * A Success result posts CertificateChangedEvent on the default EventBus, returns RESULT_OK to
     * the caller, and clears the back stack. An Error dismisses the loading dialog before showing
     * the error dialog for its NetworkError kind. Loading shows the loading dialog.
     */
    private fun handleResult(result: Result<*, NetworkError>) {
        if (result is Result.Success<*>) {
            EventBus.getDefault().post(CertificateChangedEvent())
            setResultAndReturn(Activity.RESULT_OK)
            clearBackStack()
        } else if (result is Result.Error<NetworkError>) {
            loadingDialog.dismiss()
            val errorDialog = when (val error = result.error) {
                is NetworkError.Undefined -> {
                    MessageDialog.showUnknownError(context, childFragmentManager)
                }

                is NetworkError.Offline -> {
                    MessageDialog.showNoConnectionError(context, childFragmentManager)
                }
            }
            DialogUtils.showDialog(errorDialog)
        } else if (result is Result.Loading) {
            loadingDialog.showDialog(childFragmentManager)
        }
    }

    /**
     * The second argument pre-fills the search screen with the degree already in the form, which
     * may be null.
     */
    private fun openDegreeSearch() {
        navigateForResultWithBundle(
            SearchFragment::class.java,
            SearchFragment.newArguments(
                5,
                viewModel.form.degree
            ),
            REQUEST_CODE_SEARCH_DEGREE
        )
    }

    /**
     * The school search is pre-filled with the current school name, or with null when no school is
     * picked yet.
     */
    private fun openSchoolSearch() {
        navigateForResultWithBundle(
            SearchFragment::class.java,
            SearchFragment.newArguments(
                4,
                viewModel.form.school?.name
            ),
            REQUEST_CODE_SEARCH_SCHOOL
        )
    }

    private fun populateFields() {
        // Degree, city, school and years are copied from the form only when an existing entry is
        // being edited. A new form starts with these fields blank. The end year is set only when
        // it is non-null.
        if (viewModel.isEditingForm()) {
            degreeEditText.setText(viewModel.form.degree)
            cityEditText.setText(viewModel.form.city)
            startDateEditText.setText(DateUtils.formatYear(viewModel.form.startDate))
            EditTextImageBinder.setTextWithIcon(
                schoolEditText,
                viewModel.form.school?.imageUrl,
                viewModel.form.school?.name,
                1.5f,
                R.drawable.ic_company,
                R.attr.textColorSecondary
            )
            viewModel.form.endDate?.let {
                endDateEditText.setText(DateUtils.formatYear(it))
            }
        }

        // A code that CountryFlags does not recognise becomes an empty string before the adapter
        // lookup, so the !! runs only after hasCountryName has accepted the code.
        val country = if (CountryFlags.hasCountryName(context, viewModel.form.countryCode)) {
            viewModel.form.countryCode!!
        } else {
            ""
        }
        // Changing the selection can make the spinner call onItemSelected, which writes the
        // selected item back into form.countryCode.
        countrySpinner.setSelection(countryAdapter.indexOfCode(country))
    }

    private fun validateAndSave() {
        // Nothing is sent to the view model while any field fails validation. The failing fields
        // stay marked so the user can see them.
        if (validateForm()) {
            viewModel.saveEducation()
        }
    }

    private fun showEndDatePicker() {
        PickMonthYearDialog.newInstance(
            viewModel.form.endDate,
            showMonth = false
        ) { month, year ->
            val date = DateUtils.monthStart(month, year)
            endDateEditText.setText(DateUtils.formatYear(date))
            viewModel.form.endDate = date
            // The range is checked again on every pick, so an error such as an end year before the
            // start year appears or clears at once.
            validateDateRange(viewModel.form.startDate, viewModel.form.endDate)
        }.show(childFragmentManager, "PickMonthYearDialog")
    }

    private fun showStartDatePicker() {
        PickMonthYearDialog.newInstance(
            viewModel.form.startDate,
            showMonth = false,
            endsOnCurrentYear = true
        ) { month, year ->
            val date = DateUtils.monthStart(month, year)
            startDateEditText.setText(DateUtils.formatYear(date))
            viewModel.form.startDate = date
            validateDateRange(viewModel.form.startDate, viewModel.form.endDate)
        }.show(childFragmentManager, "PickMonthYearDialog")
    }

    private fun validateForm(): Boolean {
        var isValid = true
        // Each check runs even after an earlier one fails, so every invalid field gets marked in a
        // single pass.
        if (viewModel.form.school == null) {
            // A single-space error puts the layout into its error state while showing almost no
            // message text.
            schoolInputLayout.error = " "
            isValid = false
        }
        if (viewModel.form.degree.isNullOrBlank()) {
            degreeInputLayout.error = " "
            isValid = false
        }
        if (viewModel.form.countryCode.isNullOrBlank()) {
            // The country spinner has no input layout, so its error is shown by turning the
            // underline view to the error colour. onItemSelected turns it back.
            countryUnderlineView.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.error_color)
            )
            isValid = false
        }
        // The date check runs as its own statement before the &&, so the date fields are marked
        // even when isValid is already false.
        val areDatesValid =
            validateDateRange(viewModel.form.startDate, viewModel.form.endDate)

        return areDatesValid && isValid
    }

    /**
     * Example: start 2020 with end 2018 gives the earlier-than-start message. Equal years pass,
     * because after() is false. A null start with a set end marks only the start field, because
     * the safe call makes the comparison null and the end error is cleared.
     */
    private fun validateDateRange(startDate: Date?, endDate: Date?): Boolean {
        var isValid = true
        if (startDate == null) {
            startDateInputLayout.error = " "
            isValid = false
        } else {
            startDateInputLayout.error = null
        }
        if (endDate == null) {
            endDateInputLayout.error = " "
            isValid = false
        } else if (startDate?.after(endDate) == true) {
            endDateInputLayout.error = getString(R.string.error_end_date_earlier_than_start_date)
            isValid = false
        } else {
            endDateInputLayout.error = null
        }
        return isValid
    }

    override fun onBackPressed(): Boolean {
        // Back is consumed by returning true whenever the form has changed. The screen closes only
        // when the positive button confirms leaving, which throws away the edits.
        if (viewModel.isFormChanged()) {
            showUnsavedChangesDialog(requireContext(), childFragmentManager, object : MessageDialog.ResultListener {
                override fun onResult(result: Int) {
                    if (result == DialogInterface.BUTTON_POSITIVE) {
                        clearBackStack()
                    }
                }
            })
            return true
        } else {
            return super.onBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_add_education, container, false)

        schoolInputLayout = view.findViewById(R.id.school_input_layout)
        schoolEditText = view.findViewById(R.id.school_edit_text)
        // School and degree are not typed in. Tapping these fields opens the search screens, and
        // their results set both the text and the form.
        schoolEditText.setOnClickListener {
            openSchoolSearch()
        }

        degreeInputLayout = view.findViewById(R.id.degree_input_layout)
        degreeEditText = view.findViewById(R.id.degree_edit_text)
        degreeEditText.setOnClickListener {
            openDegreeSearch()
        }

        cityInputLayout = view.findViewById(R.id.city_input_layout)
        cityEditText = view.findViewById(R.id.city_edit_text)
        cityEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Blank or whitespace-only text is stored as null instead of an empty string, so
                // the form tells "no city" apart from a value.
                viewModel.form.city = s?.toString()?.takeIf { it.isNotBlank() }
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

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The selected item is the country code string, and it is stored directly as
                // form.countryCode.
                val country = parent?.selectedItem as String
                viewModel.form.countryCode = country

                // Picking any country restores the normal underline colour after a failed
                // validation turned it red.
                countryUnderlineView.setBackgroundColor(
                    ColorUtils.resolveThemeColor(requireContext(), R.attr.textColorTertiary)
                )
            }

            override fun onNothingSelected(parent: AdapterView<*>) = Unit
        }
        countryUnderlineView = view.findViewById(R.id.country_underline_view)

        startDateInputLayout = view.findViewById(R.id.start_date_input_layout)
        startDateEditText = view.findViewById(R.id.start_date_edit_text)
        startDateEditText.setOnClickListener {
            showStartDatePicker()
        }

        endDateInputLayout = view.findViewById(R.id.end_date_input_layout)
        endDateEditText = view.findViewById(R.id.end_date_edit_text)
        endDateEditText.setOnClickListener {
            showEndDatePicker()
        }

        saveButton = view.findViewById(R.id.save_button)
        saveButton.setOnClickListener {
            validateAndSave()
        }

        // deleteButton is looked up and made visible only when editing. In add mode the lateinit
        // field stays unset, so any use of it must stay inside this branch.
        if (viewModel.isEditingForm()) {
            deleteButton = view.findViewById(R.id.delete_button)
            deleteButton.setOnClickListener {
                showDeleteConfirmation()
            }
            deleteButton.visibility = View.VISIBLE
        }

        presentWorkTextView = view.findViewById(R.id.present_work_text_view)

        // Runs after every view and the adapter are bound, because it writes into the fields and
        // sets the spinner selection.
        populateFields()

        return view
    }

    private fun showDeleteConfirmation() {
        val dialogBuilder = MessageDialog.newBuilder(context)
        dialogBuilder.setTitle(R.string.education_delete_confirmation_title)
        dialogBuilder.setMessage(R.string.education_delete_confirmation_message)
        dialogBuilder.setNegativeButton(R.string.action_cancel)
        dialogBuilder.setPositiveButton(R.string.action_ok)
        dialogBuilder.setListener(object : MessageDialog.ResultListener {
            override fun onResult(result: Int) {
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    // The entry is deleted by the form's id, and the result arrives through
                    // deleteLiveData and handleResult.
                    viewModel.deleteEducation(viewModel.form.id)
                }
            }
        })
        dialogBuilder.create().show(childFragmentManager, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title is picked from the same isEditingForm check that decides whether the delete
        // button is shown.
        setTitleRes(if (viewModel.isEditingForm()) R.string.education_edit else R.string.education_add)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val EXTRA_EDUCATION = "education"
        /**
         * The two request codes only need to differ from each other and from other codes this
         * fragment receives, so onActivityResult can route each search result.
         */
        const val REQUEST_CODE_SEARCH_SCHOOL = 45003
        const val REQUEST_CODE_SEARCH_DEGREE = 45004
    }
}
