/*
 * Fetches a connection URL for a named service from the web service and publishes it through
 * LiveData, moving BaseViewModel's currentPage through numeric page states along the way.
 * connectService stores the service name and starts the request, and retryConnection repeats the
 * request with that stored name. handleAuthRedirect reads the status query parameter of the
 * redirect URI and sets a page from it. On 200 it also posts a ConnectionsUpdateEvent on the
 * default EventBus.
 */
package com.ralritec.app.ui.accounts;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.ralritec.app.ui.base.BaseViewModel;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceConnectionUrlResult;

import app.courses.core.events.ConnectionsUpdateEvent;

import org.greenrobot.eventbus.EventBus;

public class ServiceConnectionViewModel extends BaseViewModel {

    private androidx.lifecycle.MutableLiveData<String> connectionUrl = new androidx.lifecycle.MutableLiveData<>();
    private String serviceName;

    private void requestConnectionUrl() {
        // With no network, no request is sent and only the page state changes.
        if (!webService.isNetworkAvailable()) {
            currentPage.setValue(14);
        } else {
            currentPage.setValue(1);
            webService.request(ServiceConnectionUrlResult.class, "GetSocialAuthenticationUrl", ParamMap.create().add("service", serviceName),
                    result -> {
                        if (!result.isSuccessful()) {
                            currentPage.setValue(3);
                        } else {
                            // The URL is published before the page changes, so an observer of the
                            // page already finds the URL set.
                            connectionUrl.setValue(result.getUrl());
                            currentPage.setValue(0);
                        }
                    });
        }
    }

    public void handleAuthRedirect(Uri uri) {
        String statusParam = uri.getQueryParameter("status");
        // Expects a numeric status parameter. If the parameter is missing or not a number,
        // Integer.parseInt throws NumberFormatException.
        int statusCode = Integer.parseInt(statusParam);

        switch (statusCode) {
            case 200:
                currentPage.setValue(4);
                EventBus.getDefault().post(new ConnectionsUpdateEvent(true));
                break;
            case 409:
                currentPage.setValue(18);
                break;
            default:
                currentPage.setValue(3);
                break;
        }
    }

    public void connectService(String serviceName) {
        this.serviceName = serviceName;
        requestConnectionUrl();
    }

    public LiveData<String> getConnectionUrl() {
        return connectionUrl;
    }

    /**
     * Reuses the name from the last connectService call, so connectService must run first.
     */
    public void retryConnection() {
        requestConnectionUrl();
    }
}
