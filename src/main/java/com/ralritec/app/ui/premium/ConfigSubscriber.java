/*
 * Receives the outcome of the logo prefetch started by ChooseSubscriptionFragment, then reveals
 * and binds the configuration it holds. Failure is routed to the success path, so the offers still
 * appear when the image download fails.
 */
package com.ralritec.app.ui.premium;

import android.view.View;

import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.ralritec.core.models.SubscriptionConfig;

class ConfigSubscriber extends BaseDataSubscriber<Void> {

    final ChooseSubscriptionFragment fragment;
    final SubscriptionConfig config;

    ConfigSubscriber(ChooseSubscriptionFragment fragment, SubscriptionConfig config) {
        super();

        this.fragment = fragment;
        this.config = config;
    }

    @Override
    protected void onFailureImpl(DataSource<Void> dataSource) {
        onNewResultImpl(dataSource);
    }

    @Override
    protected void onNewResultImpl(DataSource<Void> dataSource) {
        fragment.loadingView.setMode(0);
        fragment.container.setVisibility(View.VISIBLE);
        fragment.bindConfig(config);
    }
}
