/*
 * Lets the user pick followers for a group conversation, either starting a new one or adding
 * people to the existing group named by the "arg_conversation_id" argument. onCreate builds the
 * two adapters and the repository, onCreateView wires the lists and reads the conversation once to
 * prefill the name and members, and onViewCreated loads the first page of followers. Taps on
 * either list feed tryAddParticipant or removeParticipant, which keep both adapters in step and
 * re-evaluate the done button. The search box reloads followers through a debounced handler, and
 * submitGroup sends the selection to the repository.
 */
package com.ralritec.app.ui.messenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralritec.R;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Participant;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupFragment extends MessengerBaseFragment
        implements UserListAdapter.OnUserClickListener {

    /**
     * Used both as this fragment's view model, returned by getRepository, and for fetching,
     * creating and updating conversations.
     */
    private ConversationCreator conversationRepository;
    /**
     * Null until the observer in onCreateView delivers it; updateDoneButton and submitGroup treat
     * null as a new conversation.
     */
    private Conversation conversation;

    private EditText groupNameInput;

    private UserListAdapter usersAdapter;
    private AvatarListAdapter selectedAdapter;

    private TextView emptyHint;
    private FloatingActionButton doneButton;

    /**
     * Query of a follower load that failed on an empty list; reloadParticipants retries it once
     * and then forgets it.
     */
    private String pendingQuery;
    /**
     * Holds the single pending debounced search; each keystroke clears it before posting a new
     * one.
     */
    private Handler searchHandler = new Handler();
    /**
     * Query of the most recent loadParticipants call, null for the unfiltered list; the debounce
     * skips a search equal to it.
     */
    private String lastQuery;
    private View noResultsView;

    private String conversationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be given arguments, since a null bundle here throws before anything
        // else is set up.
        conversationId = getArguments().getString("arg_conversation_id");

        setHasOptionsMenu(true);

        // The adapters are created here rather than in onCreateView, so selections outlive a
        // recreated view.
        usersAdapter = new UserListAdapter(1);
        selectedAdapter = new AvatarListAdapter(getContext());

        conversationRepository = new ConversationCreator();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.messenger_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) setupSearchView(searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_group, container, false);

        groupNameInput = (EditText) root.findViewById(R.id.group_name_EditText);
        RecyclerView followersList = (RecyclerView)
                root.findViewById(R.id.followers_recyclerView);
        doneButton = (FloatingActionButton) root.findViewById(R.id.done_fab);

        doneButton.hide();
        doneButton.setOnClickListener(v -> submitGroup());

        // Set followers list adapter
        followersList.setLayoutManager(new LinearLayoutManager(
                getContext(), RecyclerView.VERTICAL, false));
        followersList.setAdapter(usersAdapter);

        // Set participants list adapter
        RecyclerView participantsList = (RecyclerView)
                root.findViewById(R.id.participants_recyclerView);
        participantsList.setLayoutManager(new LinearLayoutManager(
                getContext(), RecyclerView.HORIZONTAL, false));
        participantsList.setAdapter(selectedAdapter);

        emptyHint = (TextView) root.findViewById(R.id.empty_list_hint);
        noResultsView = root.findViewById(R.id.no_results);
        // Get conversation object
        LiveData<Conversation> data = conversationRepository
                .getConversation(conversationId);
        // Prefills the form from the stored conversation: its name, if not blank, and every
        // participant except the current user.
        data.observe(this, conversation -> {
            this.conversation = conversation;
            if (!StringUtils.isBlank(conversation.getName())) {
                groupNameInput.setText(this.conversation.getName());
            }
            addParticipants(conversation.getParticipantsExcept(
                    getApp().getUserManager().getUserId()));
            // Already fetched, no need to continue observing
            data.removeObservers(this);
        });

        // Set listener
        usersAdapter.setClickListener(this);
        // Clicking a selected participant removes it
        selectedAdapter.setClickListener(participant -> {
            removeParticipant(participant);
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load asks for 20 followers with no query.
        loadParticipants(20, null);
    }

    @Override
    protected MessengerBaseViewModel getRepository() {
        return conversationRepository;
    }

    /**
     * Called through the base class when the user asks to retry; pendingQuery is null when the
     * failed load did not leave the list empty.
     */
    @Override
    protected void reloadParticipants() {
        // Load participants again with the query that failed
        loadParticipants(20, pendingQuery);
        // Done retrying no need to keep it
        pendingQuery = null;
    }

    @Override
    public void onUserClick(Participant participant) {
        // Tapping a follower toggles it: a selected one is removed from both lists, otherwise it
        // goes through the limit check in tryAddParticipant.
        if (usersAdapter.isSelected(participant)) {
            // Already added so remove it from selected participants
            removeParticipant(participant);
        } else tryAddParticipant(participant);
    }

    private void addParticipants(List<Participant> participants) {
        // If there are participants loaded, skip adding them again.
        if (usersAdapter.getItemCount() > 0) return;
        for (Participant participant : participants) {
            tryAddParticipant(participant);
        }
    }

    private void tryAddParticipant(Participant participant) {
        // select decides whether the participant may be added; on false only a toast is shown and
        // neither list changes, and the toast is skipped when the fragment is detached.
        if (usersAdapter.select(participant)) {
            selectedAdapter.addParticipant(participant);
            emptyHint.setVisibility(View.GONE);
            updateDoneButton();
        } else if (getContext() != null){
            // Reached limit
            Toast.makeText(getContext(),
                    getContext().getString(R.string.messenger_group_limit),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void removeParticipant(Participant participant) {
        usersAdapter.deselect(participant);
        selectedAdapter.removeParticipant(participant);
        // The empty hint returns only when the last selection is removed.
        if (usersAdapter.getSelected().size() == 0) emptyHint.setVisibility(View.VISIBLE);
        updateDoneButton();
    }

    private void updateDoneButton() {
        // A new conversation needs at least two people picked; an existing group accepts one more
        // person. For example, one pick with a null conversation hides the button, while one pick
        // in a group shows it.
        if (usersAdapter.getSelected().size() >= 2) doneButton.show();
        else if (usersAdapter.getSelected().size() == 1 && conversation != null
                && conversation.isGroup()) doneButton.show();
        else doneButton.hide();
    }

    private void setupSearchView(SearchView searchView) {
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        searchView.clearFocus();
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Blank text becomes null so clearing the box and typing spaces both mean
                        // the unfiltered list.
                        if (StringUtils.isBlank(s)) s = null;

                        searchHandler.removeCallbacksAndMessages(null);
                        String query = s;
                        // Debounce the search until typing pauses
                        searchHandler.postDelayed(() -> {
                            // Runs 300 ms after the last change; typing "an" then "ann" within
                            // that window loads only "ann", and a query equal to lastQuery,
                            // including null against null, loads nothing.
                            if ((query == null && lastQuery == null) ||
                                    (query != null && query.equals(lastQuery))) return;
                            // Old rows are cleared first so results from different queries are
                            // never mixed.
                            usersAdapter.clearItems();
                            loadParticipants(-1, query);
                        }, 300);

                        return false;
                    }
                });
    }

    private void submitGroup() {
        // Every selected participant is sent, including members prefilled from an existing group.
        ArrayList<Participant> selected = usersAdapter.getSelected();

        loadingView.setMode(1);
        // The button stays unclickable until a failure callback re-enables it, so a pending
        // request can't be sent twice.
        doneButton.setClickable(false);

        int[] participantIds = new int[selected.size()];
        for (int i = 0; i < selected.size(); i++) {
            participantIds[i] = selected.get(i).getUserId();
            selected.get(i).setStatus(1);
        }

        String title = groupNameInput.getText().toString().trim();
        if (conversation != null && conversation.isGroup()) {
            // The conversation name has not changed
            if (title.equals(conversation.getName())) title = null;
            conversationRepository.addParticipants(conversationId, title,
                    participantIds,
                    new MessengerManager.RepositoryCallback<Conversation>() {
                        @Override
                        public void onSuccess(Conversation conversation) {
                            // The returned conversation is stored before the view check, so the
                            // stored copy is updated even if the user has already left the screen.
                            if (conversationRepository != null) {
                                conversationRepository.insertConversation(conversation);
                            }
                            if (!isViewActive()) return;
                            setResultAndReturn(Activity.RESULT_OK);
                            clearBackStack();
                        }

                        @Override
                        public void onFailure() {
                            // Both failure paths restore the button and use loading mode 2 only
                            // when no follower rows are shown, otherwise mode 0 so the list stays
                            // usable.
                            if (!isViewActive()) return;

                            MessageDialog.showNoConnectionError(getContext(),
                                    getChildFragmentManager());
                            doneButton.setClickable(true);

                            if (usersAdapter.getItemCount() == 0) loadingView.setMode(2);
                            else loadingView.setMode(0);
                        }
                    });
        } else {
            conversationRepository.createConversation(participantIds, title,
                    new ConversationCreator.ConversationCallback() {
                @Override
                public void onSuccess(Conversation conversation) {
                    if (!isViewActive()) return;
                    // Sets the result and finishes before opening MessagingFragment with the new
                    // conversation's id; the stored copy is inserted just before that navigation.
                    loadingView.setMode(0);
                    Intent data = new Intent();
                    data.putExtra("extra_navigate_back", true);
                    setResultAndFinish(Activity.RESULT_OK, data);
                    Bundle args = new Bundle();
                    args.putString("arg_conversation_id", conversation.getId());
                    conversationRepository.insertConversation(conversation);
                    navigateToPageWithBundle(MessagingFragment.class, args);
                }

                @Override
                public void onFailure() {
                    if (!isViewActive()) return;

                    MessageDialog.showNoConnectionError(getContext(),
                            getChildFragmentManager());
                    doneButton.setClickable(true);

                    if (usersAdapter.getItemCount() == 0) loadingView.setMode(2);
                    else loadingView.setMode(0);
                }
            });
        }
    }

    protected void loadParticipants(int limit, String query) {
        // Recorded before the request so the debounce compares against the newest query even while
        // it is still loading.
        lastQuery = query;
        // New query so reset UI
        if (loadingView != null) {
            loadingView.setMode(1);
            noResultsView.setVisibility(View.GONE);
        }
        getApp().getMessengerManager().searchFollowers(query,
                new MessengerManager.RepositoryCallback<List<Participant>>() {
                    @Override
                    public void onSuccess(List<Participant> participants) {
                        // A null list is ignored and leaves the loading state as it was.
                        if (participants == null) return;
                        usersAdapter.setItems(participants);
                        loadingView.setMode(0);
                        // No results found show no results text
                        if (participants.size() == 0) noResultsView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure() {
                        // When rows are already shown, a failed search keeps them and stores no
                        // retry query.
                        if (usersAdapter.getItemCount() == 0) {
                            loadingView.setMode(2);
                            pendingQuery = query;
                        }
                    }
                });
    }
}
