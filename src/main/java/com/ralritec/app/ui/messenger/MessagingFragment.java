/*
 * Drives one conversation screen from a ConversationViewModel and a MessageListAdapter that live
 * as long as the fragment. load picks openConversation when the id is known, else
 * findConversation, which may find an id and then open it. openConversation observes the
 * conversation and its messages; each conversation update recomputes the state that
 * updateInputState turns into the input, the request buttons or the cannot-respond text. send
 * either hands text to the MessengerManager or creates the conversation first. Declining, or a
 * settings screen that asks to leave, ends in showResult, which returns a navigate-back result.
 */
package com.ralritec.app.ui.messenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.core.models.IUserItem;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Message;

import java.util.List;

/**
 * One conversation: its messages, newest at the bottom, and the input to write. It opens either
 * by "arg_conversation_id" or by "arg_user_ids", the users to talk to; then the existing
 * conversation with them is looked up, and when there is none the first message sent creates it.
 * A pending request shows accept and decline instead of the input.
 */
public class MessagingFragment extends MessengerBaseFragment implements MessageListAdapter.MessageActionListener {

    /**
     * A page shorter than this ends paging: 12 messages mark all loaded, 20 let scrolling ask for
     * older ones.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Matched in onActivityResult to pick out the settings screen's answer.
     */
    private static final int REQUEST_SETTINGS = 9570;
    /**
     * Conversation states of ConversationViewModel.getState.
     */
    private static final int STATE_PENDING = 890;
    /**
     * Hides the input and shows the cannot-respond text instead.
     */
    private static final int STATE_CANNOT_RESPOND = 891;

    ConversationViewModel viewModel;
    /**
     * Stays null until a conversation is opened, found or created; send, paging, settings and
     * onResume all check it.
     */
    String conversationId;

    private int[] userIds;
    private MessageListAdapter adapter;
    private EditText input;
    private ImageButton sendButton;
    private View inputContainer;
    private View requestContainer;
    private TextView cannotRespondText;
    /**
     * Kept so showResult can dismiss it once the decline finishes.
     */
    private LoadingDialog loadingDialog;
    /**
     * Set after the first openConversation, so onResume refreshes only a conversation that was
     * really opened.
     */
    private boolean opened;
    /**
     * Stays false through the first onResume, whose load already comes from onViewCreated.
     */
    private boolean resumedBefore;

    /**
     * Arguments for a conversation with the given users, titled with their name until it loads.
     */
    public static Bundle createArgs(int[] userIds, String name) {
        Bundle args = new Bundle();
        args.putIntArray("arg_user_ids", userIds);
        args.putString("arg_name", name);
        return args;
    }

