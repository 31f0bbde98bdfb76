/*
 * Job-list data source for JobListFragment, built on SearchViewModel, which calls createCall to
 * build each page request and convertItems on the returned posts. The constructor registers on the
 * default EventBus and onCleared unregisters. Between those two points, onJobPostEvent receives
 * applications made from the details screen and marks the cached post as applied.
 */
package com.ralritec.app.ui.jobs;

import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.JobsApiService;
import com.ralritec.app.events.JobAppliedEvent;
import com.ralritec.app.ui.base.SearchViewModel;
import com.ralritec.core.models.JobPost;
import com.ralritec.core.models.SearchItem;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class JobListViewModel extends SearchViewModel<JobPost> {

    private JobsApiService jobsApi;

    public JobListViewModel() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initDefaults() {
        jobsApi = RetroApiBuilder.getClient("https://api2.lessons.example/v2/jobs/", true)
                .create(JobsApiService.class);
    }

    @Override
    public Call<List<JobPost>> createCall(String search, boolean locale, String type) {
        // Only the type "applied", in any letter case, sends TRUE as the applied filter; any other
        // type, or null, sends null. Pages are 20 posts starting at the inherited offset.
        Boolean applied = "applied".equalsIgnoreCase(type) ? Boolean.TRUE : null;
        return jobsApi.getActiveJobs(null, offset, 20, search, applied);
    }

    @Override
    protected List<? extends SearchItem> convertItems(List<JobPost> items) {
        // JobPost is already a SearchItem, so the list is returned unchanged.
        return items;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public Class<? extends SearchItem> getSearchItemClass() {
        return JobPost.class;
    }

    @Subscribe
    public void onJobPostEvent(JobAppliedEvent event){
        if (event.getAction() != "eventApply") {
            return;
        }

        List<JobPost> jobPosts = (List<JobPost>) results.getValue();
        // Stops at the first post with a matching id; setting the same list again makes observers
        // such as the list adapter rebind.
        for (JobPost t: jobPosts) {
            if(t.getId() == event.getJobPostId()) {
                t.setApplied(true);
                break;
            }
        }
        results.setValue(jobPosts);
    }
}
