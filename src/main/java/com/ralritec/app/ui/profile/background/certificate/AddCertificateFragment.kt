/*
 * Lets the user fill in or edit one certificate. Every field reads from and writes to the view
 * model's draft. onCreateView fills the views from the draft and then attaches watchers and click
 * handlers that copy edits back. The authority comes back from the search screen through
 * onActivityResult, and the dates come from month/year dialogs. Saving and deleting go through the
 * view model, and all three result streams end in handleResult, which shows progress, shows an
 * error, or announces the change and leaves.
 */
package com.ralritec.app.ui.profile.background.certificate

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.dialog.LoadingDialog
import com.ralritec.app.ui.common.dialog.MessageDialog
import com.ralritec.app.ui.common.dialog.PickMonthYearDialog
import com.ralritec.app.ui.common.dialog.showUnsavedChangesDialog
import com.ralritec.app.ui.common.widgets.EditTextImageBinder
import com.ralritec.app.ui.profile.common.search.SearchFragment
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Certificate
import com.ralritec.core.models.profile.Company
import app.bundle.DateUtils
import app.courses.common.events.CertificateChangedEvent
import org.greenrobot.eventbus.EventBus
import java.util.Date

/**
 * Adds a certificate to the profile, or edits the one passed as EXTRA_CERTIFICATE: its name, the
 * issuing authority (picked through the search), when it was issued and expires, and a link to it.
 */
class AddCertificateFragment : AppFragment() {

    /**
     * Each layout and edit-text pair is bound in onCreateView. The layout carries the error state
     * and the edit text carries the value, so nothing here may be touched before the view exists.
     */
    private lateinit var nameInputLayout: TextInputLayout
    private lateinit var nameEditText: EditText
    private lateinit var authorityInputLayout: TextInputLayout
    private lateinit var authorityEditText: EditText
    private lateinit var startDateInputLayout: TextInputLayout
    private lateinit var startDateEditText: EditText
    private lateinit var expireDateInputLayout: TextInputLayout
    private lateinit var expireDateEditText: EditText
    private lateinit var urlInputLayout: TextInputLayout
    private lateinit var urlEditText: EditText

    /**
     * The view model belongs to this fragment, so the draft, including unsaved edits, outlives a
     * recreated view. The factory runs only when no instance exists yet.
     */
    private val viewModel: CertificateViewModel by viewModels {
        // Without EXTRA_CERTIFICATE the factory receives null and a new certificate is made.
        CertificateViewModel.CertificateViewModelFactory(arguments?.getParcelable<Certificate>(EXTRA_CERTIFICATE))
    }

