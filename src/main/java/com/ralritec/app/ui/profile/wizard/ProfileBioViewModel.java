/*
 * Saves a bio through the profile endpoint and reports through state: 14 without network, 71
 * before the call, 7 once saved and 8 on any error. On success it posts a BioChangedEvent carrying
 * the text it sent and a ProfileRefreshEvent, and then posts 7.
 */
package com.ralritec.app.ui.profile.wizard;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.ralritec.app.App;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.ProfileApiService;
import com.ralritec.core.web.WebService;
import com.ralritec.core.web.profile.UserDetailsResponse;

import app.courses.SingleLiveEvent;
import app.courses.core.events.BioChangedEvent;
import app.courses.common.events.ProfileRefreshEvent;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileBioViewModel extends ViewModel {

    private ProfileApiService profileApiService = RetroApiBuilder.getClient("https://api2.app-backend.example/v2/userinfo/", true).create(ProfileApiService.class);

    private final WebService webService = App.getInstance().getWebService();

    private SingleLiveEvent<Integer> state = new SingleLiveEvent<>();

    public ProfileBioViewModel() {
        // The value -1 is a start value that no save path posts.
        state.setValue(-1);
    }

    public LiveData<Integer> getState() {
        return state;
    }

    public void saveBio(String bio) {
        // Returning here means no request is made and no 71 is posted, so no loading dialog is
        // opened.
        if (!webService.isNetworkAvailable()) {
            state.setValue(14);
            return;
        }

        state.setValue(71);

        profileApiService
                .updateUserBio(bio)
                .enqueue(new Callback<UserDetailsResponse>() {

                    @Override
                    public void onResponse(Call<UserDetailsResponse> call, Response<UserDetailsResponse> response) {
                        if (!response.isSuccessful()) {
                            state.setValue(8);
                            return;
                        }
                        // The event carries the text that was sent, not anything read from the
                        // response body.
                        EventBus.getDefault().post(new BioChangedEvent(bio));
                        EventBus.getDefault().post(new ProfileRefreshEvent());
                        state.setValue(7);
                    }

                    @Override
                    public void onFailure(Call<UserDetailsResponse> call, Throwable t) {
                        state.setValue(8);
                    }
                });
    }
}
