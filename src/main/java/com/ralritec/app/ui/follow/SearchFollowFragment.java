/*
 * Provides the user search page: each query change resets the list and fetches matches from the
 * Profile/SearchUsers endpoint using the current query. Its adapter is a ProfileListAdapter
 * subclass that, while the query is empty, puts an invite header at position 0 leading to the
 * contacts, Facebook and invite-friends pages; the header then shifts every profile position by
 * one. When coarse location permission is missing, a bottom sheet asks for it, and once granted a
 * location update reloads the list through ReloadCallback. Back presses close that sheet before
 * anything else.
 */
package com.ralritec.app.ui.follow;

import android.Manifest;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.social.InviteFriendsFragment;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.web.GetUsersProfileResult;
import com.ralritec.core.web.ParamMap;

public class SearchFollowFragment extends FollowFragmentBase {
    private BottomSheetBehavior bottomSheetBehavior;

    @Override
    protected ProfileListAdapter createAdapter() {
        // isSearchable() becomes the adapter's clickable flag, so rows open profiles only when it
        // is true.
        return new ProfileListAdapter(getContext(), getApp().getUserManager().getUserId(), isSearchable()) {
            class InviteHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
                public InviteHeaderViewHolder(View itemView) {
                    super(itemView);

                    itemView.findViewById(R.id.invite_friends).setOnClickListener(this);
                    itemView.findViewById(R.id.find_contacts).setOnClickListener(this);
                    itemView.findViewById(R.id.find_facebook).setOnClickListener(this);

                    ((ImageView)itemView.findViewById(R.id.invite_friends_icon)).setColorFilter(ColorUtils.resolveThemeColor(getContext(), R.attr.textColorPrimaryColoredDark), PorterDuff.Mode.SRC_IN);
                }

                public void updateVisibility() {
                    itemView.setVisibility(getQuery().isEmpty() ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onClick(View v) {
                    // During onboarding each event name gets a suffix, e.g. "discover_facebook" is
                    // logged as "discover_facebook_onboarding".
                    String onboardingTag = onboarding ? "_onboarding" : "";
                    Class destinationClass = null;

                    switch (v.getId()) {
                        case R.id.find_contacts:
                            getApp().getEventsLogger().logEvent("discover_find_contacts" + onboardingTag);
                            destinationClass = EmailInviteFragment.class;
                            break;
                        case R.id.find_facebook:
                            getApp().getEventsLogger().logEvent("discover_facebook" + onboardingTag);
                            destinationClass = FacebookFollowFragment.class;
                            break;
                        case R.id.invite_friends:
                            getApp().getEventsLogger().logEvent("discover_invite_friends" + onboardingTag);
                            destinationClass = InviteFriendsFragment.class;
                            break;
                    }

                    // Unknown ids leave destinationClass null and nothing happens; the destination
                    // pages receive this fragment's own arguments.
                    if (destinationClass != null) {
                        navigateToPageWithBundle(destinationClass, getArguments());
                    }
                }
            }

            private int inviteHeaderPosition() {
                // The header sits at position 0 only while the query is empty; -1 means no header,
                // since no adapter position is negative.
                return getQuery().isEmpty() ? 0 : -1;
            }

            @Override
            public void onBindContent(RecyclerView.ViewHolder holder, int position) {
                // The cast relies on getItemViewType returning -4 for this same position, which
                // makes createContentHolder build an InviteHeaderViewHolder; super then skips the
                // header because it binds only ProfileViewHolder instances.
                if (position == inviteHeaderPosition()) {
                    ((InviteHeaderViewHolder) holder).updateVisibility();
                }

                super.onBindContent(holder, position);
            }

            // -4 is the view type and item id of the invite header
            @Override
            public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
                if (viewType == -4) {
                    return new InviteHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_invite_header, parent, false));
                }

                return super.createContentHolder(parent, viewType);
            }

            @Override
            protected int getHeaderCount() {
                // Empty query gives 0 + 1 = 1 header, any other query gives -1 + 1 = 0, and the
                // base adapter subtracts this from positions to find list indices.
                return inviteHeaderPosition() + 1;
            }

