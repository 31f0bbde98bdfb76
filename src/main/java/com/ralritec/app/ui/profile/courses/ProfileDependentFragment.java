/*
 * Keeps the last non-null profile received from the parent ProfileFragment and exposes it through
 * getProfile and isOwnProfile. onViewCreated registers with the parent, then either replays an
 * already loaded profile or starts a reload with the loading view in mode 1. onProfileChanged then
 * updates the loading view and calls the subclass.
 */
package com.ralritec.app.ui.profile.courses;

import android.os.Bundle;
import android.view.View;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.profile.ProfileFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Profile;

import app.courses.CurrentUser;

/**
 * Base for profile tab pages. It listens to the parent ProfileFragment, drives the LoadingView and
 * passes every non-null profile on to onProfileLoaded().
 */
public abstract class ProfileDependentFragment extends AppFragment implements CurrentUser.ProfileListener {

    private ProfileFragment profileFragment;
    private Profile profile;
    private LoadingView loadingView;
    /**
     * Recomputed for each non-null profile by comparing its id with the signed-in user's id.
     */
    private boolean ownProfile;

    public abstract void onProfileLoaded(Profile profile);

    public boolean isOwnProfile() {
        return ownProfile;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        loadingView.setOnRetryListener(null);
        // Unregisters so the parent stops calling this fragment once its views are gone.
        if (profileFragment != null) {
            profileFragment.removeListener(this);
            profileFragment = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.loading_view);
        // Retry repeats the initial load path: loading mode 1, a not-loaded signal, then a reload
        // through the parent.
        loadingView.setOnRetryListener(() -> {
            loadingView.setMode(1);
            onLoadStateChanged(false);
            profileFragment.reloadProfile();
        });
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);

        profileFragment = (ProfileFragment) getParentFragment();
        profileFragment.addListener(this);

        profile = profileFragment.getLoadedProfile();
        if (profile != null) {
            onProfileChanged(profile);
        } else {
            loadingView.setMode(1);
            onLoadStateChanged(false);
            profileFragment.reloadProfile();
        }
    }

    /**
     * Hook for subclasses; it receives true only when a non-null profile has just arrived.
     */
    protected void onLoadStateChanged(boolean isLoading) {

    }

    @Override
    public final void onProfileChanged(Profile profile) {
        if (profile != null) {
            loadingView.setMode(0);
            this.profile = profile;
            ownProfile = profile.getId() == getApp().getUserManager().getUserId();
            onProfileLoaded(profile);
        } else if (this.profile == null) {
            loadingView.setMode(2);
        }
        onLoadStateChanged(profile != null);
    }

    protected Profile getProfile() {
        return profile;
    }
}
