/*
 * Adds skill suggestions and server syncing to SkillsViewModel. Its own state LiveData, returned
 * from getCurrentPage, reaches 0 only after both the user's skills and the suggestions have
 * finished, and becomes 3 if either fails. The UI pushes edited lists in through setSkills, which
 * flags pending changes. A Handler timer runs every 3 seconds from construction until onCleared
 * and, when the flag is set, sends the whole mine list through syncSkills. Single additions go
 * through addSkill, whose callback gets the positions back for a rollback when the request fails.
 */
package com.ralritec.app.ui.profile.skills;

import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralritec.app.data.remote.model.request.SkillRequest;
import com.ralritec.core.models.Skill;

import app.courses.common.events.SkillsUpdateEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SuggestedSkillsViewModel extends SkillsViewModel {

    /**
     * Last mine list the server accepted; until the first successful sync it is null, and
     * publishSavedSkills posts nothing.
     */
    private List<Skill> savedSkills;
    private MutableLiveData<List<Skill>> suggestions = new MutableLiveData<>();
    private Handler handler;
    /**
     * Combined state for the UI; it only takes 1 (loading), 0 (loaded) and 3 (error).
     */
    private MutableLiveData<Integer> state;
    /**
     * True while the user's skills request runs, as reported through onStateChanged.
     */
    private boolean loading = false;
    /**
     * True while the suggestions request runs.
     */
    private boolean suggestLoading = false;
    /**
     * Set by local edits and by failed syncs; read and cleared by pollSync.
     */
    private boolean hasPendingChanges;

    public SuggestedSkillsViewModel() {
        suggestions.setValue(new ArrayList<>());
        handler = new Handler();
        // The first poll runs 3 seconds after construction.
        handler.postDelayed(this::pollSync, 3000);
        state = new MutableLiveData<>();
        // loading
        state.setValue(1);
    }

    private void pollSync() {
        // Rescheduled first, so polling continues until onCleared. The flag is cleared before
        // sending, so edits made during the request set it again. A failed sync also sets it
        // again.
        handler.postDelayed(this::pollSync, 3000);
        if (!hasPendingChanges) {
            return;
        }
        hasPendingChanges = false;
        syncSkills();
    }

    private void publishSavedSkills() {
        if (savedSkills == null) {
            return;
        }

        EventBus.getDefault().post(new SkillsUpdateEvent(savedSkills));
    }

    private void loadSuggestions() {
        suggestLoading = true;
        skillsApi.getSkillSuggestions()
                .enqueue(new Callback<List<Skill>>() {
                    @Override
                    public void onResponse(Call<List<Skill>> call, Response<List<Skill>> response) {
                        suggestLoading = false;
                        if (!response.isSuccessful()) {
                            state.setValue(3);
                            return;
                        }
                        // An empty response keeps the previous suggestions.
                        if (!response.body().isEmpty()) {
                            suggestions.setValue(response.body());
                        }
                        // Loaded is shown only if the user's skills have finished; otherwise
                        // onStateChanged sets it when they do.
                        if (!loading) {
                            state.setValue(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Skill>> call, Throwable t) {
                        state.setValue(3);
                        suggestLoading = false;
                    }
                });
    }

    /**
     * Only failures are reported; a successful add calls nothing.
     */
    public void addSkill(final int originalPosition, final int skillId, final int newPosition, final AddSkillCallback callback) {
        skillsApi.addSkill(new SkillRequest(skillId), newPosition).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    callback.onRollback(originalPosition, newPosition);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.onRollback(originalPosition, newPosition);
            }
        });
    }

    public void setSkills(ArrayList<Skill> mine, ArrayList<Skill> others) {
        updateSkillLists(mine, others, false);
    }

    /**
     * isSync true leaves the pending flag alone. The LiveData lists are changed in place without
     * setValue, so observers are not notified.
     */
    public void updateSkillLists(ArrayList<Skill> mine, ArrayList<Skill> others, boolean isSync) {
        if (!isSync) {
            hasPendingChanges = true;
        }
        List<Skill> skills = getSkills().getValue();
        if (skills != null) {
            skills.clear();
            skills.addAll(mine);
        }

        List<Skill> suggestions = getSuggestions().getValue();
        if (suggestions != null) {
            suggestions.clear();
            suggestions.addAll(others);
        }
    }

    public void syncSkills() {
        syncAllSkills(false);
    }

    /**
     * The request is built from the mine list as it stands at call time, in its order.
     */
    public void syncAllSkills(boolean shouldSaveMyResponse) {
        List<Skill> mySkills = getSkills().getValue();
        List<SkillRequest> skillRequests = new ArrayList<>(mySkills.size());
        for (Skill skill : mySkills) {
            skillRequests.add(new SkillRequest(skill.getId()));
        }
        skillsApi.updateAllSkills(skillRequests)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (!response.isSuccessful()) {
                            hasPendingChanges = true;
                            // With shouldSaveMyResponse, the last accepted list is posted even on
                            // failure, so listeners still receive the previous saved state.
                            if (shouldSaveMyResponse) {
                                publishSavedSkills();
                            }
                            return;
                        }
                        savedSkills = mySkills;
                        if (shouldSaveMyResponse) {
                            publishSavedSkills();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        hasPendingChanges = true;
                        if (shouldSaveMyResponse) {
                            publishSavedSkills();
                        }
                    }
                });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Removing every callback also cancels the next pollSync, which ends the polling.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public MutableLiveData<Integer> getCurrentPage() {
        return state;
    }

    @Override
    public void start() {
        // Checked here because super.start sets started and returns early on a second call, while
        // loadSuggestions below would still run.
        if (started) {
            return;
        }
        super.start();
        loadSuggestions();
    }

    @Override
    public void refresh() {
        super.refresh();
        loadSuggestions();
    }

    @Override
    void onStateChanged(int state) {
        // Maps the base load state onto the combined state.
        switch (state) {
            // loaded
            case 0:
                loading = false;
                if (!suggestLoading) {
                    this.state.setValue(0);
                }
                break;
            // loading
            case 1:
                loading = true;
                break;
            // Any other value, such as 14 (no network) or 3 (error), becomes 3.
            default:
                this.state.setValue(3);
                loading = false;
        }
    }

    public LiveData<List<Skill>> getSuggestions() {
        return suggestions;
    }

    public interface AddSkillCallback {
        void onRollback(int originalPosition, int newPosition);
    }
}
