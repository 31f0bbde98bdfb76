/*
 * Drives a step-by-step form in which the user adds either one work experience or one education
 * entry to a profile, with one question per screen. A ProfileBackgroundViewModel holds the current
 * step, the work and education forms and a numeric request state. observeViewModel maps each step
 * to a show...State method that toggles widgets, and maps each state value to a dialog or a step
 * advance. Company, position, school and degree are picked through SearchFragment and come back
 * through onActivityResult. Dates come from PickMonthYearDialog and are checked by the validate
 * methods, and the location step saves the form through the view model.
 */
package com.ralritec.app.ui.profile.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.PickMonthYearDialog;
import com.ralritec.app.ui.profile.common.search.SearchFragment;
import com.ralritec.app.ui.profile.connections.CountrySpinnerAdapter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.core.models.TextSearchItem;
import com.ralritec.core.models.profile.Company;
import com.ralritec.core.models.profile.ProfileWizardBackgroundStep;

import app.bundle.DateUtils;
import app.bundle.StringUtils;

import java.util.Date;

import kotlin.Unit;

/**
 * Registers itself as the click, checkbox and spinner listener for its own widgets, so each of the
 * three callbacks below dispatches on the id of the source view.
 */
public class ProfileWizardBackgroundFragment extends AppFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Scoped to this fragment and created in onActivityCreated, so no callback that reads it may
     * run before that point.
     */
    private ProfileBackgroundViewModel viewModel;

    private TextView backgroundTitleTextView;
    private TextView backgroundDescriptionTextView;
    /**
     * Visible only in the company and school states, where it offers to switch to the other kind
     * of background.
     */
    private Button switchBackgroundButton;
    /**
     * Its enabled flag is set by the validators, the spinner listener and the state setups;
     * whichever of them runs last decides.
     */
    private Button continueButton;
    private Button startOverButton;

    /**
     * A single dialog instance, reused across saves; the state observer shows and dismisses it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Shared by both country spinners, so its indexOfCode lookup serves the work and the education
     * location steps alike.
     */
    private CountrySpinnerAdapter countryAdapter;

    /* Work */

    private CardView workCardView;
    /**
     * Question line above the work inputs; its text changes per step and it is hidden in the done
     * state.
     */
    private TextView workQuestionTextView;
    private TextInputLayout workCompanyInputLayout;
    private EditText workCompanyEditText;
    private TextInputLayout workPositionInputLayout;
    private EditText workPositionEditText;

    private ViewGroup workDatesLayout;
    private TextInputLayout workStartDateInputLayout;
    private EditText workStartDateEditText;
    private TextInputLayout workEndDateInputLayout;
    private EditText workEndDateEditText;
    private AppCompatCheckBox workCurrentCheckBox;

    private ViewGroup workLocationLayout;
    private AppCompatSpinner workCountrySpinner;
    private TextInputLayout workCityInputLayout;
    private EditText workCityEditText;

    /**
     * Summary area that grows as steps complete: the company first, then the position, the dates
     * and the location.
     */
    private ViewGroup workDetailsLayout;
    private SimpleDraweeView workCompanyIconView;
    private TextView workCompanyNameTextView;
    private TextView workPositionTextView;
    private TextView workDatesTextView;
    private TextView workLocationTextView;

    /* Education */

    private CardView educationCardView;
    private TextView educationQuestionTextView;
    private TextInputLayout educationSchoolInputLayout;
    private EditText educationSchoolEditText;
    private TextInputLayout educationDegreeInputLayout;
    private EditText educationDegreeEditText;

    private ViewGroup educationDatesLayout;
    private TextInputLayout educationStartDateInputLayout;
    private EditText educationStartDateEditText;
    private TextInputLayout educationEndDateInputLayout;
    private EditText educationEndDateEditText;

    private ViewGroup educationLocationLayout;
    private AppCompatSpinner educationCountrySpinner;
    private TextInputLayout educationCityInputLayout;
    private EditText educationCityEditText;

    /**
     * Education counterpart of the work summary: the school, then the degree, the years and the
     * location.
     */
    private ViewGroup educationDetailsLayout;
    private SimpleDraweeView educationSchoolIconView;
    private TextView educationSchoolNameTextView;
    private TextView educationDegreeTextView;
    private TextView educationDatesTextView;
    private TextView educationLocationTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_wizard_background, container, false);

        backgroundTitleTextView = view.findViewById(R.id.background_title_text_view);
        backgroundDescriptionTextView = view.findViewById(R.id.background_description_text_view);

        switchBackgroundButton = view.findViewById(R.id.switch_background_button);
        switchBackgroundButton.setOnClickListener(this);

        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);

        startOverButton = view.findViewById(R.id.start_over_button);
        startOverButton.setOnClickListener(this);

        loadingDialog = new LoadingDialog();
        // Built from getContext() while the view is being created; the same adapter backs both
        // spinners further down.
        countryAdapter = new CountrySpinnerAdapter(getContext());

        /* Work */

        workCardView = view.findViewById(R.id.work_card_view);
        workQuestionTextView = view.findViewById(R.id.work_question_text_view);
        workCompanyInputLayout = view.findViewById(R.id.work_company_input_layout);
        workCompanyEditText = view.findViewById(R.id.work_company_edit_text);
        // The company and position fields act as buttons: a click opens a search screen instead of
        // accepting typed text, and the chosen value arrives through onActivityResult.
        workCompanyEditText.setOnClickListener(this);
        workPositionInputLayout = view.findViewById(R.id.work_position_input_layout);
        workPositionEditText = view.findViewById(R.id.work_position_edit_text);
        workPositionEditText.setOnClickListener(this);

        workDatesLayout = view.findViewById(R.id.work_dates_layout);
        workStartDateInputLayout = view.findViewById(R.id.work_start_date_input_layout);
        workStartDateEditText = view.findViewById(R.id.work_start_date_edit_text);
        // The date fields also open a picker on click rather than taking typed input.
        workStartDateEditText.setOnClickListener(this);
        workEndDateInputLayout = view.findViewById(R.id.work_end_date_input_layout);
        workEndDateEditText = view.findViewById(R.id.work_end_date_edit_text);
        workEndDateEditText.setOnClickListener(this);
        workCurrentCheckBox = view.findViewById(R.id.work_current_checkbox);
        // This checkbox is the only widget using the checked-change listener;
        // setWorkCurrentChecked detaches it during programmatic changes.
        workCurrentCheckBox.setOnCheckedChangeListener(this);

        workLocationLayout = view.findViewById(R.id.work_location_layout);
        workCountrySpinner = view.findViewById(R.id.work_country_spinner);
        workCountrySpinner.setAdapter(countryAdapter);
        // Selecting a country enables or disables the continue button in onItemSelected.
        workCountrySpinner.setOnItemSelectedListener(this);
        workCityInputLayout = view.findViewById(R.id.work_city_input_layout);
        workCityEditText = view.findViewById(R.id.work_city_edit_text);

        workDetailsLayout = view.findViewById(R.id.work_details_layout);
        workCompanyIconView = view.findViewById(R.id.work_company_icon_view);
        workCompanyNameTextView = view.findViewById(R.id.work_company_name_text_view);
        workPositionTextView = view.findViewById(R.id.work_position_text_view);
        workDatesTextView = view.findViewById(R.id.work_dates_text_view);
        workLocationTextView = view.findViewById(R.id.work_location_text_view);

        ColorUtils.setPlaceholderTint(workCompanyIconView, R.drawable.ic_company);

        /* Education */

        educationCardView = view.findViewById(R.id.education_card_view);
        educationQuestionTextView = view.findViewById(R.id.education_question_text_view);
        educationSchoolInputLayout = view.findViewById(R.id.education_school_input_layout);
        educationSchoolEditText = view.findViewById(R.id.education_school_edit_text);
        educationSchoolEditText.setOnClickListener(this);
        educationDegreeInputLayout = view.findViewById(R.id.education_degree_input_layout);
        educationDegreeEditText = view.findViewById(R.id.education_degree_edit_text);
        educationDegreeEditText.setOnClickListener(this);

        educationDatesLayout = view.findViewById(R.id.education_dates_layout);
        educationStartDateInputLayout = view.findViewById(R.id.education_start_date_input_layout);
        educationStartDateEditText = view.findViewById(R.id.education_start_date_edit_text);
        educationStartDateEditText.setOnClickListener(this);
        educationEndDateInputLayout = view.findViewById(R.id.education_end_date_input_layout);
        educationEndDateEditText = view.findViewById(R.id.education_end_date_edit_text);
        educationEndDateEditText.setOnClickListener(this);

        educationLocationLayout = view.findViewById(R.id.education_location_layout);
        educationCountrySpinner = view.findViewById(R.id.education_country_spinner);
        educationCountrySpinner.setAdapter(countryAdapter);
        educationCountrySpinner.setOnItemSelectedListener(this);
        educationCityInputLayout = view.findViewById(R.id.education_city_input_layout);
        educationCityEditText = view.findViewById(R.id.education_city_edit_text);

        educationDetailsLayout = view.findViewById(R.id.education_details_layout);
        educationSchoolIconView = view.findViewById(R.id.education_school_icon_view);
        educationSchoolNameTextView = view.findViewById(R.id.education_school_name_text_view);
        educationDegreeTextView = view.findViewById(R.id.education_degree_text_view);
        educationDatesTextView = view.findViewById(R.id.education_dates_text_view);
        educationLocationTextView = view.findViewById(R.id.education_location_text_view);

        ColorUtils.setPlaceholderTint(educationSchoolIconView, R.drawable.ic_education);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must be non-null here, and a missing flag defaults to false. When the
        // flag is true, skip is allowed and the location and done buttons read add-to-profile and
        // done instead of continue.
        boolean isLastPage = getArguments().getBoolean("is_last_page", false);
        // ViewModelProviders.of(this) keys the view model to this fragment, so it outlives
        // configuration changes and the forms keep their values.
        viewModel = ViewModelProviders.of(this).get(ProfileBackgroundViewModel.class);
        viewModel.setSkipAllowed(isLastPage);
        // The observers are bound to getViewLifecycleOwner, which is valid here because
        // onCreateView has already returned the view. LiveData hands a new observer its latest
        // step, so the matching show...State runs immediately.
        observeViewModel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent requestResult) {
        // Each request code matches one search launched in onClick: 50001 for company, 50002 for
        // position, 50003 for school and 50004 for degree. All four read the same extra key.
        switch (requestCode) {
            case 50001:
                // The step check drops a result that arrives after the wizard has moved to another
                // step, so a late pick can neither overwrite the form nor advance the wizard
                // twice.
                if (resultCode == Activity.RESULT_OK && viewModel.getStep().getValue() == ProfileWizardBackgroundStep.WORK_COMPANY) {
                    Company company = requestResult.getParcelableExtra("search_request_result");
                    // A null extra leaves the step unchanged, so the user can search again.
                    if (company != null) {
                        viewModel.getWorkForm().setCompany(company);
                        viewModel.nextStep();
                    }
                }
                break;
            case 50002:
                if (resultCode == Activity.RESULT_OK && viewModel.getStep().getValue() == ProfileWizardBackgroundStep.WORK_POSITION) {
                    TextSearchItem position = requestResult.getParcelableExtra("search_request_result");
                    if (position != null) {
                        // Only the item's name is kept for the position, whereas the company is
                        // stored as a whole object because its image and name are shown later.
                        viewModel.getWorkForm().setPosition(position.getName());
                        viewModel.nextStep();
                    }
                }
                break;
            case 50003:
                if (resultCode == Activity.RESULT_OK && viewModel.getStep().getValue() == ProfileWizardBackgroundStep.EDUCATION_SCHOOL) {
                    Company school = requestResult.getParcelableExtra("search_request_result");
                    if (school != null) {
                        viewModel.getEducationForm().setSchool(school);
                        viewModel.nextStep();
                    }
                }
                break;
            case 50004:
                if (resultCode == Activity.RESULT_OK && viewModel.getStep().getValue() == ProfileWizardBackgroundStep.EDUCATION_DEGREE) {
                    TextSearchItem degree = requestResult.getParcelableExtra("search_request_result");
                    if (degree != null) {
                        viewModel.getEducationForm().setDegree(degree.getName());
                        viewModel.nextStep();
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Only the current-job checkbox is handled; any other button passed here is ignored.
        switch (button.getId()) {
            case R.id.work_current_checkbox:
                onWorkCurrentChanged(checked);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.education_country_spinner:
            case R.id.work_country_spinner:
                // The adapter's items are country code strings. An empty code means no country is
                // chosen, and it keeps continue disabled.
                String countryCode = (String) parent.getSelectedItem();
                continueButton.setEnabled(!countryCode.isEmpty());
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by view id. The first argument of newArguments and the request
        // code in each search case must stay paired with the matching case in onActivityResult.
        switch (view.getId()) {
            case R.id.work_company_edit_text:
                navigateForResultWithBundle(SearchFragment.class,
                        SearchFragment.newArguments(1, null),
                        50001);
                break;
            case R.id.work_position_edit_text:
                navigateForResultWithBundle(SearchFragment.class,
                        SearchFragment.newArguments(2, null),
                        50002);
                break;
            case R.id.work_start_date_edit_text:
                showWorkStartDatePicker();
                break;
            case R.id.work_end_date_edit_text:
                showWorkEndDatePicker();
                break;
            case R.id.education_school_edit_text:
                navigateForResultWithBundle(SearchFragment.class,
                        SearchFragment.newArguments(4, null),
                        50003);
                break;
            case R.id.education_degree_edit_text:
                navigateForResultWithBundle(SearchFragment.class,
                        SearchFragment.newArguments(5, null),
                        50004);
                break;
            case R.id.education_start_date_edit_text:
                showEducationStartDatePicker();
                break;
            case R.id.education_end_date_edit_text:
                showEducationEndDatePicker();
                break;
            case R.id.continue_button:
                onContinueClicked();
                break;
            case R.id.switch_background_button:
                // The switch button is visible only in the company and school states and is
                // labeled to switch to the other background. Which step previousStep selects is
                // decided by the view model.
                viewModel.previousStep();
                break;
            case R.id.start_over_button:
                // Start over is shown from the position or degree state onward. The forms are
                // reset in the view model, and the step observer redraws the screen.
                viewModel.resetForms();
                break;
        }
    }

    /**
     * Builds "start - end", where a null end date prints the present string; this matches the
     * current-job checkbox, which stores null. With showMonth true both sides show month and year,
     * and with false only the year, e.g. an education start of 2012 and end of 2016 gives "2012 -
     * 2016".
     */
    private String formatDateRange(Date startDate, Date endDate, boolean showMonth) {
        String text = showMonth
                ? DateUtils.formatMonthYear(getContext(), startDate)
                : DateUtils.formatYear(startDate);
        text += " - ";
        if (endDate == null) {
            text += getString(R.string.present);
        } else {
            text += showMonth
                    ? DateUtils.formatMonthYear(getContext(), endDate)
                    : DateUtils.formatYear(endDate);
        }
        return text;
    }

    private void onContinueClicked() {
        // Continue is hidden in the search-driven steps, so only the dates, location and done
        // steps have a case here; any other step does nothing.
        switch (viewModel.getStep().getValue()) {
            case WORK_DATES:
                // Date validity is already enforced, because the button is enabled only after
                // validateWorkDates passes.
                viewModel.nextStep();
                break;
            case WORK_LOCATION: {
                // The spinner item is stored as it is, and a blank city is stored as null, so
                // formatLocation then shows only the country.
                String countryCode = (String) workCountrySpinner.getSelectedItem();
                String city = workCityEditText.getText().toString().trim();
                viewModel.getWorkForm().setCountryCode(countryCode);
                viewModel.getWorkForm().setCity(!city.isEmpty() ? city : null);
                // The step is not advanced here. The save reports through getState, and the
                // observer's 7 branch dismisses the loading dialog and calls nextStep.
                viewModel.saveWorkExperience();
                break;
            }
            case WORK_DONE:
                ((ProfileWizardHost) getParentFragment()).showNextPage();
                break;
            case EDUCATION_DATES:
                viewModel.nextStep();
                break;
            case EDUCATION_LOCATION: {
                String countryCode = (String) educationCountrySpinner.getSelectedItem();
                String city = educationCityEditText.getText().toString().trim();
                viewModel.getEducationForm().setCountryCode(countryCode);
                viewModel.getEducationForm().setCity(!city.isEmpty() ? city : null);
                viewModel.saveEducation();
                break;
            }
            case EDUCATION_DONE:
                ((ProfileWizardHost) getParentFragment()).showNextPage();
                break;
        }
    }

    private void onWorkCurrentChanged(boolean checked) {
        // Both branches clear the stored end date, so a current job and an unchecked box with no
        // end date picked are both stored as null; only the shown text differs.
        if (checked) {
            workEndDateEditText.setText(R.string.present);
            viewModel.getWorkForm().setEndDate(null);
        } else {
            workEndDateEditText.setText("");
            viewModel.getWorkForm().setEndDate(null);
        }
        // Revalidates because clearing the end date removes any end-date error; for example, an
        // end date in the future stops blocking continue once the box is checked.
        validateWorkDates();
    }

    private void setWorkCurrentChecked(boolean checked) {
        // Detaching the listener keeps a programmatic change from running onWorkCurrentChanged,
        // which would wipe the end date just picked along with its text.
        workCurrentCheckBox.setOnCheckedChangeListener(null);
        workCurrentCheckBox.setChecked(checked);
        workCurrentCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * Education dates are whole years. Continue is enabled only when both years are set and the
     * start is not after the end. Date.after is strict, so equal years such as 2016 to 2016 pass,
     * while 2017 to 2016 puts the error on the end field.
     */
    private void validateEducationDates() {
        // Disabling continue first means every early return leaves it off.
        continueButton.setEnabled(false);
        Date startDate = viewModel.getEducationForm().getStartDate();
        Date endDate = viewModel.getEducationForm().getEndDate();

        if (startDate == null || endDate == null) {
            educationStartDateInputLayout.setError(null);
            educationEndDateInputLayout.setError(null);
            return;
        }

        if (startDate.after(endDate)) {
            educationStartDateInputLayout.setError(null);
            educationEndDateInputLayout.setError(getString(R.string.error_end_date_earlier_than_start_date));
            return;
        }

        educationStartDateInputLayout.setError(null);
        educationEndDateInputLayout.setError(null);
        continueButton.setEnabled(true);
    }

    /**
     * A work entry needs a start date; the end date is optional, and null stands for a current
     * job.
     */
    private void validateWorkDates() {
        continueButton.setEnabled(false);
        Date startDate = viewModel.getWorkForm().getStartDate();
        Date endDate = viewModel.getWorkForm().getEndDate();

        // With no start date yet, both errors are cleared quietly and continue stays disabled.
        if (startDate == null) {
            workStartDateInputLayout.setError(null);
            workEndDateInputLayout.setError(null);
            return;
        }

        // Dates are compared with the start of the current month from DateUtils. after() is
        // strict, so a date equal to that bound passes.
        Date currentDate = DateUtils.startOfCurrentMonthUtc();
        if (startDate.after(currentDate)) {
            workStartDateInputLayout.setError(getString(R.string.error_start_date_in_future));
            workEndDateInputLayout.setError(null);
            return;
        }

        // When both dates are set, an end before the start is reported before an end in the
        // future; e.g. a start in March and an end in January of the same past year fails the
        // first check.
        if (endDate != null) {
            if (startDate.after(endDate)) {
                workStartDateInputLayout.setError(null);
                workEndDateInputLayout.setError(getString(R.string.error_end_date_earlier_than_start_date));
                return;
            }
            if (endDate.after(currentDate)) {
                workStartDateInputLayout.setError(null);
                workEndDateInputLayout.setError(getString(R.string.error_end_date_in_future));
                return;
            }
        }

        workStartDateInputLayout.setError(null);
        workEndDateInputLayout.setError(null);
        continueButton.setEnabled(true);
    }

    /**
     * A blank city yields only the country name, otherwise "city, country"; the name is looked up
     * in CountryFlags by the stored code.
     */
    private String formatLocation(String countryCode, String city) {
        if (StringUtils.isBlank(city)) {
            return CountryFlags.getCountryName(getContext(), countryCode);
        } else {
            return String.format("%s, %s", city, CountryFlags.getCountryName(getContext(), countryCode));
        }
    }

    /**
     * Resets every work widget: it clears the dates, the errors and the current checkbox and hides
     * all summary views, so the flow starts blank however this step is reached. It also sets the
     * work title and the switch-to-education label.
     */
    private void showWorkCompanyState() {
        workCardView.setVisibility(View.VISIBLE);
        workQuestionTextView.setVisibility(View.VISIBLE);
        workQuestionTextView.setText(R.string.profile_wizard_background_work_company_question);
        workCompanyInputLayout.setVisibility(View.VISIBLE);
        workPositionInputLayout.setVisibility(View.GONE);

        workDatesLayout.setVisibility(View.GONE);
        workStartDateInputLayout.setError(null);
        workStartDateEditText.setText("");
        workEndDateInputLayout.setError(null);
        workEndDateEditText.setText("");
        // Uses the silent setter, so unchecking the box does not run onWorkCurrentChanged and
        // validation while the form is being cleared.
        setWorkCurrentChecked(false);

        workLocationLayout.setVisibility(View.GONE);
        workDetailsLayout.setVisibility(View.GONE);
        workCompanyIconView.setVisibility(View.GONE);
        workCompanyNameTextView.setVisibility(View.GONE);
        workPositionTextView.setVisibility(View.GONE);
        workDatesTextView.setVisibility(View.GONE);
        workLocationTextView.setVisibility(View.GONE);

        educationCardView.setVisibility(View.GONE);

        backgroundTitleTextView.setText(R.string.profile_wizard_background_work_title);
        backgroundDescriptionTextView.setText(R.string.profile_wizard_background_work_description);
        switchBackgroundButton.setVisibility(View.VISIBLE);
        switchBackgroundButton.setText(R.string.profile_wizard_background_switch_to_education);
        continueButton.setVisibility(View.GONE);
        startOverButton.setVisibility(View.GONE);
    }

    /**
     * This and each following state change only the widgets they add or replace, and they rely on
     * the earlier states, run in order, having set the rest.
     */
    private void showWorkPositionState() {
        workCardView.setVisibility(View.VISIBLE);
        workDetailsLayout.setVisibility(View.VISIBLE);
        workCompanyIconView.setVisibility(View.VISIBLE);
        workCompanyNameTextView.setVisibility(View.VISIBLE);
        // getCompany() must be non-null here; onActivityResult sets it before advancing to this
        // step.
        workCompanyIconView.setImageURI(viewModel.getWorkForm().getCompany().getImageUrl());
        workCompanyNameTextView.setText(viewModel.getWorkForm().getCompany().getName());
        workQuestionTextView.setText(R.string.profile_wizard_background_work_position_question);
        workCompanyInputLayout.setVisibility(View.GONE);
        workPositionInputLayout.setVisibility(View.VISIBLE);
        educationCardView.setVisibility(View.GONE);
        switchBackgroundButton.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        startOverButton.setVisibility(View.VISIBLE);
    }

    private void showWorkDatesState() {
        workCardView.setVisibility(View.VISIBLE);
        workDetailsLayout.setVisibility(View.VISIBLE);
        workPositionTextView.setVisibility(View.VISIBLE);
        workPositionTextView.setText(viewModel.getWorkForm().getPosition());
        workQuestionTextView.setText(getResources().getString(R.string.profile_wizard_background_work_dates_question));
        workPositionInputLayout.setVisibility(View.GONE);
        workDatesLayout.setVisibility(View.VISIBLE);
        educationCardView.setVisibility(View.GONE);
        switchBackgroundButton.setVisibility(View.GONE);
        continueButton.setText(R.string.profile_wizard_action_continue);
        continueButton.setVisibility(View.VISIBLE);
        // Continue stays disabled until a picker callback runs validateWorkDates and the check
        // passes.
        continueButton.setEnabled(false);
        startOverButton.setVisibility(View.VISIBLE);
    }

    private void showWorkLocationState() {
        workCardView.setVisibility(View.VISIBLE);
        workDetailsLayout.setVisibility(View.VISIBLE);
        workDatesTextView.setVisibility(View.VISIBLE);
        workDatesTextView.setText(formatDateRange(viewModel.getWorkForm().getStartDate(), viewModel.getWorkForm().getEndDate(), true));
        workQuestionTextView.setText(getString(R.string.profile_wizard_background_work_location_question));
        workDatesLayout.setVisibility(View.GONE);
        workLocationLayout.setVisibility(View.VISIBLE);
        educationCardView.setVisibility(View.GONE);
        switchBackgroundButton.setVisibility(View.GONE);

        // Preselects the profile's own country when CountryFlags knows a name for it. Otherwise
        // the empty code selects no country, and continue stays off until onItemSelected receives
        // a non-empty code.
        String countryCode = viewModel.getProfile().getCountryCode();
        if (!CountryFlags.hasCountryName(getContext(), countryCode)) {
            countryCode = "";
        }
        workCountrySpinner.setSelection(countryAdapter.indexOfCode(countryCode));
        // The city field is cleared each time this step is shown, so a value typed before a start
        // over does not carry across.
        workCityEditText.setText("");

        // When skip is allowed, the button commits the entry under the add-to-profile label.
        continueButton.setText(viewModel.isSkipAllowed()
                ? R.string.profile_wizard_action_add_to_profile
                : R.string.profile_wizard_action_continue);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setEnabled(!countryCode.isEmpty());
        startOverButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the location line and hides the question and the inputs. The title is formatted with
     * the profile's name, and the description is hidden.
     */
    private void showWorkDoneState() {
        workCardView.setVisibility(View.VISIBLE);
        workDetailsLayout.setVisibility(View.VISIBLE);
        workLocationTextView.setVisibility(View.VISIBLE);
        workLocationTextView.setText(formatLocation(viewModel.getWorkForm().getCountryCode(), viewModel.getWorkForm().getCity()));
        // Sets the company image and name again from the form.
        workCompanyIconView.setImageURI(viewModel.getWorkForm().getCompany().getImageUrl());
        workCompanyNameTextView.setText(viewModel.getWorkForm().getCompany().getName());
        workQuestionTextView.setVisibility(View.GONE);
        workLocationLayout.setVisibility(View.GONE);
        backgroundTitleTextView.setText(
                getString(R.string.profile_wizard_background_work_done_title, viewModel.getProfile().getName()));
        backgroundDescriptionTextView.setVisibility(View.GONE);
        educationCardView.setVisibility(View.GONE);
        switchBackgroundButton.setVisibility(View.GONE);
        continueButton.setText(viewModel.isSkipAllowed()
                ? R.string.profile_wizard_action_done
                : R.string.profile_wizard_action_continue);
        continueButton.setVisibility(View.VISIBLE);
        // Always enabled, because continue here only hands over to the host through showNextPage.
        continueButton.setEnabled(true);
        startOverButton.setVisibility(View.GONE);
    }

    /**
     * Mirror of showWorkCompanyState for education. This side has no current checkbox, so only the
     * fields, the errors and the summary views are reset.
     */
    private void showEducationSchoolState() {
        educationCardView.setVisibility(View.VISIBLE);
        educationQuestionTextView.setVisibility(View.VISIBLE);
        educationQuestionTextView.setText(
                R.string.profile_wizard_background_education_school_question);
        educationSchoolInputLayout.setVisibility(View.VISIBLE);
        educationDegreeInputLayout.setVisibility(View.GONE);

        educationDatesLayout.setVisibility(View.GONE);
        educationStartDateInputLayout.setError(null);
        educationStartDateEditText.setText("");
        educationEndDateInputLayout.setError(null);
        educationEndDateEditText.setText("");

        educationLocationLayout.setVisibility(View.GONE);
        educationDetailsLayout.setVisibility(View.GONE);
        educationSchoolIconView.setVisibility(View.GONE);
        educationSchoolNameTextView.setVisibility(View.GONE);
        educationDegreeTextView.setVisibility(View.GONE);
        educationDatesTextView.setVisibility(View.GONE);
        educationLocationTextView.setVisibility(View.GONE);
        workCardView.setVisibility(View.GONE);

        backgroundTitleTextView.setText(R.string.profile_wizard_background_education_title);
        backgroundDescriptionTextView.setText(R.string.profile_wizard_background_education_description);
        switchBackgroundButton.setVisibility(View.VISIBLE);
        switchBackgroundButton.setText(R.string.profile_wizard_background_switch_to_work);
        continueButton.setVisibility(View.GONE);
        startOverButton.setVisibility(View.GONE);
    }

    private void showEducationDegreeState() {
        educationCardView.setVisibility(View.VISIBLE);
        educationDetailsLayout.setVisibility(View.VISIBLE);
        educationSchoolIconView.setVisibility(View.VISIBLE);
        educationSchoolNameTextView.setVisibility(View.VISIBLE);
        // getSchool() must be non-null here; it is set in onActivityResult before this step is
        // reached.
        educationSchoolIconView.setImageURI(viewModel.getEducationForm().getSchool().getImageUrl());
        educationSchoolNameTextView.setText(viewModel.getEducationForm().getSchool().getName());
        educationQuestionTextView.setText(R.string.profile_wizard_background_education_degree_question);
        educationSchoolInputLayout.setVisibility(View.GONE);
        educationDegreeInputLayout.setVisibility(View.VISIBLE);
        workCardView.setVisibility(View.GONE);
        switchBackgroundButton.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        startOverButton.setVisibility(View.VISIBLE);
    }

    private void showEducationDatesState() {
        educationCardView.setVisibility(View.VISIBLE);
        educationDetailsLayout.setVisibility(View.VISIBLE);
        educationDegreeTextView.setVisibility(View.VISIBLE);
        educationDegreeTextView.setText(viewModel.getEducationForm().getDegree());
        educationQuestionTextView.setText(getResources().getString(R.string.profile_wizard_background_education_dates_question));
        educationDegreeInputLayout.setVisibility(View.GONE);
        educationDatesLayout.setVisibility(View.VISIBLE);
        workCardView.setVisibility(View.GONE);
        switchBackgroundButton.setVisibility(View.GONE);
        continueButton.setText(R.string.profile_wizard_action_continue);
        continueButton.setVisibility(View.VISIBLE);
        // Stays off until validateEducationDates finds both years set and in order.
        continueButton.setEnabled(false);
        startOverButton.setVisibility(View.VISIBLE);
    }

    private void showEducationLocationState() {
        educationCardView.setVisibility(View.VISIBLE);
        educationDetailsLayout.setVisibility(View.VISIBLE);
        educationDatesTextView.setVisibility(View.VISIBLE);
        // Passing false shows years only, because the education pickers store the start of a year.
        educationDatesTextView.setText(formatDateRange(viewModel.getEducationForm().getStartDate(), viewModel.getEducationForm().getEndDate(), false));
        educationQuestionTextView.setText(getString(R.string.profile_wizard_background_education_location_question));
        educationDatesLayout.setVisibility(View.GONE);
        educationLocationLayout.setVisibility(View.VISIBLE);
        workCardView.setVisibility(View.GONE);
        switchBackgroundButton.setVisibility(View.GONE);

        // Uses the same preselection rule as the work location step and the same shared
        // countryAdapter.
        String countryCode = viewModel.getProfile().getCountryCode();
        if (!CountryFlags.hasCountryName(getContext(), countryCode)) {
            countryCode = "";
        }
        educationCountrySpinner.setSelection(countryAdapter.indexOfCode(countryCode));
        educationCityEditText.setText("");

        continueButton.setText(viewModel.isSkipAllowed()
                ? R.string.profile_wizard_action_add_to_profile
                : R.string.profile_wizard_action_continue);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setEnabled(!countryCode.isEmpty());
        startOverButton.setVisibility(View.VISIBLE);
    }

    private void showEducationDoneState() {
        educationCardView.setVisibility(View.VISIBLE);
        educationDetailsLayout.setVisibility(View.VISIBLE);
        educationLocationTextView.setVisibility(View.VISIBLE);
        educationLocationTextView.setText(formatLocation(viewModel.getEducationForm().getCountryCode(), viewModel.getEducationForm().getCity()));
        educationSchoolIconView.setImageURI(viewModel.getEducationForm().getSchool().getImageUrl());
        educationSchoolNameTextView.setText(viewModel.getEducationForm().getSchool().getName());
        educationQuestionTextView.setVisibility(View.GONE);
        educationLocationLayout.setVisibility(View.GONE);
        backgroundTitleTextView.setText(
                getString(R.string.profile_wizard_background_education_done_title, viewModel.getProfile().getName()));
        backgroundDescriptionTextView.setVisibility(View.GONE);
        workCardView.setVisibility(View.GONE);
        switchBackgroundButton.setVisibility(View.GONE);
        continueButton.setText(viewModel.isSkipAllowed()
                ? R.string.profile_wizard_action_done
                : R.string.profile_wizard_action_continue);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setEnabled(true);
        startOverButton.setVisibility(View.GONE);
    }

    /**
     * Each picker starts from the currently stored date and stores the result through a callback.
     * The work pickers store the first day of the chosen month and show month and year.
     */
    private void showWorkStartDatePicker() {
        Date startDate = viewModel.getWorkForm().getStartDate();
        PickMonthYearDialog.newInstance(startDate, true, true, (month, year) -> {
            Date date = DateUtils.monthStart(month, year);
            viewModel.getWorkForm().setStartDate(date);
            workStartDateEditText.setText(DateUtils.formatMonthYear(getContext(), date));
            validateWorkDates();
            // The callback is a Kotlin function type returning Unit, so the Java lambda has to
            // return Unit.INSTANCE.
            return Unit.INSTANCE;
        }).show(getChildFragmentManager(), "PickMonthYearDialog");
    }

    private void showWorkEndDatePicker() {
        Date endDate = viewModel.getWorkForm().getEndDate();
        PickMonthYearDialog.newInstance(endDate, true, true, (month, year) -> {
            Date date = DateUtils.monthStart(month, year);
            viewModel.getWorkForm().setEndDate(date);
            workEndDateEditText.setText(DateUtils.formatMonthYear(getContext(), date));
            // Picking an end date means the job is not current, so the checkbox is unchecked
            // silently, which keeps the stored date and its text.
            setWorkCurrentChecked(false);
            validateWorkDates();
            return Unit.INSTANCE;
        }).show(getChildFragmentManager(), "PickMonthYearDialog");
    }

    private void showEducationStartDatePicker() {
        Date startDate = viewModel.getEducationForm().getStartDate();
        PickMonthYearDialog.newInstance(startDate, false, true, (month, year) -> {
            // Education pickers keep only the year: the month passed by the dialog is ignored, and
            // yearStart gives the start of that year.
            Date date = DateUtils.yearStart(year);
            viewModel.getEducationForm().setStartDate(date);
            educationStartDateEditText.setText(DateUtils.formatYear(date));
            validateEducationDates();
            return Unit.INSTANCE;
        }).show(getChildFragmentManager(), "PickMonthYearDialog");
    }

    private void showEducationEndDatePicker() {
        Date endDate = viewModel.getEducationForm().getEndDate();
        PickMonthYearDialog.newInstance(endDate, false, false, (month, year) -> {
            Date date = DateUtils.yearStart(year);
            viewModel.getEducationForm().setEndDate(date);
            educationEndDateEditText.setText(DateUtils.formatYear(date));
            validateEducationDates();
            return Unit.INSTANCE;
        }).show(getChildFragmentManager(), "PickMonthYearDialog");
    }

    /**
     * Step changes decide which show...State runs. Both observers stop with the view lifecycle, so
     * they never touch destroyed views.
     */
    private void observeViewModel() {
        viewModel.getStep().observe(getViewLifecycleOwner(), step -> {
            switch (step) {
                case WORK_COMPANY:
                    showWorkCompanyState();
                    break;
                case WORK_POSITION:
                    showWorkPositionState();
                    break;
                case WORK_DATES:
                    showWorkDatesState();
                    break;
                case WORK_LOCATION:
                    showWorkLocationState();
                    break;
                case WORK_DONE:
                    showWorkDoneState();
                    break;
                case EDUCATION_SCHOOL:
                    showEducationSchoolState();
                    break;
                case EDUCATION_DEGREE:
                    showEducationDegreeState();
                    break;
                case EDUCATION_DATES:
                    showEducationDatesState();
                    break;
                case EDUCATION_LOCATION:
                    showEducationLocationState();
                    break;
                case EDUCATION_DONE:
                    showEducationDoneState();
                    break;
            }
        });
        // State values are handled as plain numbers: 71 shows the loading dialog, 7 dismisses it
        // and advances the step, 14 shows the no-connection message, and 8 dismisses the dialog
        // and shows the unknown-error message. Other values are ignored.
        viewModel.getState().observe(getViewLifecycleOwner(), state -> {
            switch (state) {
                case 71:
                    loadingDialog.showDialog(getChildFragmentManager());
                    break;
                case 7:
                    loadingDialog.dismiss();
                    // This is how a successful save in a location step reaches its done step.
                    viewModel.nextStep();
                    break;
                case 14:
                    MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                    break;
                case 8:
                    loadingDialog.dismiss();
                    MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                    break;
            }
        });
    }
}
