/*
 * Lets the user pick a follower to challenge: selecting a profile opens the play route for that
 * profile and optional course instead of the profile page. The list is treated as a single page,
 * so paging stops after the first response, and filtersLocally is false, so search is left to the
 * server.
 */
package com.ralritec.app.ui.follow;

import android.os.Bundle;

import com.ralritec.R;
import com.ralritec.app.ui.play.PlayFragment;
import com.ralritec.core.models.Profile;
import com.ralritec.core.web.ParamMap;

public class PlaySelectionFragment extends FollowersFragment
{
    /**
     * Null when the argument is missing or not positive; getCourseId turns null into 0.
     */
    private Integer courseId;

    public int getCourseId()
    {
        return courseId == null ? 0 : courseId;
    }

    @Override
    public void onProfileSelected(Profile profile)
    {
        navigateToDestination(PlayFragment.challengeRoute(profile.getId(), getCourseId()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            // getInt yields 0 for a missing key, so a missing course id also ends up null.
            courseId = args.getInt("course_id");
            if (courseId <= 0)
            {
                courseId = null;
            }
        }

        // The adapter is created in super.onCreate, so these layout and display settings must
        // follow that call.
        getAdapter().setItemLayout(R.layout.view_play_follower_item);
        getAdapter().setDisplayMode(3);
    }

    @Override
    protected int getEmptyMessageRes()
        { return R.string.followers_no_results; }

    @Override
    protected ParamMap createParams(boolean refresh)
    {
        return super.createParams(refresh).add("courseId", courseId);
    }

    @Override
    protected boolean filtersLocally()
        { return false; }

    @Override
    protected boolean isSinglePage()
        { return true; }
}
