/*
 * Shared base for the profile search loaders: it builds the profile API client that each
 * subclass's createCall uses.
 */
package com.ralritec.app.ui.profile.common.search;

import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.ProfileApiService;
import com.ralritec.app.ui.base.SearchViewModel;

public abstract class BaseSearchLoader<T> extends SearchViewModel<T> {
    protected ProfileApiService apiService;

    /**
     * createCall in each shown subclass dereferences apiService, so this must run before any call
     * is created.
     */
    @Override
    protected void initDefaults() {
        apiService = RetroApiBuilder.getClient("https://api2.service.example/v2/userinfo/", true).create(ProfileApiService.class);
    }
}
