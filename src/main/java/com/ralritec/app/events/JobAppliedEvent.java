package com.ralritec.app.events;

/**
 * Posted on the default EventBus when the user acted on a job post; action names what was done
 * ("eventApply" for an application).
 */
public class JobAppliedEvent {

    private final String action;
    private final int jobPostId;

    public JobAppliedEvent(String action, int jobPostId) {
        this.action = action;
        this.jobPostId = jobPostId;
    }

    public String getAction() {
        return action;
    }

    public int getJobPostId() {
        return jobPostId;
    }
}
