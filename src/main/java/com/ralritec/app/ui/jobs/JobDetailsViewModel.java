/*
 * Loads one job post by id, applies to it and checks whether applying is allowed, reporting
 * progress through integer codes posted to the inherited currentPage LiveData. init must run
 * first, because it stores the id and creates the LiveData objects and the API client that every
 * other method uses. Each request first asks webService whether a network is available, posts a
 * start code, then enqueues a Retrofit call whose callback posts a result code. A successful
 * application also posts a JobAppliedEvent on the default EventBus so that list screens can mark
 * the post as applied.
 */
package com.ralritec.app.ui.jobs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.JobsApiService;
import com.ralritec.app.data.remote.model.response.CanApplyResponse;
import com.ralritec.app.events.JobAppliedEvent;
import com.ralritec.app.ui.base.BaseViewModel;
import com.ralritec.core.models.JobCandidate;
import com.ralritec.core.models.JobPost;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobDetailsViewModel extends BaseViewModel {

    private int jobId;
    private JobsApiService jobsApi;
    private MutableLiveData<JobPost> jobPostLiveData;
    private MutableLiveData<JobCandidate> applyResultLiveData;

    public MutableLiveData<JobCandidate> getApplyResult() {
        return applyResultLiveData;
    }

    public LiveData<JobPost> getJobPost() {
        return jobPostLiveData;
    }

    /**
     * Must be called before the getters or any request, since until then the LiveData fields and
     * jobsApi are null. Calling it again replaces both LiveData objects, so observers attached to
     * the old ones stop receiving updates.
     */
    public void init(int jobId) {
        this.jobId = jobId;

        jobPostLiveData = new MutableLiveData<>();
        applyResultLiveData = new MutableLiveData<>();

        jobsApi = RetroApiBuilder.getClient("https://api2.lessons.example/v2/jobs/", true)
                .create(JobsApiService.class);
    }

    /**
     * Reached only through refresh. Codes follow one sequence: 14 with no network and nothing
     * enqueued; otherwise 1, then 3 on a transport failure or non-2xx status, or 0 after the post
     * is stored.
     */
    private void fetchJobPost() {
        if (!webService.isNetworkAvailable()) {
            currentPage.setValue(14);
            return;
        }

        currentPage.setValue(1);

        jobsApi.getItemJobPost(this.jobId)
                .enqueue(new Callback<JobPost>() {
                    @Override
                    public void onFailure(Call<JobPost> call, Throwable t) {
                        currentPage.setValue(3);
                    }

                    @Override
                    public void onResponse(Call<JobPost> call, Response<JobPost> response) {
                        if (!response.isSuccessful()) {
                            currentPage.setValue(3);
                            return;
                        }

                        // The post is set before code 0, so an observer reacting to 0 already
                        // finds the data.
                        jobPostLiveData.setValue(response.body());
                        currentPage.setValue(0);
                    }
                });
    }

    /**
     * Uses its own set of codes: 141 when offline or on a transport failure, 71 while the request
     * runs, and 7 on success.
     */
    public void applyToJob() {
        if (!webService.isNetworkAvailable()) {
            currentPage.setValue(141);
            return;
        }

        currentPage.setValue(71);

        jobsApi.applyToJob(this.jobId)
                .enqueue(new Callback<JobCandidate>() {
                    @Override
                    public void onFailure(Call<JobCandidate> call, Throwable t) {
                        currentPage.setValue(141);
                    }

                    @Override
                    public void onResponse(Call<JobCandidate> call, Response<JobCandidate> response) {
                        if (!response.isSuccessful()) {
                            // An HTTP 424 maps to 4, the same code checkCanApply uses for a
                            // "Completeness" error; any other failure status maps to 8.
                            currentPage.setValue(response.code() == 424 ? 4 : 8);
                            return;
                        }

                        applyResultLiveData.setValue(response.body());
                        currentPage.setValue(7);

                        // JobListViewModel subscribes to this event and uses the action
                        // "eventApply" and the post id to flip its cached post to applied.
                        EventBus.getDefault().post(new JobAppliedEvent("eventApply", response.body().getJobPostId()));
                    }
                });
    }

    /**
     * A successful HTTP response can still refuse: the body's error flag decides between 13
     * (allowed) and 4 or 8.
     */
    public void checkCanApply() {
        if (!webService.isNetworkAvailable()) {
            currentPage.setValue(141);
            return;
        }

        currentPage.setValue(71);

        jobsApi.canApplyToJob(this.jobId)
                .enqueue(new Callback<CanApplyResponse>() {
                    @Override
                    public void onFailure(Call<CanApplyResponse> call, Throwable t) {
                        currentPage.setValue(141);
                    }

                    @Override
                    public void onResponse(Call<CanApplyResponse> call, Response<CanApplyResponse> response) {
                        if (!response.isSuccessful()) {
                            currentPage.setValue(8);
                            return;
                        }

                        if (response.body().hasError()) {
                            // Only the error type "Completeness" gives 4; every other error type
                            // gives 8.
                            currentPage.setValue(response.body().getErrorType().equals("Completeness") ?
                                    4 : 8);
                            return;
                        }

                        currentPage.setValue(13);
                    }
                });
    }

    /**
     * The only public way to load the job post, and it must come after init.
     */
    public void refresh() {
        fetchJobPost();
    }
}
