/*
 * Lists the user's connected accounts in six fixed service sections and lets the user connect,
 * disconnect or change the public visibility of each. loadConnectedAccounts fetches
 * Profile/GetConnectedAccounts, buckets the results by service name and hands the sections to
 * ServiceListAdapter, whose listener callbacks come back into this fragment. Connect requests go
 * to the base class's Facebook and Google sign-in or to URL or web view connect pages, and after a
 * disconnect or the base class's auth hook the list is reloaded. The fragment listens on EventBus
 * from onCreate to onDestroy and reloads on any refreshing ConnectionsUpdateEvent, including those
 * it posts itself.
 */
package com.ralritec.app.ui.accounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.ProfileApiService;
import com.ralritec.app.ui.base.SocialInputFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.ConnectedAccount;
import com.ralritec.core.web.ConnectionResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.bundle.BundleBuilder;
import app.courses.core.events.ConnectionsUpdateEvent;

public class ConnectedAccountsFragment extends SocialInputFragment implements ServiceListAdapter.ServiceListListener {

    /**
     * Created in onCreate, before any view, so it outlives view rebuilds and is handed to each new
     * RecyclerView.
     */
    private ServiceListAdapter adapter;
    private LoadingView loadingView;

    private void loadConnectedAccounts() {
        // Offline, no request is sent; the list is emptied and the loading view gets the same mode
        // the failure branch uses.
        if (!getApp().getWebService().isNetworkAvailable()) {
            adapter.setSections(new ArrayList<>());
            loadingView.setMode(2);
            return;
        }

        loadingView.setMode(1);
        getApp().getWebService().request(ConnectionResult.class, "Profile/GetConnectedAccounts", null, (result) -> {
            // The reply may come after the view is destroyed; then nothing is touched.
            if (!isViewActive()) {
                return;
            }

            List<ServiceListAdapter.ServiceSection> sections = new ArrayList<>();

            if (result.isSuccessful()) {
                List<ConnectedAccount> fb = new ArrayList<>();
                List<ConnectedAccount> g = new ArrayList<>();
                List<ConnectedAccount> fcc = new ArrayList<>();
                List<ConnectedAccount> ln = new ArrayList<>();
                List<ConnectedAccount> gh = new ArrayList<>();
                List<ConnectedAccount> so = new ArrayList<>();

                if (result.isSuccessful()) {
                    for (ConnectedAccount a : result.getConnections()) {
                        // Connections whose service is not one of these six names are dropped. For
                        // example, connections GitHub, Google, GitHub give the Google section one
                        // account, the GitHub section two and the rest none.
                        switch (a.getService()) {
                            case "Facebook":
                                fb.add(a);
                                break;
                            case "Google":
                                g.add(a);
                                break;
                            case "FreeCodeCamp":
                                fcc.add(a);
                                break;
                            case "LinkedIn":
                                ln.add(a);
                                break;
                            case "GitHub":
                                gh.add(a);
                                break;
                            case "StackOverflow":
                                so.add(a);
                                break;
                        }
                    }
                }
                loadingView.setMode(0);

                // All six sections are added in this fixed order even when empty, so each service
                // always has a row to connect from.
                sections.add(new ServiceListAdapter.ServiceSection("Facebook", fb, true));
                sections.add(new ServiceListAdapter.ServiceSection("Google", g, true));
                sections.add(new ServiceListAdapter.ServiceSection("FreeCodeCamp", fcc, false));
                sections.add(new ServiceListAdapter.ServiceSection("LinkedIn", ln, false, true));
                sections.add(new ServiceListAdapter.ServiceSection("GitHub", gh, false, true));
                sections.add(new ServiceListAdapter.ServiceSection("StackOverflow", so, false, true));
            }
            else {
                loadingView.setMode(2);
            }

            // Runs on both branches, so a failed load replaces any earlier rows with an empty
            // list.
            adapter.setSections(sections);
        });
    }

    @Override
    public void onVisibilityChanged(ServiceListAdapter.ServiceSection section, boolean visible) {
        RetroApiBuilder.getClient(RetroApiBuilder.BASE_URL_ABOUT, true)
                .create(ProfileApiService.class)
                .updateConnectedAccountPublicVisibility(section.getAccounts().get(0).getConnectionId(), visible)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(new ConnectionsUpdateEvent());
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {

                    }
                });
    }

    @Override
    public void onAccountAction(ConnectedAccount account) {
        LoadingDialog dialog = new LoadingDialog();
        dialog.showDialog(getChildFragmentManager());

        getApp().getWebService().request(ServiceResult.class, "Profile/DisconnectAccount", ParamMap.create().add("connectionId", account.getConnectionId()), (result) -> {
            dialog.dismiss();
            if (!result.isSuccessful()) {
                applyServiceErrors(result.getError());
            }
            else {
                if (account.getService().equals("LinkedIn") || account.getService().equals("GitHub") || account.getService().equals("StackOverflow")) {
                    EventBus.getDefault().post(new ConnectionsUpdateEvent());
                }

                loadConnectedAccounts();
            }
        });
    }

    @Override
    public void onConnectRequested(ServiceListAdapter.ServiceSection section) {
        switch (section.getName()) {
            case "Facebook":
                loginWithFacebook();
                break;

            case "Google":
                // Drops any current Google API client connection before a new sign-in starts.
                disconnectApiClient();
                launchGoogleSignIn();
                break;

            case "FreeCodeCamp":
                navigateToDestination(UrlConnectAccountFragment.newInstance("FreeCodeCamp"));
                break;

            case "LinkedIn":
                navigateToDestination(UrlConnectAccountFragment.newInstance("LinkedIn"));
                break;

            // GitHub and StackOverflow connect through the web view page, given the service name
            // under the key that page reads.
            case "GitHub": {
                BundleBuilder b = new BundleBuilder();
                b.putString("extraConnectionType", "GitHub");
                navigateToPageWithBundle(WebViewConnectAccountFragment.class, b.getBundle());
            }
            break;

            case "StackOverflow": {
                BundleBuilder b = new BundleBuilder();
                b.putString("extraConnectionType", "StackOverflow");
                navigateToPageWithBundle(WebViewConnectAccountFragment.class, b.getBundle());
            }
            break;
        }
    }

    @Override
    protected void proceedAfterAuth() {
        loadConnectedAccounts();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load happens here, after onCreateView has set loadingView.
        loadConnectedAccounts();
    }

    @Subscribe
    public void onConnectionsUpdateEvent(ConnectionsUpdateEvent e) {
        // Reloads only when the event asks for a refresh; if the event posted by a disconnect here
        // does, that disconnect reloads twice, once here and once directly.
        if (e.shouldRefresh()) {
            loadConnectedAccounts();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.page_title_settings_accounts));

        adapter = new ServiceListAdapter(this);

        // EventBus throws when an already registered subscriber registers again, so the check
        // guards a repeated onCreate.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_connected, container, false);
        loadingView = root.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        // Retry reruns the full load, including the network check.
        loadingView.setOnRetryListener(() -> {
            loadConnectedAccounts();
        });

        RecyclerView rv = root.findViewById(R.id.recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean allowsSkip() {
        return false;
    }
}