            @Override
            public long getItemId(int position) {
                if (position == inviteHeaderPosition()) {
                    // -4 is not a multiple of -10, so it cannot equal the ids the base class
                    // derives from positions for non-users.
                    return -4L;
                }

                return super.getItemId(position);
            }

            @Override
            public int getItemViewType(int position) {
                if (position == inviteHeaderPosition()) {
                    return -4;
                }

                return super.getItemViewType(position);
            }
        };
    }

    @Override
    protected boolean filtersLocally() {
        // Results come from the server query rather than from filtering rows already loaded.
        return false;
    }

    @Override
    protected boolean hasSearchMenu() {
        return true;
    }

    @Override
    protected void onQueryChanged() {
        // Every query change, including clearing it, resets the list and sends a new request,
        // which also brings the invite header back or removes it.
        refreshNow();
        fetchPage();
    }

    @Override
    protected boolean isSinglePage() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // An open location sheet takes the back press and is hidden; the press goes no further.
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }

        // During onboarding the press is always consumed: if the base class does not handle it,
        // goBack() leaves the page.
        if (onboarding) {
            if (!super.onBackPressed()) {
                goBack();
            }
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    protected void requestProfiles(boolean refresh, Response.Listener<GetUsersProfileResult> callback) {
        // The refresh flag is not used; the request depends only on the query text.
        getApp().getWebService().request(GetUsersProfileResult.class, "Profile/SearchUsers", ParamMap.create()
                .add("query", getQuery()), callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.page_title_follow_users);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Relies on the menu built by super containing an action_continue item, which is shown
        // only during onboarding.
        if (onboarding) {
            MenuItem item = menu.findItem(R.id.action_continue);
            item.setVisible(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The sheet is added only when coarse location permission is missing; otherwise
        // bottomSheetBehavior stays null, which onBackPressed checks.
        if (!getApp().getCurrentActivity().hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The fragment's root view must be a CoordinatorLayout for this cast and for the sheet
            // behavior.
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout)view;
            // Inflating against coordinatorLayout gives the sheet CoordinatorLayout layout params, which
            // BottomSheetBehavior.from needs.
            View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.view_suggested_location_permission, coordinatorLayout, false);

            coordinatorLayout.addView(sheetView);
            
            bottomSheetBehavior = BottomSheetBehavior.from(sheetView);
            // Being hideable with a peek height of 0, the sheet is either fully open or gone; it
            // starts open.
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setPeekHeight(0);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            
            sheetView.findViewById(R.id.button_continue).setOnClickListener((v) -> requestLocationPermission());
            sheetView.findViewById(R.id.button_cancel).setOnClickListener((v) -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN));
        }
    }

    private void requestLocationPermission() {
        // The sheet is hidden before the system prompt appears, including when this runs again
        // from the snackbar's retry action.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        
        getApp().getCurrentActivity().requestLocationPermission((granted, canAskAgain) -> {
            if (granted) {
                // Location is enabled in settings before it is updated; ReloadCallback refreshes
                // and refetches only on success.
                getApp().getSettings().setLocationEnabled(true);
                getApp().updateLocation(new ReloadCallback(this));
            } else {
                Snackbar snackbar = Snackbar.make(getView(), R.string.location_permission_rationale, Snackbar.LENGTH_LONG);

                // When the system will not prompt again, the snackbar offers the app's details
                // settings page instead of a retry.
                if (!canAskAgain) {
                    snackbar.setText(R.string.location_permission_denied);
                    snackbar.setAction(R.string.permission_open_settings, (view1) -> {
                        // The action can fire after the fragment has left its activity, so a null
                        // activity ends it.
                        if (getActivity() == null)
                            return;

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(uri);
                        startActivity(intent);
                    });
                } else {
                    snackbar.setAction(R.string.action_retry, (v) -> requestLocationPermission());
                }
                
                snackbar.show();
            }
        });
    }
}
