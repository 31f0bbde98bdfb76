/*
 * After a successful location update, resets the search fragment's list and fetches again; errors
 * are ignored.
 */
package com.ralritec.app.ui.follow;

import com.ralritec.app.App;

class ReloadCallback implements App.OutcomeCallback {
    final SearchFollowFragment fragment;

    ReloadCallback(SearchFollowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        fragment.refreshNow();
        fragment.fetchPage();
    }

    @Override
    public void onError() {

    }
}
