/*
 * Runs a social account connection inside a WebView for the type named in the arguments. A
 * fragment-scoped ServiceConnectionViewModel is started with that type; its page state drives the
 * loading view, web view visibility, a conflict dialog or leaving the flow, and each non-null URL
 * it publishes is loaded. Navigations whose URL contains "SocialConnect" are handed to the view
 * model instead of being loaded.
 */
package com.ralritec.app.ui.accounts;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.ViewModelProviders;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.views.loading.LoadingView;

public class WebViewConnectAccountFragment extends AppFragment {
    private LoadingView loadingView;
    private ServiceConnectionViewModel viewModel;
    private WebView webView;
    private String connectionType;

    private void observeViewModel() {
        // connectService runs every time the view is created, and both observers follow the view
        // lifecycle, so they are removed when the view is destroyed.
        viewModel = ViewModelProviders.of(this).get(ServiceConnectionViewModel.class);
        viewModel.connectService(connectionType);
        viewModel.getCurrentPage().observe(getViewLifecycleOwner(), state -> {
            // Called for every state, including values the switch ignores.
            onStateChanged();
            switch (state) {
                case 1:
                    loadingView.setMode(1);
                    break;
                case 0:
                    loadingView.setMode(0);
                    webView.setVisibility(View.VISIBLE);
                    break;
                // The two error states differ only in their message; both hide the web view.
                case 3:
                    loadingView.setErrorRes(R.string.error_unknown_message);
                    loadingView.setMode(2);
                    webView.setVisibility(View.GONE);
                    break;
                case 14:
                    loadingView.setErrorRes(R.string.error_no_connection_message);
                    loadingView.setMode(2);
                    webView.setVisibility(View.GONE);
                    break;
                case 4:
                    clearBackStack();
                    break;
                case 18:
                    MessageDialog.Builder b = new MessageDialog.Builder(getContext());
                    b.setTitle(R.string.login_error_popup_title);
                    b.setMessage(R.string.error_social_conflict);;
                    b.setPositiveButton(R.string.action_ok);
                    b.setCancelable(false);
                    // Only a result of -1 clears the back stack; any other result leaves the page
                    // as is, and the dialog cannot be cancelled.
                    b.setListener((result) -> {
                        if (result != -1) {
                            return;
                        }

                        clearBackStack();
                    });
                    b.show(getChildFragmentManager());
                    break;
            }
        });

        viewModel.getConnectionUrl().observe(getViewLifecycleOwner(), url -> {
            // A null URL is skipped rather than passed to loadUrl.
            if (url == null) {
                return;
            }

            webView.loadUrl(url);
        });
    }

    @Override
    public boolean allowsSkip() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionType = getArguments().getString("extraConnectionType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web_view_connect_account, container, false);

        loadingView = root.findViewById(R.id.loading_view);
        // Shows loading before the view model reports its first state.
        loadingView.setMode(1);
        loadingView.setOnRetryListener(() -> {
            // viewModel is assigned in observeViewModel, which runs before this view is returned,
            // so retries find it set.
            viewModel.retryConnection();
        });

        webView = root.findViewById(R.id.connect_account_web_view);

        //noinspection SetJavaScriptEnabled
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Every page gets this fixed user agent in place of the WebView default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 Google");

        webView.setWebViewClient(webViewClient);

        observeViewModel();
        return root;
    }

    /**
     * Initialised with the fragment instance, so it is set before onCreateView attaches it.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        private boolean handleSocialRedirect(Uri uri) {
            // A match anywhere in the URL counts; returning true stops the WebView from loading
            // that URL.
            if (!uri.toString().contains("SocialConnect")) {
                return false;
            }

            viewModel.handleAuthRedirect(uri);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only for StackOverflow, and only where evaluateJavascript exists (API 19 and up), a
            // style element setting minimum width and height to 0 is appended after each page
            // load; the script's result is ignored.
            if (connectionType.equals("StackOverflow") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                final String js = "\n" +
                        "    var node = document.createElement('style');\n" +
                        "    node.innerHTML = 'body, html {min-width:0!important; min-height:0!important}';\n" +
                        "    document.body.appendChild(node);";
                view.evaluateJavascript(js, result -> {

                });
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload is used on older Android versions and the WebResourceRequest one
            // on newer; both apply the same redirect check.
            return handleSocialRedirect(Uri.parse(url)) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleSocialRedirect(request.getUrl()) || super.shouldOverrideUrlLoading(view, request);
        }
    };

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }
}
