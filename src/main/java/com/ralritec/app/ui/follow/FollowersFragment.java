/*
 * Lists either the followers of one user or the profiles that user follows, selected by the "mode"
 * argument (1 for followers, anything else for following). It requests pages from the server with
 * id, query, index and count parameters. Searching is done on the server: a submitted query clears
 * the list and fetches from the start. A missing or zero profile id falls back to the signed-in
 * user.
 */
package com.ralritec.app.ui.follow;

import android.os.Bundle;

import com.android.volley.Response;
import com.ralritec.R;
import com.ralritec.core.web.GetUsersProfileResult;
import com.ralritec.core.web.ParamMap;

public class FollowersFragment extends FollowFragmentBase
{
    private int mode;
    private int profileId;

    @Override
    protected int getEmptyMessageRes()
    {
        return mode == 1 ? R.string.followers_empty : R.string.following_empty;
    }

    @Override
    protected void onQueryChanged()
    {
        // Clearing first resets rows and offset, so the new query is fetched from index 0.
        refreshNow();
        fetchPage();
    }

    @Override
    protected void requestProfiles(boolean refresh, Response.Listener<GetUsersProfileResult> callback)
    {
        getApp().getWebService().request(GetUsersProfileResult.class, getEndpoint(), createParams(refresh), callback);
    }

    /**
     * The index comes from getOffset, so subclasses that adjust the offset also change the
     * request.
     */
    protected ParamMap createParams(boolean refresh)
    {
        return ParamMap.create()
                .add("id", profileId)
                .add("query", getQuery())
                .add("index", getOffset(refresh))
                .add("count", getPageSize());
    }

    protected String getEndpoint() {
        return mode == 1 ? "Profile/GetFollowers" : "Profile/GetFollowing";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments, profileId and mode both stay 0, which selects the following endpoint.
        if (getArguments() != null)
        {
            profileId = getArguments().getInt("profile_id", 0);
            if (profileId == 0)
            {
                profileId = getApp().getUserManager().getUserId();
            }
            mode = getArguments().getInt("mode", 1);
        }
    }

    @Override
    protected boolean hasSearchMenu()
        { return true; }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.fragment_followers;
    }

    @Override
    protected boolean isSearchable()
        { return true; }
}
