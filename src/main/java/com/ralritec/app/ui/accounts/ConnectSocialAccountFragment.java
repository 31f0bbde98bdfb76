/*
 * Shows a prompt to connect a GitHub or StackOverflow account, styled from the connection type
 * passed in the arguments. Connect opens WebViewConnectAccountFragment with the same type, and
 * skip leaves by clearing the back stack. The fragment stays registered on EventBus from onCreate
 * to onDestroy, so a refreshing ConnectionsUpdateEvent posted while the web view page is on top
 * only sets a flag. The next onResume turns that flag into a success dialog, and any answer to it
 * also clears the back stack.
 */
package com.ralritec.app.ui.accounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.MessageDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.bundle.BundleBuilder;
import app.courses.core.events.ConnectionsUpdateEvent;

public class ConnectSocialAccountFragment extends AppFragment implements View.OnClickListener, MessageDialog.ResultListener {
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView logoImageView;
    /**
     * Set by the event handler and consumed by onResume, so the dialog waits until this page is
     * visible again.
     */
    private boolean connectionPending = false;

    private String connectionType;

    /**
     * Expects connectionType to be "StackOverflow" or "GitHub"; for any other value all four ids
     * stay 0, and the resource lookups below are given id 0.
     */
    private void applyServiceStyle() {

        int title = 0;
        int description = 0;
        int logo = 0;
        int background = 0;

        switch (connectionType) {
            case "StackOverflow":
                title = R.string.stack_title;
                description = R.string.stack_description;
                logo = R.drawable.so_logo;
                background = R.color.stack_background_color;
                break;

            case "GitHub":
                title = R.string.github_title;
                description = R.string.github_description;
                logo = R.drawable.github_logo;
                background = R.color.github_background_color;
                break;
        }

        titleTextView.setText(title);
        descriptionTextView.setText(description);
        logoImageView.setImageResource(logo);
        logoImageView.setBackgroundColor(getResources().getColor(background));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public boolean allowsSkip() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_button:
                clearBackStack();
                break;
            case R.id.connect_button:
                BundleBuilder b = new BundleBuilder();
                b.putString("extraConnectionType", connectionType);
                // Passes the same connection type on, under the key this fragment also reads in
                // onCreate.
                navigateToPageWithBundle(WebViewConnectAccountFragment.class, b.getBundle());
                break;
        }
    }

    @Subscribe
    public void onConnectionsUpdateEvent(ConnectionsUpdateEvent e) {
        if (e.shouldRefresh()) {
            connectionPending = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold this key; applyServiceStyle, run in onCreateView, switches on
        // its value.
        connectionType = getArguments().getString("extraConnectionType");
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_connect_social_account, container, false);
        logoImageView = root.findViewById(R.id.social_account_logo_image_view);
        titleTextView = root.findViewById(R.id.title_text_view);
        descriptionTextView = root.findViewById(R.id.description_text_view);

        root.findViewById(R.id.connect_button).setOnClickListener(this);
        root.findViewById(R.id.skip_button).setOnClickListener(this);

        applyServiceStyle();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResult(int result) {
        // Whatever button produced the result, the flow ends by clearing the back stack.
        clearBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (connectionPending) {
            // Cleared first so later resumes do not show the dialog again.
            connectionPending = false;
            MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
            builder.setPositiveButton(R.string.action_ok);
            builder.setMessage(R.string.social_connection_succes);
            builder.setListener(this);
            builder.show(getChildFragmentManager());
        }
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }
}
