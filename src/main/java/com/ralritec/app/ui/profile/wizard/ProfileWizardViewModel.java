/*
 * Holds the state of a profile wizard screen: the currently chosen wizard page, and a remote
 * completeness request whose result and progress are exposed as observable data. loadCompleteness
 * first checks for a network, then sets status 1 and enqueues the request. On a successful reply
 * it publishes the body and then sets status 0; any failure sets status 3. The page is a plain
 * field that callers set and read, and it is not observable.
 */
package com.ralritec.app.ui.profile.wizard;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.ralritec.app.App;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.ProfileApiService;
import com.ralritec.core.models.profile.ProfileCompleteness;
import com.ralritec.core.models.profile.ProfileWizardPage;
import com.ralritec.core.web.WebService;

import app.courses.SingleLiveEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileWizardViewModel extends ViewModel {

    private final WebService webService;
    private ProfileApiService profileApi;

    /**
     * Status codes emitted by the load flow. The constructor seeds it with -1, a value that no
     * load path writes.
     */
    private SingleLiveEvent<Integer> statusLiveData = new SingleLiveEvent<>();
    private androidx.lifecycle.MutableLiveData<ProfileCompleteness> completenessLiveData = new androidx.lifecycle.MutableLiveData<>();
    private ProfileWizardPage profilePage;

    public ProfileWizardViewModel() {
        webService = App.getInstance().getWebService();

        profileApi = RetroApiBuilder.getClient("https://api.learning.example/v2/userinfo/", true)
                .create(ProfileApiService.class);

        statusLiveData.setValue(-1);
    }

    public ProfileWizardPage getPage() {
        return profilePage;
    }

    public LiveData<ProfileCompleteness> getCompleteness() {
        return completenessLiveData;
    }

    public LiveData<Integer> getStatus() {
        return statusLiveData;
    }

    public void loadCompleteness() {
        // With no network, status 14 is emitted and no request is made, so completeness keeps its
        // previous value.
        if (!webService.isNetworkAvailable()) {
            statusLiveData.setValue(14);
            return;
        }

        statusLiveData.setValue(1);
        profileApi.getProfileCompleteness().enqueue(new Callback<ProfileCompleteness>() {
            @Override
            public void onFailure(Call<ProfileCompleteness> call, Throwable t) {
                statusLiveData.setValue(3);
            }

            @Override
            public void onResponse(Call<ProfileCompleteness> call, Response<ProfileCompleteness> response) {
                if (!response.isSuccessful()) {
                    statusLiveData.setValue(3);
                    return;
                }

                // The body is set before status 0, so an observer reacting to 0 already sees the
                // new completeness. A successful response with an empty body would publish null
                // here.
                completenessLiveData.setValue(response.body());
                statusLiveData.setValue(0);
            }
        });
    }

    public void setPage(ProfileWizardPage profileWizardPage) {
        profilePage = profileWizardPage;
    }

}
