package com.ralritec.app.ui.messenger;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.views.loading.LoadingView;

/**
 * Base of the messenger screens. It knows the signed-in user, drives the screen's loading view
 * from its view model's sync (progress clears it, a failure shows the retry state) and sends a
 * retry to the hooks the screens fill in.
 */
public abstract class MessengerBaseFragment extends AppFragment {

    /**
     * The signed-in user, read when the screen is created.
     */
    protected int userId;

    /**
     * Set by the screen from its layout, else the layout's loading_view; may be null while there is no view.
     */
    protected LoadingView loadingView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getApp().getUserManager().getUserId();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (loadingView == null) {
            loadingView = view.findViewById(R.id.loading_view);
        }
        MessengerBaseViewModel viewModel = getViewModel() != null ? getViewModel() : getRepository();
        if (viewModel != null) {
            viewModel.setListener(new MessengerBaseViewModel.SyncListener() {
                @Override
                public void onProgress(int progress) {
                    if (loadingView != null) {
                        loadingView.setMode(0);
                    }
                }

                @Override
                public void onFailure() {
                    if (loadingView != null) {
                        loadingView.setMode(2);
                    }
                }
            });
        }
        if (loadingView != null) {
            loadingView.setOnRetryListener(this::retry);
        }
    }

    private void retry() {
        if (loadingView != null) {
            loadingView.setMode(1);
        }
        clearData();
        reloadParticipants();
        searchWithSelection();
    }

    /**
     * The view model whose sync this screen shows, or null.
     */
    protected MessengerBaseViewModel getViewModel() {
        return null;
    }

    /**
     * For screens that talk to the messenger through a plain repository view model instead.
     */
    protected MessengerBaseViewModel getRepository() {
        return null;
    }

    /**
     * Drops what the screen shows before a retry loads it again.
     */
    protected void clearData() {
    }

    /**
     * Loads the users a screen offers again.
     */
    protected void reloadParticipants() {
    }

    /**
     * Runs the screen's search again with the users already picked.
     */
    protected void searchWithSelection() {
    }
}
