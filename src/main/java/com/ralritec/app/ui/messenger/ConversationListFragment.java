/*
 * Lists conversations from a ConversationListViewModel through a ConversationListAdapter that
 * lives as long as the fragment, not its view. The view model's LiveData feeds the rows, and in
 * accepted mode a second list feeds the request header. A SyncListener turns each sync result into
 * the states of the refresh layout, the loading view and the adapter's paging flag. Scrolling near
 * the end asks the view model for more. updateEmptyState runs after every change, so the empty
 * text shows only when there are no rows, no header and no spinner or error.
 */
package com.ralritec.app.ui.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralritec.R;
import com.ralritec.core.models.messenger.Conversation;

import java.util.List;

/**
 * The user's conversations, newest activity first. Opened with "mode_messenger" 889 (the default)
 * it lists accepted conversations and shows the latest message request as a header row, which
 * leads to the list of requests; any other mode lists the requests themselves. A tap opens the
 * conversation.
 */
public class ConversationListFragment extends MessengerBaseFragment implements ConversationListAdapter.OnConversationClickListener {

    /**
     * Mode of the accepted conversations; it is also the view model's filter for them.
     */
    private static final int MODE_ACCEPTED = 889;
    /**
     * Passed as "mode_messenger" when the header row is tapped, so the same fragment opens on the
     * requests.
     */
    private static final int MODE_REQUESTS = 0;

    private ConversationListViewModel viewModel;
    private ConversationListAdapter adapter;
    /**
     * Decides the filter, the title, whether the new-conversation button shows and whether the
     * request header is observed.
     */
    private int mode = MODE_ACCEPTED;

    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getInt("mode_messenger", MODE_ACCEPTED);
        }
        if (mode != MODE_ACCEPTED) {
            setTitleRes(R.string.messenger_requests_title);
        }
        // The view model is scoped to this fragment, so its lists and count outlive a view
        // rebuild, and the filter set here picks which conversations it returns.
        viewModel = ViewModelProviders.of(this).get(ConversationListViewModel.class);
        viewModel.setFilterType(mode);
        // Built in onCreate, so rows already shown are kept when the view is recreated and can be
        // shown again without waiting.
        adapter = new ConversationListAdapter(userId, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_conversation_list, container, false);

        RecyclerView list = root.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        // Asks for the next page when the last rows come into view.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count. With 30 rows, the last visible index 27 meets 30 -
                // 3 and asks for more, passing the 30 rows already held.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    viewModel.loadMoreIfNeeded(adapter.getItemCount());
                }
            }
        });

        loadingView = root.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        emptyView = root.findViewById(R.id.empty_view);

        refreshLayout = root.findViewById(R.id.refresh_layout);
        // A pull to refresh reloads from the start; onProgress or onFailure then stops the
        // spinner.
        refreshLayout.setOnRefreshListener(() -> viewModel.reload());

        FloatingActionButton newConversationButton = root.findViewById(R.id.fab);
        // New conversations start only from the accepted list; the requests screen hides the
        // button.
        if (mode == MODE_ACCEPTED) {
            newConversationButton.setOnClickListener(v -> navigateToPage(CreateConversationFragment.class));
        } else {
            newConversationButton.hide();
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.setListener(new MessengerBaseViewModel.SyncListener() {
            @Override
            public void onProgress(int progress) {
                // Any sync result ends the pull spinner. A value under 20 tells the adapter
                // loading is done: 12 marks it complete, 20 leaves it open for more pages.
                refreshLayout.setRefreshing(false);
                loadingView.setMode(0);
                adapter.setLoadingComplete(progress < 20);
                updateEmptyState();
            }

            @Override
            public void onFailure() {
                refreshLayout.setRefreshing(false);
                adapter.setLoadingComplete(true);
                // Stored conversations stay on screen; the error shows only over an empty list.
                loadingView.setMode(adapter.getConversations().isEmpty() ? 2 : 0);
            }
        });
        // Retry shows the loading state (mode 1) before reloading, so the error view doesn't stay
        // up while the request runs.
        loadingView.setOnRetryListener(() -> {
            loadingView.setMode(1);
            viewModel.reload();
        });

        viewModel.getFilteredConversations().observe(getViewLifecycleOwner(), this::showConversations);
        if (mode == MODE_ACCEPTED) {
            // Only the accepted list shows the request header; the requests screen lists those
            // conversations itself.
            viewModel.refreshAndGetConversations().observe(getViewLifecycleOwner(), this::showRequestHeader);
        }

        // The first load runs only while the view model holds nothing, so a rebuilt view reuses
        // what was loaded. Rows the adapter still holds show at once (mode 0); otherwise the
        // loading state shows until the first result.
        if (viewModel.getCount() == 0) {
            loadingView.setMode(adapter.getConversations().isEmpty() ? 1 : 0);
            viewModel.loadInitial();
        }
    }

    private void showConversations(List<Conversation> conversations) {
        adapter.setConversations(conversations);
        // An empty list keeps the current loading mode, so the first empty result doesn't hide the
        // spinner before the sync answers.
        if (!conversations.isEmpty()) {
            loadingView.setMode(0);
        }
        updateEmptyState();
    }

    /**
     * The newest request stands for all of them at the top of the list.
     */
    private void showRequestHeader(List<Conversation> requests) {
        if (requests == null || requests.isEmpty()) {
            // A null or empty request list removes the header, which can leave the screen empty.
            adapter.clearHeader();
        } else {
            adapter.setHeader(requests.get(0));
        }
        updateEmptyState();
    }

    private void updateEmptyState() {
        boolean empty = adapter.getConversations().isEmpty() && !adapter.hasHeader();
        // The empty text also needs mode 0, so it never shows over the spinner or the error view.
        emptyView.setVisibility(empty && loadingView.getMode() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConversationClick(Conversation conversation) {
        // The header sits at position 0 and is matched by reference. A tap on it opens this same
        // fragment on the requests, while any other row opens its conversation.
        if (mode == MODE_ACCEPTED && adapter.hasHeader() && conversation == adapter.getConversation(0)) {
            Bundle args = new Bundle();
            args.putInt("mode_messenger", MODE_REQUESTS);
            navigateToPageWithBundle(ConversationListFragment.class, args);
            return;
        }
        Bundle args = new Bundle();
        args.putString("arg_conversation_id", conversation.getId());
        navigateToPageWithBundle(MessagingFragment.class, args);
    }

    @Override
    protected MessengerBaseViewModel getViewModel() {
        return viewModel;
    }
}
