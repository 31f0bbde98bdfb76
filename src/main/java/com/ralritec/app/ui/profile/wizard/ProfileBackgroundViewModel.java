/*
 * Runs a background wizard with a work branch and an education branch, each moving through four
 * input steps to a done step while the caller fills the matching form model. saveWorkExperience()
 * and saveEducation() send their form to the profile endpoint and report through state: 14 without
 * network, 71 before the call, 7 on success and 8 on any error. On success the returned company or
 * school is written back into the form and EventBus events are posted. previousStep() switches
 * branches from a branch start, and resetForms() swaps in empty forms and rewinds a mid-branch
 * step.
 */
package com.ralritec.app.ui.profile.wizard;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralritec.app.App;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.ProfileApiService;
import com.ralritec.app.ui.common.mapper.EducationMappersKt;
import com.ralritec.app.ui.common.mapper.EducationUiModel;
import com.ralritec.app.ui.common.mapper.WorkExperienceMappersKt;
import com.ralritec.app.ui.common.mapper.WorkExperienceUiModel;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.profile.Education;
import com.ralritec.core.models.profile.ProfileWizardBackgroundStep;
import com.ralritec.core.models.profile.WorkExperience;
import com.ralritec.core.web.WebService;

import app.courses.SingleLiveEvent;
import app.courses.common.events.CertificateChangedEvent;
import app.courses.common.events.ProfileRefreshEvent;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileBackgroundViewModel extends ViewModel {

    private SingleLiveEvent<Integer> state = new SingleLiveEvent<>();
    private MutableLiveData<ProfileWizardBackgroundStep> step = new MutableLiveData<>();

    private WorkExperienceUiModel workForm;
    private EducationUiModel educationForm;

    private final WebService webService = App.getInstance().getWebService();

    private ProfileApiService profileApiService = RetroApiBuilder.getClient("https://api2.app-backend.example/v2/userinfo/", true).create(ProfileApiService.class);

    /**
     * This flag is only stored and returned here; nothing in this class reads it.
     */
    private boolean skipAllowed;

    public ProfileBackgroundViewModel() {
        // The wizard always opens on the work company step, so step is never null for the switches
        // below. The value -1 is a start value that no save path posts.
        state.setValue(-1);
        step.setValue(ProfileWizardBackgroundStep.WORK_COMPANY);

        workForm = new WorkExperienceUiModel();
        educationForm = new EducationUiModel();
    }

    public EducationUiModel getEducationForm() {
        return educationForm;
    }

    public LiveData<Integer> getState() {
        return state;
    }

    public LiveData<ProfileWizardBackgroundStep> getStep() {
        return step;
    }

    public Profile getProfile() {
        return App.getInstance().getUserManager().getProfile();
    }

    public WorkExperienceUiModel getWorkForm() {
        return workForm;
    }

    public void nextStep() {
        // Moves one step within the current branch, for example from WORK_DATES to WORK_LOCATION.
        // The done steps have no case, so they stay put.
        switch (step.getValue()) {
            case WORK_COMPANY:
                step.setValue(ProfileWizardBackgroundStep.WORK_POSITION);
                break;
            case WORK_POSITION:
                step.setValue(ProfileWizardBackgroundStep.WORK_DATES);
                break;
            case WORK_DATES:
                step.setValue(ProfileWizardBackgroundStep.WORK_LOCATION);
                break;
            case WORK_LOCATION:
                step.setValue(ProfileWizardBackgroundStep.WORK_DONE);
                break;

            case EDUCATION_SCHOOL:
                step.setValue(ProfileWizardBackgroundStep.EDUCATION_DEGREE);
                break;
            case EDUCATION_DEGREE:
                step.setValue(ProfileWizardBackgroundStep.EDUCATION_DATES);
                break;
            case EDUCATION_DATES:
                step.setValue(ProfileWizardBackgroundStep.EDUCATION_LOCATION);
                break;
            case EDUCATION_LOCATION:
                step.setValue(ProfileWizardBackgroundStep.EDUCATION_DONE);
                break;
        }
    }

    public boolean isSkipAllowed() {
        return skipAllowed;
    }

    public void saveEducation() {
        // With no network there is no request and no 71, so observers see 14 alone.
        if (!webService.isNetworkAvailable()) {
            state.setValue(14);
            return;
        }

        state.setValue(71);

        profileApiService
                .createEducation(EducationMappersKt.toEducation(educationForm))
                .enqueue(new Callback<Education>() {

                    @Override
                    public void onResponse(Call<Education> call, Response<Education> response) {
                        if (!response.isSuccessful()) {
                            state.setValue(8);
                            return;
                        }
                        // The school from the server is stored before 7 is posted, so an observer
                        // reacting to 7 reads the saved value.
                        educationForm.setSchool(response.body().getSchool());
                        state.setValue(7);

                        EventBus.getDefault().post(new CertificateChangedEvent());
                    }

                    @Override
                    public void onFailure(Call<Education> call, Throwable t) {
                        state.setValue(8);
                    }
                });
    }

    public void saveWorkExperience() {
        if (!webService.isNetworkAvailable()) {
            state.setValue(14);
            return;
        }

        state.setValue(71);

        profileApiService
                .createWorkExperience(WorkExperienceMappersKt.toWorkExperience(workForm))
                .enqueue(new Callback<WorkExperience>() {

                    @Override
                    public void onResponse(Call<WorkExperience> call, Response<WorkExperience> response) {
                        if (!response.isSuccessful()) {
                            state.setValue(8);
                            return;
                        }
                        workForm.setCompany(response.body().getCompany());
                        state.setValue(7);

                        EventBus.getDefault().post(new CertificateChangedEvent());
                        // Unlike saveEducation(), a successful work save also posts a
                        // ProfileRefreshEvent.
                        EventBus.getDefault().post(new ProfileRefreshEvent());
                    }

                    @Override
                    public void onFailure(Call<WorkExperience> call, Throwable t) {
                        state.setValue(8);
                    }
                });
    }

    public void setSkipAllowed(boolean skipAllowed) {
        this.skipAllowed = skipAllowed;
    }

    public void resetForms() {
        // Both forms are replaced, so objects returned by earlier getWorkForm() or
        // getEducationForm() calls are no longer the ones that get saved.
        workForm = new WorkExperienceUiModel();
        educationForm = new EducationUiModel();

        // Mid-branch steps go back to their branch start. A branch start or a done step is left as
        // it is.
        switch (step.getValue()) {
            case WORK_POSITION:
            case WORK_DATES:
            case WORK_LOCATION:
                step.setValue(ProfileWizardBackgroundStep.WORK_COMPANY);
                break;
            case EDUCATION_DEGREE:
            case EDUCATION_DATES:
            case EDUCATION_LOCATION:
                step.setValue(ProfileWizardBackgroundStep.EDUCATION_SCHOOL);
                break;
        }
    }

    public void previousStep() {
        // Only the branch starts have a case, and each jumps to the other branch's start. Every
        // other step is left unchanged.
        switch (step.getValue()) {
            case WORK_COMPANY:
                step.setValue(ProfileWizardBackgroundStep.EDUCATION_SCHOOL);
                break;
            case EDUCATION_SCHOOL:
                step.setValue(ProfileWizardBackgroundStep.WORK_COMPANY);
                break;
        }
    }
}
