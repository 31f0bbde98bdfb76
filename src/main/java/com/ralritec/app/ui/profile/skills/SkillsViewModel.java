/*
 * Loads one user's skills from the skills API into LiveData and reports progress as a numeric load
 * state. setUserId and setPageSize need to be called before start, which loads once, or refresh,
 * which loads again. Each state goes both to the base class's currentPage and to onStateChanged,
 * which a subclass can override.
 */
package com.ralritec.app.ui.profile.skills;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.SkillsApiService;
import com.ralritec.app.ui.base.BaseViewModel;
import com.ralritec.core.models.Skill;

import app.courses.common.events.ProfileRefreshEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SkillsViewModel extends BaseViewModel {

    /**
     * Set by the first start; protected so a subclass can test it before calling super.
     */
    protected boolean started;
    SkillsApiService skillsApi = RetroApiBuilder.getClient("https://api2.codecourses.example/v2/skills/", true).create(SkillsApiService.class);
    private MutableLiveData<List<Skill>> skills = new MutableLiveData<>();
    private int userId;
    private int pageSize;

    public SkillsViewModel() {
        // Starts with an empty list so updateSkills can call getValue().equals without a null
        // check.
        skills.setValue(new ArrayList<>());
    }

    private boolean hasNetwork() {
        return webService.isNetworkAvailable();
    }

    private void loadSkills() {
        if (!hasNetwork()) {
            // no network
            setLoadState(14);
            return;
        }
        // loading
        setLoadState(1);
        // Asks for one more than the page size; updateSkills trims the result back to pageSize.
        skillsApi.getUserSkills(userId, pageSize + 1)
                .enqueue(new Callback<List<Skill>>() {
                    @Override
                    public void onResponse(Call<List<Skill>> call, Response<List<Skill>> response) {
                        if (!response.isSuccessful()) {
                            // error
                            setLoadState(3);
                            return;
                        }
                        updateSkills(response.body());
                    }

                    @Override
                    public void onFailure(Call<List<Skill>> call, Throwable t) {
                        setLoadState(3);
                    }
                });
    }

    private void setLoadState(int state) {
        currentPage.setValue(state);
        onStateChanged(state);
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    void onStateChanged(int state) {
    }

    public LiveData<List<Skill>> getSkills() {
        return skills;
    }

    public boolean hasSkills() {
        return skills.getValue() != null && !skills.getValue().isEmpty();
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        loadSkills();
    }

    public void refresh() {
        loadSkills();
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void updateSkills(List<Skill> content) {
        // An equal non-empty list is not republished, but the load state still reaches loaded; an
        // equal empty list still goes through.
        if (skills.getValue().equals(content) && !skills.getValue().isEmpty()) {
            setLoadState(0);
            return;
        }

        // Posts ProfileRefreshEvent only when the list goes from empty to non-empty or back.
        // Example: current empty and content of 2 gives true ^ false, so it posts.
        if (content.size() > 0 ^ hasSkills()) {
            EventBus.getDefault().post(new ProfileRefreshEvent());
        }

        // Example: pageSize 5 with 6 items keeps the first 5, and 3 items are kept whole. subList
        // is a view backed by content.
        skills.setValue(content.size() >= pageSize ? content.subList(0, pageSize) : content);
        // loaded
        setLoadState(0);
    }
}
