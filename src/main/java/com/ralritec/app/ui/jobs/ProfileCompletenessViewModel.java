/*
 * Fetches the user's profile completeness and publishes it through a LiveData, reporting progress
 * through the inherited currentPage codes. refresh is the only entry point. The LiveData exists
 * from construction, so it can be observed before the first fetch.
 */
package com.ralritec.app.ui.jobs;

import androidx.lifecycle.MutableLiveData;

import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.ProfileApiService;
import com.ralritec.app.ui.base.BaseViewModel;
import com.ralritec.core.models.profile.ProfileCompleteness;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileCompletenessViewModel extends BaseViewModel {

    private MutableLiveData<ProfileCompleteness> completenessLiveData = new MutableLiveData<>();

    public MutableLiveData<ProfileCompleteness> getCompleteness() {
        return completenessLiveData;
    }

    /**
     * With no network, posts 14 and sends nothing; otherwise posts 1, then 3 on a transport
     * failure or non-2xx status, or 0 after the data is stored. A new API client is built on each
     * call.
     */
    private void fetchCompleteness() {
        if (!webService.isNetworkAvailable()) {
            currentPage.setValue(14);
            return;
        }

        currentPage.setValue(1);

        RetroApiBuilder.getClient("https://api2.lessons.example/v2/userinfo/", true)
                .create(ProfileApiService.class)
                .getProfileCompleteness()
                .enqueue(new Callback<ProfileCompleteness>() {
                    @Override
                    public void onFailure(Call<ProfileCompleteness> call, Throwable t) {
                        currentPage.setValue(3);
                    }

                    @Override
                    public void onResponse(Call<ProfileCompleteness> call, Response<ProfileCompleteness> response) {
                        if (!response.isSuccessful()) {
                            currentPage.setValue(3);
                            return;
                        }

                        // Stored before code 0, so an observer reacting to 0 finds the value
                        // already set.
                        completenessLiveData.setValue(response.body());
                        currentPage.setValue(0);
                    }
                });
    }

    public void refresh() {
        fetchCompleteness();

    }
}
