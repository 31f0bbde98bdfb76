/*
 * Searches users by a query taken from the fragment arguments and shows the matches in a
 * UserListAdapter, along with a loading view and a no-results message. onCreate reads the
 * arguments, and onCreateView wires the views and adapter and starts the first search. Later
 * searches come through searchWithSelection, which uses the stored selected ids. Tapping a result
 * converts the participant to a Profile and passes it to the result listener, if one is set.
 */
package com.ralritec.app.ui.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.messenger.Participant;

import java.util.List;

public class SearchConversatoionFragment extends MessengerBaseFragment implements UserListAdapter.OnUserClickListener{
    private UserListAdapter adapter;
    private int[] selectedUserIds;
    private String query;
    private OnSearchResultListener resultListener;

    private MessengerStateViewModel viewModel;


    private TextView noResultsView;

    /**
     * Returns only the arguments Bundle, not a fragment; its keys must match the ones read in
     * onCreate.
     */
    public static Bundle newInstance(String query, int[] selectedUsers){
        Bundle args = new Bundle();
        args.putString("quesry_arg", query);
        args.putIntArray("selected_users", selectedUsers);
        return args;
    }
    @Override
    protected void searchWithSelection() {
        // Reruns the search with the ids read from the arguments.
        loadSearchResults(selectedUserIds);
    }


    protected void loadSearchResults(int[] selectedIds){
        // Old rows are cleared, the loading view is set to mode 1 and the message is hidden before
        // the request, so stale results do not show while waiting.
        adapter.clearItems();
        loadingView.setMode(1);
        noResultsView.setVisibility(View.GONE);
        getApp().getMessengerManager().searchUsers(query, selectedIds, new MessengerManager.RepositoryCallback<List<Profile>>() {
            @Override
            public void onSuccess(List<Profile> result) {
                // The callback can arrive after the fragment's views are gone. When isViewActive() is
                // false, nothing below is touched.
                if(!isViewActive()) return;
                loadingView.setMode(0);

                // A non-empty result fills the adapter.
                if(result != null && result.size() > 0){
                    adapter.setProfiles(result, 0);
                } else{
                    // An empty query shows the default hint text rather than the no-results
                    // message.
                    if("".equals(query)){
                        noResultsView.setText(getContext().getString(R.string.messenger_default_text_for_search));
                    }else{
                        noResultsView.setText(getContext().getString(R.string.discussion_no_results));
                    }
                    noResultsView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure() {
                // Failure puts the loading view into mode 2.
                loadingView.setMode(2);
            }
        });
    }


    // Receives the profile picked from the search results.
    public interface OnSearchResultListener{
        void onProfileSelected(Profile profile);
    }

    public void setResultListener(OnSearchResultListener listener){
        this.resultListener = listener;
    }

    @Override
    public void onUserClick(Participant user) {
        // The clicked participant is converted back to a Profile for the listener.
        if(resultListener != null) resultListener.onProfileSelected(user.toProfile());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userId is an inherited field, set here from the user manager.
        userId = getApp().getUserManager().getUserId();
        adapter = new UserListAdapter();

        if(getArguments() != null){
            // A missing query defaults to "", which selects the hint text when nothing is found.
            query = getArguments().getString("quesry_arg", "");
            selectedUserIds = getArguments().getIntArray("selected_users");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_conversation, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.followers_recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        loadingView = v.findViewById(R.id.progress_bar);
        noResultsView = v.findViewById(R.id.no_results);

        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        // The first search starts as soon as the views exist, using the ids from the arguments.
        loadSearchResults(selectedUserIds);
        // The view model is a ConversationViewModel scoped to this fragment and is exposed through
        // getViewModel.
        viewModel = ViewModelProviders.of(this).get(ConversationViewModel.class);
        return v;
    }


    @Override
    protected MessengerStateViewModel getViewModel() {
        return viewModel;
    }
}
