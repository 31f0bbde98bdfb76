/*
 * Lists profile visitors on a gated page and splits them with two section rows, "this week" and
 * "older", which are inserted as fake profiles with negative ids. The adapter renders negative-id
 * rows with a header holder. headerStage counts the inserted headers, so offsets skip them and
 * each header is added at most once across pages. refreshNow resets it for a fresh list. The
 * visitors response is rewrapped as the base result type so the base callback can handle it.
 */
package com.ralritec.app.ui.follow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.ralritec.R;
import com.ralritec.app.ui.premium.GatedDestination;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.User;
import com.ralritec.core.models.VisitorProfile;
import com.ralritec.core.web.GetProfileVisitorsResult;
import com.ralritec.core.web.GetUsersProfileResult;
import com.ralritec.core.web.ParamMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ProfileVisitorsFragment extends FollowersFragment
{
    public static final GatedDestination DESTINATION = new GatedDestination(
            ProfileVisitorsFragment.class,
            R.drawable.sub_perk_visitors,
            R.string.page_title_visitors,
            R.string.perk_title_visitors,
            R.string.perk_desc_visitors,
            "profile-visits"
    );

    /** Number of section headers inserted so far (this week, older) */
    private int headerStage;

    @Override
    public void refreshNow()
    {
        super.refreshNow();
        // Resetting lets both headers be inserted again when the list is reloaded.
        headerStage = 0;
    }

    @Override
    protected ProfileListAdapter createAdapter()
    {
        // An anonymous adapter that adds a header view type; true makes it searchable.
        return new ProfileListAdapter(getContext(), getApp().getUserManager().getUserId(), true)
        {
            @Override
            public void onBindContent(RecyclerView.ViewHolder holder, int position)
            {
                if (holder instanceof HeaderViewHolder)
                {
                    ((HeaderViewHolder) holder).bind(getProfiles().get(position));
                }
                else
                {
                    super.onBindContent(holder, position);
                }
            }

            @Override
            public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType)
            {
                // -1 is the header type returned by getItemViewType below.
                if (viewType == -1)
                {
                    View view = LayoutInflater.from(ProfileVisitorsFragment.this.getContext())
                            .inflate(R.layout.view_leaderboard_header, parent, false);
                    return new HeaderViewHolder(view);
                }
                else
                {
                    return super.createContentHolder(parent, viewType);
                }
            }

            @Override
            public int getItemViewType(int position)
            {
                // Only content positions are checked; positions past the content, such as the
                // loading row, go to the base type.
                if (position < getContentCount())
                {
                    User user = getProfiles().get(position);
                    if (user.getId() < 0)
                    {
                        return -1;
                    }
                }

                return super.getItemViewType(position);
            }

            class HeaderViewHolder extends RecyclerView.ViewHolder
            {
                private TextView label;

                public HeaderViewHolder(View itemView)
                {
                    super(itemView);
                    label = (TextView) itemView;
                }

                public void bind(User item)
                {
                    label.setText(item.getName());
                }
            }
        };
    }

    @Override
    protected boolean hasSearchMenu()
            { return false; }

    @Override
    protected int getEmptyMessageRes()
        { return R.string.nothing_to_show; }

    @Override
    protected int getOffset(boolean refresh)
    {
        // Headers occupy adapter rows but not server rows, so they are subtracted; for example, 22
        // rows including 2 headers request index 20.
        return Math.max(0, super.getOffset(refresh) - headerStage);
    }

    @Override
    protected void onLoadError(GetUsersProfileResult result)
    {
        super.onLoadError(result);

        if (result.getError().hasFault(256))
        {
            DESTINATION.redirectIfNotPro(this);
        }
    }

    /**
     * Headers are inserted into the page after it has already been added to the fetched list, so
     * they exist only in the adapter. An inactive view returns an empty list and adds nothing.
     */
    @Override
    protected List<Profile> transformProfiles(List<Profile> profiles)
    {
        if (!isViewActive())
            return Collections.emptyList();

        if (headerStage < 2)
        {
            // Moves to midnight UTC on Sunday of the current week, the boundary between the two
            // sections.
            Calendar mostRecentSunday = Calendar.getInstance();
            mostRecentSunday.setFirstDayOfWeek(Calendar.SUNDAY);
            mostRecentSunday.setTimeZone(TimeZone.getTimeZone("UTC"));
            mostRecentSunday.set(Calendar.HOUR_OF_DAY, 0);
            mostRecentSunday.clear(Calendar.MINUTE);
            mostRecentSunday.clear(Calendar.SECOND);
            mostRecentSunday.clear(Calendar.MILLISECOND);
            mostRecentSunday.set(Calendar.DAY_OF_WEEK, mostRecentSunday.getFirstDayOfWeek());

            Date week = new Date(mostRecentSunday.getTimeInMillis());
            // The this-week header is added only when the first visitor on the page is newer than
            // that Sunday; while headerStage stays 0, no older header is added either.
            if (headerStage == 0 && profiles.size() > 0 && ((VisitorProfile) profiles.get(0)).getVisitDate() != null
                    && ((VisitorProfile) profiles.get(0)).getVisitDate().after(week))
            {
                VisitorProfile recentWeek = new VisitorProfile();
                recentWeek.setId(-1);
                recentWeek.setName(getString(R.string.visitors_header_this_week));
                profiles.add(0, recentWeek);
                headerStage = 1;
            }

            if (headerStage == 1)
            {
                // Finds the first visit before the week start and puts the older header there. The
                // this-week header has no date and is skipped, and break stops after one insert.
                // On later pages stage 1 keeps scanning until such a visit appears.
                for (int i = 0; i < profiles.size(); i++)
                {
                    VisitorProfile profile = (VisitorProfile) profiles.get(i);
                    if (profile.getVisitDate() != null)
                    {
                        if (profile.getVisitDate().before(week))
                        {
                            VisitorProfile longAgo = new VisitorProfile();
                            longAgo.setId(-2);
                            longAgo.setName(getString(R.string.visitors_header_older));
                            profiles.add(i, longAgo);
                            headerStage = 2;
                            break;
                        }
                    }
                }
            }
        }

        return profiles;
    }

    @Override
    protected void requestProfiles(boolean refresh, Response.Listener<GetUsersProfileResult> callback)
    {
        ParamMap params = createParams(refresh);
        getApp().getWebService().request(GetProfileVisitorsResult.class,
                "Profile/GetVisitors",
                params,
                (GetProfileVisitorsResult result) -> {
                    // Copies the error and users into the base result type; users stay unset when
                    // the response has none.
                    GetUsersProfileResult wrapper = new GetUsersProfileResult();
                    wrapper.setError(result.getError());
                    if (result.getUsers() != null)
                    {
                        wrapper.setUsers(new ArrayList<>());
                        wrapper.getUsers().addAll(result.getUsers());
                    }
                    callback.onResponse(wrapper);
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_visitors);
    }

    @Override
    protected String getImpressionKey()
        { return "profile-visits"; }
}
