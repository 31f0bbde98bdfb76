/*
 * Shows one job post with its company details and drives the apply flow from the view model's
 * state codes. It opens with either a parcelled JobPost or only a job id; onCreate resolves the id
 * and initialises the view model. onCreateView binds every view before observeViewModel subscribes
 * and calls refresh. Pressing apply asks the view model to check eligibility. The state codes that
 * follow show the loading dialog, the confirmation, complete-profile or success dialog, or an
 * error, and a successful apply disables the button through the apply result.
 */
package com.ralritec.app.ui.jobs;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.SimpleDestination;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.JobPost;
import app.bundle.BundleBuilder;
import app.bundle.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class JobDetailsFragment extends AppFragment implements View.OnClickListener {

    private JobDetailsViewModel viewModel;

    private View contentView;
    private LoadingView loadingView;
    private SimpleDraweeView iconView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView experienceView;
    private TextView employmentTypeView;
    private View authorizedInUsView;
    private TextView locationView;
    private TextView companyNameView;
    private TextView postedView;
    private RecyclerView skillsRecyclerView;
    private TextView companyTitleView;
    private SimpleDraweeView companyIconView;
    private TextView companyLinkView;
    private TextView employeeCountView;
    private TextView companyDescriptionView;
    private Button applyButton;

    private SkillListAdapter skillsAdapter;

    private LoadingDialog loadingDialog;


    /**
     * Puts the whole post under job_post, so onCreate can set the title before loading finishes
     * and take the id from it.
     */
    public static Destination newInstance(JobPost job) {
        Bundle args = new Bundle();
        args.putParcelable("job_post", job);
        SimpleDestination d = SimpleDestination.of(JobDetailsFragment.class);
        d.withArgs(args);
        return d;
    }

    /**
     * Passes only job_id; onCreate falls back to it when job_post is absent.
     */
    public static Destination newInstanceById(int jobId) {
        BundleBuilder bb = new BundleBuilder();
        bb.putInt("job_id", jobId);
        Bundle args = bb.getBundle();
        SimpleDestination d = SimpleDestination.of(JobDetailsFragment.class);
        d.withArgs(args);
        return d;
    }

    private void observeViewModel(){
        viewModel.getCurrentPage().observe(getViewLifecycleOwner(), state -> {
            // React to the view model's state code
            switch(state){
                // Only code 0 shows the content. Codes 1, 3 and 14 hide it and set the loading
                // view to mode 1 for code 1 and mode 2 for the other two. Codes not listed here
                // change nothing.
                case 0:
                    contentView.setVisibility(View.VISIBLE);
                    loadingView.setMode(0);
                    break;
                case 1:
                case 3:
                case 14:
                    contentView.setVisibility(View.GONE);
                    loadingView.setMode(state == 1 ? 1 : 2);
                    break;
                // Code 71 shows the shared loading dialog; the codes that end the apply flow
                // dismiss it.
                case 71:
                    loadingDialog.showDialog(getChildFragmentManager());
                    loadingDialog.setState(1);
                    break;
                case 7:
                    loadingDialog.dismiss();
                    new ApplySuccededDialog().showDialog(getChildFragmentManager());
                    break;
                case 4:
                    loadingDialog.dismiss();
                    new CompleteProfileDialog().showDialog(getChildFragmentManager());
                    break;
                case 8:
                    loadingDialog.dismiss();
                    MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                    break;
                case 141:
                    loadingDialog.dismiss();
                    MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                    break;
                // Code 13 opens the confirmation dialog, which needs the company logo URL from the
                // loaded post, so getJobPost() must already hold a value. Its listener applies
                // through this view model. If the dialog is recreated without the listener, it
                // reaches the same view model through getParentFragment(), since it is shown in
                // this fragment's child manager.
                case 13:
                    Bundle args = new Bundle();
                    args.putString("extraCompanyAvatarUrl", viewModel.getJobPost().getValue().getRecruiter().getCompanyLogoUrl());
                    ConfirmJobApplyDialog adq = new ConfirmJobApplyDialog();
                    adq.setListener(() -> viewModel.applyToJob());
                    adq.setArguments(args);
                    adq.showDialog(getChildFragmentManager());
                    // Unlike the other cases, the loading dialog is dismissed here after the new
                    // dialog is shown.
                    loadingDialog.dismiss();
                    break;
            }
        });
        // Fills every view from the post each time the value changes; the title set here replaces
        // the one from onCreate.
        viewModel.getJobPost().observe(getViewLifecycleOwner(), jobPost -> {
            setTitle(jobPost.getTitle() + " | " + jobPost.getRecruiter().getCompanyName());
            iconView.setImageURI(jobPost.getRecruiter().getCompanyLogoUrl());
            descriptionView.setText(jobPost.getDescription());
            experienceView.setText(String.valueOf(jobPost.getYearsOfExperience()));
            employmentTypeView.setText(jobPost.isRemote() ? R.string.job_type_remote : R.string.job_type_local);
            authorizedInUsView.setVisibility(jobPost.isAuthorizedToWorkInUs() ? View.VISIBLE : View.GONE);
            companyNameView.setText(jobPost.getRecruiter().getCompanyName());
            skillsAdapter.setSkills(jobPost.getSkills());

            // The post date becomes relative text that is inserted into the posted_ago_format
            // string.
            String posted = DateUtils.formatRelativeSigned(jobPost.getPostDate(), true, getContext());
            postedView.setText(String.format(getResources().getString(R.string.posted_ago_format), posted));

            String location = buildLocation(jobPost);
            // An empty location hides the row instead of leaving a blank line.
            locationView.setVisibility(location.isEmpty() ? View.GONE : View.VISIBLE);
            locationView.setText(location);

            // Title and type are joined by a bullet, and everything after the title is styled. For
            // title Android Dev (11 characters) and type Contract, characters from index 11 to the
            // end, the bullet and the type, get the tertiary text color at 90% size.
            String format = String.format("%s \u2022 %s",jobPost.getTitle(), jobPost.getType());
            SpannableString titleSpan = new SpannableString(format);
            titleSpan.setSpan(new ForegroundColorSpan(ColorUtils.resolveThemeColor(getContext(),R.attr.textColorTertiary)), jobPost.getTitle().length(),format.length(), 0);
            titleSpan.setSpan(new RelativeSizeSpan(0.9f),jobPost.getTitle().length(),format.length(),0);
            titleView.setText(titleSpan);

            companyIconView.setImageURI(jobPost.getRecruiter().getCompanyLogoUrl());
            companyTitleView.setText(jobPost.getRecruiter().getCompanyName());
            companyLinkView.setText(jobPost.getRecruiter().getCompanyUrl());
            employeeCountView.setText(jobPost.getRecruiter().getEmployeesNumberRange());
            companyDescriptionView.setText(jobPost.getRecruiter().getCompanyDescription());

            // A post already applied to shows the applied state on load; otherwise the button is
            // left as it is.
            if (jobPost.isApplied()) {
                showApplied(jobPost.getApplyDate());
            }
        });
        viewModel.getApplyResult().observe(getViewLifecycleOwner(), result -> {
            // A null result carries no apply date, so it is skipped and the button is left as it
            // is.
            if (result == null) {
                return;
            }
            showApplied(result.getApplyDate());
        });
        viewModel.refresh();
    }

    /**
     * Disables the apply button and puts the apply time into job_applied_format, using the default
     * locale's medium date and short time style.
     */
    private void showApplied(Date date) {
        applyButton.setEnabled(false);
        String dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
        // A ", <current year>" in the formatted text, with the comma that may follow it, is replaced
        // with " at". Other years, or locales that don't put the year after a comma, keep the year.
        dateString = dateString.replaceFirst(", " + Calendar.getInstance().get(Calendar.YEAR) + ",?", " at");
        applyButton.setText(String.format(getResources().getString(R.string.job_applied_format), dateString));
    }

    /**
     * Joins the country name and city with a comma, leaving out a missing part. Country Canada and
     * city Toronto give Canada, Toronto; a city alone gives Toronto; neither gives an empty
     * string.
     */
    private String buildLocation(JobPost jobPost) {
        StringBuilder b = new StringBuilder();
        String countryName = CountryFlags.getCountryName(getContext(),jobPost.getCountry());
        String city = jobPost.getCity();
        if (!countryName.isEmpty()) {
            b.append(countryName);
        }
        if (city != null) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(city);
        }
        return b.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply_button:
                // Apply only asks for an eligibility check; the apply itself runs later, after the
                // confirmation dialog opened by code 13.
                this.viewModel.checkCanApply();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JobPost job = getArguments().getParcelable("job_post");
        int jobId;
        if (job != null) {
            setTitle(job.getTitle() + " | " + job.getRecruiter().getCompanyName());
            jobId = job.getId();
        } else {
            // Bundle.getInt returns 0 when job_id is missing as well.
            jobId = getArguments().getInt("job_id");
        }
        skillsAdapter = new SkillListAdapter();
        // The view model is scoped to this fragment, so the confirmation dialog in the child
        // fragment manager can look up the same instance.
        viewModel = ViewModelProviders.of(this).get(JobDetailsViewModel.class);
        // init gets the id before any view observes the view model; refresh is called later from
        // observeViewModel.
        viewModel.init(jobId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_details, container, false);

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setOnRetryListener(() -> viewModel.refresh());

        contentView = view.findViewById(R.id.job_view_group);
        iconView = view.findViewById(R.id.job_icon_drawee_view);
        ColorUtils.setPlaceholderTint(iconView, R.drawable.ic_company);
        titleView = view.findViewById(R.id.job_title_text_view);
        descriptionView = view.findViewById(R.id.job_description_text_view);
        experienceView = view.findViewById(R.id.experience_text_view);
        employmentTypeView = view.findViewById(R.id.emp_type_text_view);
        authorizedInUsView = view.findViewById(R.id.authorized_in_us_text_view);
        locationView = view.findViewById(R.id.job_location_text_view);
        companyNameView = view.findViewById(R.id.job_company_name_text_view);
        postedView = view.findViewById(R.id.job_posted_text_view);
        skillsRecyclerView = view.findViewById(R.id.required_skills_recycler_view);
        skillsRecyclerView.setAdapter(skillsAdapter);
        companyIconView = view.findViewById(R.id.company_icon_drawee_view);
        ColorUtils.setPlaceholderTint(companyIconView, R.drawable.ic_company);
        companyTitleView = view.findViewById(R.id.company_title_text_view);
        companyLinkView = view.findViewById(R.id.company_link_text_view);
        employeeCountView = view.findViewById(R.id.emp_count_text_view);
        companyDescriptionView = view.findViewById(R.id.company_description_text_view);
        applyButton = view.findViewById(R.id.apply_button);
        applyButton.setOnClickListener(this);
        // A new loading dialog is made for each view. observeViewModel runs last because its
        // observers write to the views bound above.
        loadingDialog = new LoadingDialog();
        observeViewModel();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The skills adapter is kept in a field across views, so it is detached from the destroyed
        // RecyclerView here.
        skillsRecyclerView.setAdapter(null);
    }
}