    /**
     * One dialog is shared by every result: Loading shows it and Error dismisses it.
     */
    private val loadingDialog = LoadingDialog()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This first access builds the view model from the arguments, and isEditing then picks the
        // title.
        setTitleRes(if (viewModel.isEditing) R.string.certificate_edit else R.string.certificate_add)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Create, update and delete end the same way.
        viewModel.createCertificateResult.observe(viewLifecycleOwner, Observer { handleResult(it) })
        // The observers use viewLifecycleOwner, so they detach when the view is destroyed.
        viewModel.updateCertificateResult.observe(viewLifecycleOwner, Observer { handleResult(it) })
        viewModel.deleteCertificateResult.observe(viewLifecycleOwner, Observer { handleResult(it) })
    }

    /**
     * A success tells the profile screens the background changed and returns RESULT_OK.
     */
    private fun handleResult(result: Result<*, NetworkError>) {
        // Only the Undefined and Offline error kinds open a dialog; any other error just dismisses
        // the loading dialog.
        when (result) {
            is Result.Success -> {
                // The event is posted before leaving, so other screens can reload the background
                // list.
                EventBus.getDefault().post(CertificateChangedEvent())
                setResultAndReturn(Activity.RESULT_OK)
                clearBackStack()
            }
            is Result.Error -> {
                loadingDialog.dismiss()
                when (result.error) {
                    is NetworkError.Undefined -> MessageDialog.showUnknownError(context, childFragmentManager)
                    is NetworkError.Offline -> MessageDialog.showNoConnectionError(context, childFragmentManager)
                }
            }
            is Result.Loading -> loadingDialog.showDialog(childFragmentManager)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled searches are left to the superclass.
        if (requestCode == REQUEST_CODE_SEARCH_AUTHORITY && resultCode == Activity.RESULT_OK) {
            // A result without a Company under this key leaves both the field and the draft as
            // they were.
            data?.getParcelableExtra<Company>("search_request_result")?.let {
                showAuthority(it)
                viewModel.draft.authority = it
                // Clears the required-field mark that validateForm may have set.
                authorityInputLayout.error = null
            }
        }
    }

    /**
     * The edit text only displays the authority; the Company object stored in the draft is what
     * gets saved.
     */
    private fun showAuthority(authority: Company) {
        EditTextImageBinder.setTextWithIcon(
            authorityEditText,
            authority.imageUrl,
            authority.name,
            1.5f,
            R.drawable.ic_company,
            R.attr.textColorSecondary
        )
    }

    private fun openAuthoritySearch() {
        // Search type 3 lists certificate authorities; the current name starts the query.
        navigateForResultWithBundle(
            SearchFragment::class.java,
            SearchFragment.newArguments(3, viewModel.draft.authority?.name),
            REQUEST_CODE_SEARCH_AUTHORITY
        )
    }

    private fun populateFields() {
        // The draft lives in the view model, so a recreated view shows the user's edits rather
        // than the certificate as it was loaded. Null dates and a null authority leave their
        // fields empty.
        val draft = viewModel.draft
        nameEditText.setText(draft.name)
        draft.authority?.let { showAuthority(it) }
        draft.startDate?.let { startDateEditText.setText(DateUtils.formatMonthYear(context, it)) }
        draft.expireDate?.let { expireDateEditText.setText(DateUtils.formatMonthYear(context, it)) }
        urlEditText.setText(draft.url)
    }

    private fun pickStartDate() {
        // A certificate cannot be issued in a later year.
        PickMonthYearDialog.newInstance(viewModel.draft.startDate, endsOnCurrentYear = true) { month, year ->
            val date = DateUtils.monthStart(month, year)
            startDateEditText.setText(DateUtils.formatMonthYear(context, date))
            viewModel.draft.startDate = date
            // Both dates are checked again right after a pick, so errors appear or clear at once.
            validateDateRange(viewModel.draft.startDate, viewModel.draft.expireDate)
        }.show(childFragmentManager, "PickMonthYearDialog")
    }

    private fun pickExpireDate() {
        // The current-year limit is not passed, so expiry dates can lie in later years.
        PickMonthYearDialog.newInstance(viewModel.draft.expireDate) { month, year ->
            val date = DateUtils.monthStart(month, year)
            expireDateEditText.setText(DateUtils.formatMonthYear(context, date))
            viewModel.draft.expireDate = date
            validateDateRange(viewModel.draft.startDate, viewModel.draft.expireDate)
        }.show(childFragmentManager, "PickMonthYearDialog")
    }

    private fun validateAndSave() {
        if (validateForm()) {
            // Nothing is sent unless every check passes; the outcome arrives later through the
            // observers.
            viewModel.saveCertificate()
        }
    }

    /**
     * Every field is checked, so all errors show at once. Name, authority and issue date are
     * required; the link, when given, must be a web address.
     */
    private fun validateForm(): Boolean {
        // The checks do not return early, so every failing field gets its mark in one pass.
        var isValid = true
        if (viewModel.draft.name.isNullOrBlank()) {
            // A single space shows the error state without text.
            nameInputLayout.error = " "
            isValid = false
        }
        if (viewModel.draft.authority == null) {
            authorityInputLayout.error = " "
            isValid = false
        }
        val url = viewModel.draft.url
        // A null url means the field was left blank, because DraftWatcher stores blank text as
        // null; blank therefore passes.
        if (url != null && !Patterns.WEB_URL.matcher(url).matches()) {
            urlInputLayout.error = getString(R.string.error_invalid_url)
            isValid = false
        } else {
            urlInputLayout.error = null
        }
        // This check runs even when an earlier one failed, so the date fields always show their
        // current state.
        val areDatesValid = validateDateRange(viewModel.draft.startDate, viewModel.draft.expireDate)
        return areDatesValid && isValid
    }

    /**
     * The issue date is required; the expiry date is optional but cannot come first.
     */
    private fun validateDateRange(startDate: Date?, expireDate: Date?): Boolean {
        var isValid = true
        if (startDate == null) {
            startDateInputLayout.error = " "
            isValid = false
        } else if (startDate.after(Date())) {
            startDateInputLayout.error = getString(R.string.error_start_date_in_future)
            isValid = false
        } else {
            startDateInputLayout.error = null
        }
        // after() is strict, so a certificate issued and expiring in the same month passes.
        // Without a start date, any expiry error is cleared.
        if (startDate != null && expireDate != null && startDate.after(expireDate)) {
            expireDateInputLayout.error = getString(R.string.error_end_date_earlier_than_start_date)
            isValid = false
        } else {
            expireDateInputLayout.error = null
        }
        return isValid
    }

    private fun showDeleteConfirmation() {
        MessageDialog.newBuilder(context)
            .setTitle(R.string.certificate_delete_confirmation_title)
            .setMessage(R.string.certificate_delete_confirmation_message)
            .setNegativeButton(R.string.action_cancel)
            .setPositiveButton(R.string.action_ok)
            .setListener(object : MessageDialog.ResultListener {
                override fun onResult(which: Int) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The delete result comes back through deleteCertificateResult and then
                        // handleResult.
                        viewModel.deleteCertificate(viewModel.draft.id)
                    }
                }
            })
            .show(childFragmentManager)
    }

    /**
     * Returning true consumes the back press, and the dialog then decides whether to leave.
     */
    override fun onBackPressed(): Boolean {
        // Unsaved changes are left only after the user confirms.
        if (viewModel.hasChanges()) {
            showUnsavedChangesDialog(requireContext(), childFragmentManager, object : MessageDialog.ResultListener {
                override fun onResult(which: Int) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The fragment leaves without saving the draft.
                        clearBackStack()
                    }
                }
            })
            return true
        }
        return super.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_add_certificate, container, false)

        nameInputLayout = view.findViewById(R.id.name_input_layout)
        nameEditText = view.findViewById(R.id.name_edit_text)
        authorityInputLayout = view.findViewById(R.id.authority_input_layout)
        authorityEditText = view.findViewById(R.id.authority_edit_text)
        startDateInputLayout = view.findViewById(R.id.start_date_input_layout)
        startDateEditText = view.findViewById(R.id.start_date_edit_text)
        expireDateInputLayout = view.findViewById(R.id.expire_date_input_layout)
        expireDateEditText = view.findViewById(R.id.expire_date_edit_text)
        urlInputLayout = view.findViewById(R.id.url_input_layout)
        urlEditText = view.findViewById(R.id.url_edit_text)

        populateFields()

        // Listeners are added after the fields are filled, so filling them is not an edit.
        nameEditText.addTextChangedListener(DraftWatcher {
            viewModel.draft.name = it
            nameInputLayout.error = null
        })
        // Typing in the url field does not clear its error; only the next validateForm does.
        urlEditText.addTextChangedListener(DraftWatcher { viewModel.draft.url = it })
        // The authority and both dates change only through these click handlers, never through
        // text watchers.
        authorityEditText.setOnClickListener { openAuthoritySearch() }
        startDateEditText.setOnClickListener { pickStartDate() }
        expireDateEditText.setOnClickListener { pickExpireDate() }

        view.findViewById<Button>(R.id.save_button).setOnClickListener { validateAndSave() }
        // The delete button is shown only for an existing certificate; otherwise it keeps the
        // visibility set in the layout.
        if (viewModel.isEditing) {
            view.findViewById<Button>(R.id.delete_button).apply {
                visibility = View.VISIBLE
                setOnClickListener { showDeleteConfirmation() }
            }
        }
        return view
    }

    /**
     * Stores the trimmed text in the draft; blank text is stored as null.
     */
    private class DraftWatcher(private val onText: (String?) -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            // For example, "  Cert A  " is stored as "Cert A", and "   " is stored as null.
            onText(s?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        }
    }

    companion object {
        /**
         * The arguments key that the view model factory reads.
         */
        const val EXTRA_CERTIFICATE = "certificate"
        /**
         * Used to recognise the search screen's reply in onActivityResult.
         */
        const val REQUEST_CODE_SEARCH_AUTHORITY = 45005
    }
}
