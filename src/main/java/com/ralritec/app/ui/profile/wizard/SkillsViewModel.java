/*
 * Loads skill suggestions and saves the user's chosen skills through a remote skills service,
 * reporting progress as integer codes on a single status observable. loadSuggestions publishes the
 * list and then status 0, or sets status 3 when there is no network or the request fails.
 * saveSkills sends only the id of each skill, setting 71 while pending, 7 on success, 8 on
 * failure, and 14 when there is no network. A successful save also posts update events on the
 * default EventBus. Both operations write to the same status stream, so overlapping calls
 * interleave their codes.
 */
package com.ralritec.app.ui.profile.wizard;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.ralritec.app.App;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.SkillsApiService;
import com.ralritec.app.data.remote.model.request.SkillRequest;
import com.ralritec.core.models.Skill;
import com.ralritec.core.web.WebService;

import app.courses.SingleLiveEvent;
import app.courses.common.events.ProfileRefreshEvent;
import app.courses.common.events.SkillsUpdateEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SkillsViewModel extends ViewModel {

    private final WebService webService;
    private SkillsApiService skillsApi;

    private SingleLiveEvent<Integer> statusLiveData = new SingleLiveEvent<>();
    private androidx.lifecycle.MutableLiveData<List<Skill>> skillsLiveData = new androidx.lifecycle.MutableLiveData<>();

    public SkillsViewModel() {
        webService = App.getInstance().getWebService();

        skillsApi = RetroApiBuilder.getClient("https://api.learning.example/v2/skills/", true)
                .create(SkillsApiService.class);

        statusLiveData.setValue(-1);
    }

    public LiveData<Integer> getStatus() {
        return statusLiveData;
    }

    public void setRefreshing(boolean refresh) {
    }

    public void loadSuggestions() {
        if (!webService.isNetworkAvailable()) {
            // Here a missing network reports 3, the same code as a failed request, whereas
            // saveSkills uses 14 for that case.
            statusLiveData.setValue(3);
            return;
        }

        statusLiveData.setValue(1);
        skillsApi.getSkillSuggestions().enqueue(new Callback<List<Skill>>() {
            @Override
            public void onFailure(Call<List<Skill>> call, Throwable t) {
                statusLiveData.setValue(3);
            }

            @Override
            public void onResponse(Call<List<Skill>> call, Response<List<Skill>> response) {
                if (!response.isSuccessful()) {
                    statusLiveData.setValue(3);
                    return;
                }

                // The list is published before status 0, so an observer reacting to 0 reads the
                // current suggestions.
                skillsLiveData.setValue(response.body());
                statusLiveData.setValue(0);
            }
        });
    }

    public LiveData<List<Skill>> getSuggestions() {
        return skillsLiveData;
    }

    public void saveSkills(List<Skill> skills) {
        if (!webService.isNetworkAvailable()) {
            statusLiveData.setValue(14);
            return;
        }

        statusLiveData.setValue(71);
        // Only each skill's id is sent, in list order. An empty list sends an empty request.
        List<SkillRequest> skillRequests = new ArrayList<>(skills.size());
        for (Skill skill : skills) {
            skillRequests.add(new SkillRequest(skill.getId()));
        }

        skillsApi.updateAllSkills(skillRequests).enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                statusLiveData.setValue(8);
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    statusLiveData.setValue(8);
                    return;
                }

                // Both events are built from the list that was passed to saveSkills and captured
                // by this callback, and they are posted before status 7 is set.
                EventBus.getDefault().post(new SkillsUpdateEvent(skills));
                EventBus.getDefault().post(new ProfileRefreshEvent());
                statusLiveData.setValue(7);
            }
        });
    }

}
