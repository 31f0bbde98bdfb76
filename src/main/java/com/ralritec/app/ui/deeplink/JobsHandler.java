/*
 * Opens the job list for a bare jobs link, or the details of the job whose id is segment 1.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.jobs.JobDetailsFragment;
import com.ralritec.app.ui.jobs.JobListFragment;

import java.util.List;

public class JobsHandler implements DeepLinkHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        // Only a single segment means the list; jobs/x is parsed as an id.
        if (pathSegments.size() == 1) {
            activity.navigateTo(JobListFragment.getFragmentInfo());
            return true;
        }

        int jobId;
        try {
            jobId = Integer.parseInt(pathSegments.get(1));
        } catch (NumberFormatException e) {
            // An unparsable id reports the link as not handled.
            return false;
        }

        activity.navigateTo(JobDetailsFragment.newInstanceById(jobId));
        return true;
    }
}
