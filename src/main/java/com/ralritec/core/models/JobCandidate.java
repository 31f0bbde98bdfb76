/*
 * Read-only record of one candidate's application to a job post. It has no setters or constructor
 * logic, so its fields keep their defaults unless filled by other means.
 */
package com.ralritec.core.models;

import java.util.Date;

public class JobCandidate {
    private int jobPostId;
    private Date applyDate;
    private User user;
    private int userId;

    public Date getApplyDate() {
        return applyDate;
    }

    public int getJobPostId() {
        return jobPostId;
    }

    public User getUser() {
        return user;
    }

    public int getUserId() {
        return userId;
    }
}