    /**
     * Arguments for the conversation with the given users, or for the given conversation when its
     * id is known.
     */
    public static Bundle newInstance(int[] userIds, String conversationId) {
        // Both keys are set; load uses the conversation id when it is not null and falls back to
        // the users.
        Bundle args = new Bundle();
        args.putIntArray("arg_user_ids", userIds);
        args.putString("arg_conversation_id", conversationId);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the settings item that onCreateOptionsMenu adds.
        setHasOptionsMenu(true);
        viewModel = ViewModelProviders.of(this).get(ConversationViewModel.class);
        adapter = new MessageListAdapter(userId);
        adapter.setActionListener(this);
        if (getArguments() != null) {
            conversationId = getArguments().getString("arg_conversation_id");
            userIds = getArguments().getIntArray("arg_user_ids");
            String name = getArguments().getString("arg_name");
            if (name != null) {
                // Shows the name passed in until showConversation sets the conversation's own
                // title.
                setTitle(name);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_messaging, container, false);

        RecyclerView list = root.findViewById(R.id.recycler_view);
        // The adapter lists newest first, so the list grows upwards from the input.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Older messages are asked for only once the conversation is known and the adapter
                // has not been told all are loaded.
                if (conversationId != null && !adapter.getAllLoaded()
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    viewModel.loadMessages(false, null);
                }
            }
        });

        loadingView = root.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);

        inputContainer = root.findViewById(R.id.input_container);
        input = root.findViewById(R.id.messenger_input_text);
        sendButton = root.findViewById(R.id.send_imageButton);
        // Stays disabled until the input holds text that is not just spaces.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(v -> send());
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so "   " keeps the button off and " hi " turns it on.
                sendButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        requestContainer = root.findViewById(R.id.request_container);
        root.findViewById(R.id.accept_button).setOnClickListener(v -> acceptRequest());
        root.findViewById(R.id.decline_button).setOnClickListener(v -> declineRequest());
        cannotRespondText = root.findViewById(R.id.cannot_respond_text);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.setListener(new MessengerBaseViewModel.SyncListener() {
            @Override
            public void onProgress(int progress) {
                loadingView.setMode(0);
                // A short page is the last one.
                adapter.setAllLoaded(progress < PAGE_SIZE, false);
            }

            @Override
            public void onFailure() {
                // Messages already shown stay; the error view appears only over an empty list.
                loadingView.setMode(adapter.getMessages().isEmpty() ? 2 : 0);
            }
        });
        // Retry runs load again, which again picks opening or finding by what is known then.
        loadingView.setOnRetryListener(this::load);
        load();
    }

    private void load() {
        // With neither an id nor user ids nothing loads and the screen stays as inflated.
        if (conversationId != null) {
            openConversation();
        } else if (userIds != null) {
            findConversation();
        }
    }

    /**
     * Looks up the conversation with the given users. Without one the screen stays empty, ready
     * for the first message.
     */
    private void findConversation() {
        loadingView.setMode(1);
        viewModel.loadParticipants(userIds, new MessengerManager.RepositoryCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                // The answer can come after the view is gone, so nothing is touched then.
                if (!isViewActive()) return;
                if (conversation != null) {
                    // Storing the id makes the next send go to the existing conversation instead
                    // of creating one.
                    conversationId = conversation.getId();
                    openConversation();
                } else {
                    loadingView.setMode(0);
                    // With no conversation id the input shows, so the first message can create the
                    // conversation.
                    updateInputState();
                }
            }

            @Override
            public void onFailure() {
                if (isViewActive()) loadingView.setMode(2);
            }
        });
    }

    private void openConversation() {
        // Messages already shown stay visible on a reopen; the loading state shows only over an
        // empty list.
        if (adapter.getMessages().isEmpty()) {
            loadingView.setMode(1);
        }
        // Clears the all-loaded flag, so the scroll listener can ask for older pages of this
        // conversation.
        adapter.setAllLoaded(false, true);
        // The callback runs when the user may not read the conversation or it is gone.
        viewModel.openConversation(conversationId, this::onConversationUnavailable);
        opened = true;
        // openConversation can run more than once (retry, after a find, after creating); removing
        // the old observers first keeps each update from being shown twice.
        viewModel.getConversation().removeObservers(getViewLifecycleOwner());
        viewModel.getMessages().removeObservers(getViewLifecycleOwner());
        viewModel.getConversation().observe(getViewLifecycleOwner(), this::showConversation);
        viewModel.getMessages().observe(getViewLifecycleOwner(), this::showMessages);
    }

    private void onConversationUnavailable() {
        if (!isViewActive()) return;
        loadingView.setMode(0);
        MessageDialog.create(getContext(), R.string.messenger_conversation_unavailable_title,
                R.string.messenger_conversation_unavailable_message, R.string.action_close)
                .showDialog(getChildFragmentManager());
        inputContainer.setVisibility(View.GONE);
    }

    private void showConversation(Conversation conversation) {
        if (conversation == null) {
            return;
        }
        adapter.setConversation(conversation);
        setTitle(conversation.getDisplayName(userId, getContext()));
        // The state is updated before updateInputState, which reads it.
        viewModel.updateState(conversation, userId);
        updateInputState();
        if (getActivity() != null) {
            // Rebuilds the menu so onPrepareOptionsMenu can show settings now that the adapter
            // holds a conversation.
            getActivity().invalidateOptionsMenu();
        }
    }

    private void showMessages(List<Message> messages) {
        if (messages == null) {
            return;
        }
        viewModel.adjustOffset(messages);
        adapter.setMessages(messages);
        // An empty list keeps the current loading mode, as in the conversation list.
        if (!messages.isEmpty()) {
            loadingView.setMode(0);
        }
    }

    /**
     * The input shows while the user can write; a pending request offers accept and decline, and
     * a conversation the user left or was blocked from says so.
     */
    private void updateInputState() {
        // Without an id the state is taken as 889, which matches neither state below, so the input
        // shows and both request views hide.
        int state = conversationId == null ? 889 : viewModel.getState();
        inputContainer.setVisibility(state == STATE_PENDING || state == STATE_CANNOT_RESPOND ? View.GONE : View.VISIBLE);
        requestContainer.setVisibility(state == STATE_PENDING ? View.VISIBLE : View.GONE);
        cannotRespondText.setVisibility(state == STATE_CANNOT_RESPOND ? View.VISIBLE : View.GONE);
    }

    private void send() {
        // The button is off for blank text, but the trim check keeps sending blank text out even
        // when send is called anyway.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // The input is cleared at once; a failed create puts the text back.
        input.setText("");
        if (conversationId != null) {
            // With a known conversation the manager sends the text and nothing more happens here.
            getApp().getMessengerManager().sendMessage(text, conversationId);
            return;
        }
        // The first message to these users creates the conversation.
        sendButton.setEnabled(false);
        loadingView.setMode(1);
        getApp().getMessengerManager().createConversation(text, userIds, "", new MessengerManager.RepositoryCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                // A null conversation is treated as a failure, so the text is restored and the
                // error shown.
                if (conversation == null) {
                    onFailure();
                    return;
                }
                // Stored before the view check, so a conversation created after the user left is
                // still kept.
                viewModel.insertConversation(conversation);
                if (!isViewActive()) return;
                conversationId = conversation.getId();
                openConversation();
            }

            @Override
            public void onFailure() {
                if (!isViewActive()) return;
                loadingView.setMode(0);
                // Restores what was typed, so "hello" is not lost when creating fails.
                input.setText(text);
                MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
            }
        });
    }

    private void acceptRequest() {
        viewModel.setReaction(0, null);
        // The views switch at once instead of waiting for the next conversation update to
        // recompute the state.
        requestContainer.setVisibility(View.GONE);
        inputContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Declining removes the conversation for the user and leaves the screen.
     */
    private void declineRequest() {
        loadingDialog = new LoadingDialog();
        loadingDialog.showDialog(getChildFragmentManager());
        // The callback gets this screen and the dialog; canShowResult and showResult are
        // package-private for such callers.
        getApp().getMessengerManager().deleteConversation(conversationId, new LoadingCallback(this, loadingDialog));
    }

    /**
     * Whether the screen can still react to an outcome, such as closing after a decline.
     */
    boolean canShowResult() {
        // Both checks are needed because the answer can arrive after the view or the fragment is
        // gone.
        return isViewActive() && isAdded();
    }

    /**
     * Leaves the conversation for good: the caller is told to go back too.
     */
    void showResult() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        Intent data = new Intent();
        // The caller gets RESULT_OK (-1) with "extra_navigate_back", the same extra
        // onActivityResult below reads. That way each screen that opened this one for a result can
        // close in turn.
        data.putExtra("extra_navigate_back", true);
        setResultAndFinish(-1, data);
        // Clears the back stack after returning the result.
        clearBackStack();
    }

    @Override
    public void onUserClick(IUserItem userItem) {
        navigateToDestination(ProfileDestination.create().withUserItem(userItem));
    }

    /**
     * A message that could not be sent can be sent again or deleted.
     */
    @Override
    public void onUnsentMessageClick(Message message) {
        MessageDialog.newBuilder(getContext())
                .setTitle(R.string.messenger_unsent_title)
                .setMessage(R.string.messenger_unsent_message)
                .setPositiveButton(R.string.messenger_action_resend)
                .setNegativeButton(R.string.action_delete)
                .setListener(which -> {
                    // Resend and delete are the only outcomes; dismissing the dialog does neither.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        viewModel.resendMessage(message);
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        viewModel.deleteMessage(message);
                    }
                })
                .show(getChildFragmentManager());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is always added; onPrepareOptionsMenu decides whether it shows.
        menu.add(Menu.NONE, R.id.action_settings, Menu.NONE, R.string.page_title_settings);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem settings = menu.findItem(R.id.action_settings);
        if (settings != null) {
            // Hidden until showConversation has given the adapter a conversation, which also
            // rebuilds the menu.
            settings.setVisible(adapter.getConversation() != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Settings open only for a known conversation, and the answer comes back under
        // REQUEST_SETTINGS.
        if (item.getItemId() == R.id.action_settings && conversationId != null) {
            Bundle args = new Bundle();
            args.putString("arg_conversation_id", conversationId);
            navigateForResultWithBundle(ConversationSettingsFragment.class, args, REQUEST_SETTINGS);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen asks to leave when the conversation was deleted or left there.
        if (requestCode == REQUEST_SETTINGS && resultCode == -1 && data != null
                && data.getBooleanExtra("extra_navigate_back", false)) {
            showResult();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to an open conversation counts as reading it again.
        if (resumedBefore && opened && conversationId != null) {
            // The answer is ignored; only the fetch itself matters here.
            getApp().getMessengerManager().fetchConversation(conversationId, new MessengerManager.RepositoryCallback<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                }

                @Override
                public void onFailure() {
                }
            });
        }
        resumedBefore = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, paired with the fetch on the next resume.
        getApp().getMessengerManager().closeConversation(conversationId);
    }

    @Override
    protected MessengerBaseViewModel getViewModel() {
        return viewModel;
    }
}
