/*
 * Shows nearby users through the followers paging and parameters, but against the nearby endpoint
 * and without a search menu. A load error carrying fault 256 hands the fragment to DESTINATION,
 * which may redirect it depending on pro status.
 */
package com.ralritec.app.ui.follow;

import android.os.Bundle;

import com.android.volley.Response;
import com.ralritec.R;
import com.ralritec.app.ui.premium.GatedDestination;
import com.ralritec.core.web.GetUsersProfileResult;
import com.ralritec.core.web.ParamMap;

public class NearbyLearnersFragment extends FollowersFragment
{
    @Override
    protected boolean hasSearchMenu()
    {
        return false;
    }

    /**
     * Describes this gated page; onLoadError uses it for the redirect.
     */
    public static final GatedDestination DESTINATION = new GatedDestination(
            NearbyLearnersFragment.class,
            R.drawable.sub_perk_nearby,
            R.string.page_title_nearby_learners,
            R.string.perk_title_nearby,
            R.string.perk_desc_nearby,
            "nearby-learners"
    );

    @Override
    protected int getEmptyMessageRes()
        { return R.string.nothing_to_show; }

    @Override
    protected void onLoadError(GetUsersProfileResult result)
    {
        super.onLoadError(result);

        if (result.getError().hasFault(256))
        {
            DESTINATION.redirectIfNotPro(this);
        }
    }

    @Override
    protected void requestProfiles(boolean refresh, Response.Listener<GetUsersProfileResult> callback)
    {
        // Reuses the followers parameters unchanged, including id, query, index and count.
        ParamMap params = createParams(refresh);
        getApp().getWebService().request(GetUsersProfileResult.class,
                "Profile/GetNearbyUsers",
                params,
                callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_nearby_learners);
    }

    @Override
    protected String getImpressionKey()
        { return "nearby-learners"; }
}
