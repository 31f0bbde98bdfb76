/*
 * Keeps a paged list of skills matching a text query, fetched twenty at a time and published
 * through skillsLiveData. search() cancels any running request and clears the list before loading
 * the first page, and loadMore() appends the page at the current offset. The base class flags
 * refreshing and loading gate every load, and currentCall lets callbacks of a dropped request be
 * ignored. Progress and errors go out as integers through getAdPosition().
 */
package com.ralritec.app.ui.profile.skills;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.SkillsApiService;
import com.ralritec.app.ui.base.PagedFeedViewModel;
import com.ralritec.core.models.Skill;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchSkillsViewModel extends PagedFeedViewModel {

    private SkillsApiService skillsApi = RetroApiBuilder.getClient("https://api2.app-backend.example/v2/skills/", true).create(SkillsApiService.class);

    private MutableLiveData<List<Skill>> skillsLiveData = new MutableLiveData<>();
    /**
     * The ids of these skills are joined into every search request.
     */
    private List<Skill> selectedSkills = new ArrayList<>();
    /**
     * Callbacks compare their own request with this one, so they can ignore a request that
     * clearSkills() cancelled.
     */
    private Call<List<Skill>> currentCall;

    @Override
    protected String getPlacementKey() {
        return null;
    }

    /**
     * Only one request runs at a time: refreshing is set here and cleared in both callbacks, or
     * when clearSkills() drops the running request. Once
     * loading is set by a short page, further pages are blocked.
     */
    private void loadSkills(String query, final boolean refresh) {
        if (refreshing) return;
        if (loading) return;

        if (!webService.isNetworkAvailable()) {
            getAdPosition().setValue(14);
            return;
        }

        refreshing = true;

        final Call<List<Skill>> request = skillsApi
                .searchSkills(
                        query,
                        selectedSkillIds(),
                        offset,
                        20
                );
        currentCall = request;
        request
                .enqueue(new Callback<List<Skill>>() {

                    @Override
                    public void onResponse(Call<List<Skill>> call, Response<List<Skill>> response) {
                        // A stale response leaves refreshing and the list alone, because a newer
                        // load may own both.
                        if (request != currentCall) return;
                        refreshing = false;

                        if (!response.isSuccessful()) {
                            getAdPosition().setValue(3);
                            return;
                        }

                        List<Skill> suggestedSkills = response.body();

                        // A short page means there is nothing more to load
                        loading = suggestedSkills.size() < 20;
                        // Offset counts the items received so far: pages of 20 and then 7 give 27,
                        // and the short second page sets loading.
                        offset += suggestedSkills.size();

                        // A refresh replaces the list. Otherwise the page is appended to the list
                        // that getSkills() or clearSkills() put in place.
                        if (refresh) {
                            skillsLiveData.setValue(suggestedSkills.isEmpty() ? new ArrayList<>() : suggestedSkills);
                        }
                        else {
                            List<Skill> list = skillsLiveData.getValue();
                            list.addAll(suggestedSkills);
                            skillsLiveData.setValue(list);
                        }
                        getAdPosition().setValue(loading ? 11 : 0);
                    }

                    @Override
                    public void onFailure(Call<List<Skill>> call, Throwable t) {
                        if (request != currentCall) return;
                        refreshing = false;
                        getAdPosition().setValue(3);
                    }
                });
    }

    private String selectedSkillIds() {
        // The ids are comma-separated with no limit, so ids 4 and 9 give "4,9".
        return CollectionsKt.joinToString(selectedSkills, ",", "", "", -1, "", skill -> String.valueOf(skill.getId()));
    }

    public LiveData<List<Skill>> getSkills() {
        // The list is filled lazily so that observers and the append path never read null.
        if (skillsLiveData.getValue() == null) {
            skillsLiveData.setValue(new ArrayList<>());
        }
        return skillsLiveData;
    }

    public void search(String query) {
        clearSkills();
        getAdPosition().setValue(15);
        loadSkills(query, true);
    }

    public void clearSkills() {
        // The cancelled call's callbacks now fail the currentCall check and will not clear
        // refreshing, so it is cleared here.
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
        refreshing = false;
        skillsLiveData.setValue(new ArrayList<>());
        resetFeed();
    }

    public void setSelectedSkills(List<Skill> selectedSkills) {
        this.selectedSkills = selectedSkills;
    }

    @Override
    public void requestAds() {
        // This only makes sure the list exists; no request is made.
        getSkills();
    }

    public boolean hasSkills() {
        return skillsLiveData.getValue() != null && !skillsLiveData.getValue().isEmpty();
    }

    public void loadMore(String query) {
        // These checks run first so that no status is posted for a load that loadSkills would
        // refuse. Status 1 goes out before the first page and 13 before later pages.
        if (refreshing) return;
        if (loading) return;

        getAdPosition().setValue(offset == 0 ? 1 : 13);
        loadSkills(query, false);
    }
}
