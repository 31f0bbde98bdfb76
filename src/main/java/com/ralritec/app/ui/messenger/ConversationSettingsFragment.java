/*
 * Shows and edits the settings of one messenger conversation. onCreateView observes the
 * conversation from the view model, and each new value with different settings is stored in the
 * conversation field and passed to updateViews. updateViews picks a group or one-to-one layout,
 * shows actions by whether the current user can respond, and routes every click to onClick.
 * onClick starts the delete, leave, rename and block dialogs, opens profiles, or opens
 * CreateGroupFragment for a result that onActivityResult reads. When a conversation that was
 * loaded turns null, finishWithResult deletes the local copy and closes the screen.
 */
package com.ralritec.app.ui.messenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.app.ui.common.dialog.CommonDialogsKt;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.TextInputDialog;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.views.GroupAvatarDraweeView;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Participant;

import java.util.List;
import java.util.regex.Pattern;

public class ConversationSettingsFragment extends MessengerBaseFragment implements View.OnClickListener, UserListAdapter.OnUserMenuClickListener, UserListAdapter.OnUserClickListener {
    /**
     * Kept so the block-dialog callback in onClick can run updateViews again without a view
     * argument.
     */
    private View rootView;
    /**
     * Read from the "arg_conversation_id" argument in onCreate; every view-model and repository
     * call here uses it.
     */
    String conversationId;
    TextView groupNameTextView;
    private TextView seeAllTextView;
    private TextView createGroupTextView;
    UserListAdapter participantsAdapter;
    Conversation conversation;
    /**
     * Everyone except the current user, recomputed on each updateViews. The one-to-one branch and
     * the block action treat index 0 as the other person.
     */
    List<Participant> participants;
    ConversationActions viewModel;

    /**
     * Deletes the local copy, then finishes with result -1 and "extra_navigate_back" set.
     * onActivityResult on the calling screen can then close as well, so the settings screen and
     * the screen beneath it both leave.
     */
    final void finishWithResult() {
        Intent intent = new Intent();
        viewModel.deleteLocalConversation(conversationId);
        intent.putExtra("extra_navigate_back", true);
        setResultAndFinish(-1, intent);
        clearBackStack();
    }



    /**
     * Needs conversation to be non-null and createGroupTextView to be set by onCreateView. It sets
     * visibility and listeners every time it runs, so calling it again after the conversation
     * changes refreshes the whole screen.
     */
    private void updateViews(View view) {
        participants = conversation.getParticipantsExcept(getApp().getUserManager().getUserId());
        seeAllTextView = view.findViewById(R.id.see_all_textView);
        RecyclerView participantsRecyclerView = view.findViewById(R.id.conversation_participants_RecyclerView);
        groupNameTextView = view.findViewById(R.id.group_name_textView);
        GroupAvatarDraweeView groupAvatarDraweeView = view.findViewById(R.id.group_avatar);
        groupAvatarDraweeView.setConversation(conversation);
        view.findViewById(R.id.delete_conversation_textView).setOnClickListener(this);
        TextView blockTextView = view.findViewById(R.id.block_profile_textView);
        TextView openProfileTextView = view.findViewById(R.id.open_profile_textView);
        View groupNameContainerView = view.findViewById(R.id.group_name_container);
        if (conversation.isGroup()) {
            groupNameTextView.setText(conversation.getDisplayName(getApp().getUserManager().getUserId(), getContext()));
            seeAllTextView.setOnClickListener(this);
            participantsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            participantsRecyclerView.setAdapter(participantsAdapter);
            TextView renameGroupTextView = view.findViewById(R.id.rename_group_textView);
            TextView leaveGroupTextView = view.findViewById(R.id.leave_group_textView);
            TextView addPeopleTextView = view.findViewById(R.id.add_people_textView);
            // Only a user who can respond gets the per-participant menu (adapter mode 2 plus the
            // menu listener), rename, add people, and a clickable name header. Otherwise the
            // adapter is set to mode 0, and the rename action and header click are removed.
            boolean canRespond = conversation.canRespond(userId);
            if (canRespond) {
                participantsAdapter.setMenuClickListener(this);
                participantsAdapter.setMode(2);
                renameGroupTextView.setVisibility(View.VISIBLE);
                renameGroupTextView.setOnClickListener(this);
                addPeopleTextView.setVisibility(View.VISIBLE);
                addPeopleTextView.setOnClickListener(this);
                groupNameContainerView.setOnClickListener(this);
            } else {
                participantsAdapter.setMode(0);
                renameGroupTextView.setVisibility(View.GONE);
                addPeopleTextView.setVisibility(View.GONE);
                groupNameContainerView.setOnClickListener(null);
            }

            // Leave is also offered when the user cannot respond, as long as the conversation type
            // is 1.
            if (canRespond || conversation.getType() == 1) {
                leaveGroupTextView.setVisibility(View.VISIBLE);
                leaveGroupTextView.setOnClickListener(this);
            } else {
                leaveGroupTextView.setVisibility(View.GONE);
            }

            // Shows at most three participants until "See all" is tapped. With 5 participants and
            // three or fewer adapter items, the first three are shown with "See all". Once the
            // adapter holds more than three items, the full list is kept, so a refresh does not
            // collapse an expanded list.
            if (participants.size() <= 3 || participantsAdapter.getItemCount() > 3) {
                participantsAdapter.setItems(participants);
                seeAllTextView.setVisibility(View.GONE);
            } else {
                participantsAdapter.setItems(participants.subList(0, 3));
                seeAllTextView.setVisibility(View.VISIBLE);
            }
            participantsAdapter.setClickListener(this);
            createGroupTextView.setVisibility(View.GONE);
            blockTextView.setVisibility(View.GONE);
            openProfileTextView.setVisibility(View.GONE);
        } else {
            // The title is the badged name of the first participant other than the user, and the
            // group-only header, divider and list are hidden.
            groupNameTextView.setText(BadgeUtils.getBadgedName(groupNameTextView.getContext(), conversation.getParticipantsExcept(userId).get(0)));
            view.findViewById(R.id.group_section_header).setVisibility(View.GONE);
            view.findViewById(R.id.group_section_devider).setVisibility(View.GONE);
            participantsRecyclerView.setVisibility(View.GONE);
            seeAllTextView.setVisibility(View.GONE);
            // While blocked, no profile, block or create-group action is offered and the header
            // does nothing.
            if (conversation.isBlocked()) {
                blockTextView.setVisibility(View.GONE);
                openProfileTextView.setVisibility(View.GONE);
                groupNameContainerView.setOnClickListener(null);
                createGroupTextView.setVisibility(View.GONE);
            } else {
                // Open profile is shown whenever the conversation is not blocked, but block and
                // create group need the user to be able to respond.
                blockTextView.setVisibility(conversation.canRespond(userId) ? View.VISIBLE : View.GONE);
                openProfileTextView.setVisibility(View.VISIBLE);
                blockTextView.setOnClickListener(this);
                openProfileTextView.setOnClickListener(this);
                groupNameContainerView.setOnClickListener(this);
                createGroupTextView.setVisibility(conversation.canRespond(userId) ? View.VISIBLE : View.GONE);
                createGroupTextView.setText(String.format(getContext().getString(R.string.messenger_create_group), participants.get(0).getUserName()));
                createGroupTextView.setOnClickListener(this);
            }
        }
    }

    /**
     * Chooses whose profile to open by the number of active participants. With two, it picks the
     * one who is not the current user; with one, it picks that one; with any other count it does
     * nothing. Blocked participants are never opened.
     */
    private void openParticipantProfile() {
        List<Participant> actives = conversation.getActiveParticipants();
        Participant participant;
        if (actives.size() == 2) {
            participant = conversation.getParticipantsExcept(App.getInstance().getUserManager().getUserId()).get(0);
        } else if (actives.size() == 1) {
            participant = actives.get(0);
        } else {
            return;
        }
        if (!participant.isBlocked()) {
            ProfileDestination destination = ProfileDestination.create();
            destination.withId(participant.getUserId());
            navigateToDestination(destination);
        }
    }

    @Override
    protected MessengerBaseViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected void clearData() {

    }

    /**
     * Pops up a menu anchored to the participant's row. The remove action asks the repository to
     * remove that participant, with a callback that holds this fragment and the participant. Every
     * item click returns true, so the menu consumes it.
     */
    @Override
    public void onMenuClick(Participant participant, View anchor) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.setGravity(Gravity.END);
        popupMenu.getMenuInflater().inflate(R.menu.messenger_user_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_remove) {
                viewModel.repository.removeParticipant(conversationId, participant.getUserId(), new RemoveParticipantCallback(this, participant));
            }
            return true;
        });

        popupMenu.show();
    }

    @Override
    public void onUserClick(Participant participant) {
        if (!participant.isBlocked()) {
            ProfileDestination destination = ProfileDestination.create();
            destination.withId(participant.getUserId());
            navigateToDestination(destination);
        }
    }

    /**
     * 9569 is the request code onClick uses to open CreateGroupFragment, and -1 is the OK result.
     * The "extra_navigate_back" flag is passed on to this screen's caller, and the back stack is
     * cleared after any OK result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9569 && resultCode == -1) {
            if (data != null && data.getBooleanExtra("extra_navigate_back", false)) {
                setResultAndFinish(-1, data);
            }
            clearBackStack();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.see_all_textView:
                participantsAdapter.setItems(participants);
                seeAllTextView.setVisibility(View.GONE);
                break;
            // Only the positive button deletes anything. A LoadingDialog is created and handed to
            // DeleteConversationCallback together with the fragment.
            case R.id.delete_conversation_textView:
                MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                builder.setTitle(R.string.messenger_delete_conversation);
                builder.setMessage(R.string.messenger_delete_conversation_message);
                builder.setNegativeButton(R.string.action_cancel);
                builder.setPositiveButton(R.string.challenge_dialog_positive_button_text);
                builder.setListener(dialog -> {
                    if (dialog == DialogInterface.BUTTON_POSITIVE) {
                        final LoadingDialog loadingDialog = new LoadingDialog();
                        viewModel.deleteConversation(conversationId, new DeleteConversationCallback(this, loadingDialog));
                    }
                });
                builder.create().show(getChildFragmentManager(), null);
                break;
            case R.id.leave_group_textView:
                MessageDialog.Builder leaveGroupDialogBuilder = MessageDialog.newBuilder(getContext());
                leaveGroupDialogBuilder.setTitle(R.string.messenger_leave_group_title);
                leaveGroupDialogBuilder.setMessage(R.string.messenger_leave_group_message);
                leaveGroupDialogBuilder.setNegativeButton(R.string.action_cancel);
                leaveGroupDialogBuilder.setPositiveButton(R.string.challenge_dialog_positive_button_text);
                leaveGroupDialogBuilder.setListener(dialog -> {
                    if (dialog == DialogInterface.BUTTON_POSITIVE) {
                        // Leaving is done by removing the current user's own id from the
                        // conversation.
                        viewModel.repository.removeParticipant(conversationId, getApp().getUserManager().getUserId(), new LeaveConfirmCallback(this));
                    }
                });
                leaveGroupDialogBuilder.create().show(getChildFragmentManager(), null);
                break;
            // Adding people and creating a group from a one-to-one chat both open
            // CreateGroupFragment with this conversation's id.
            case R.id.add_people_textView:
            case R.id.create_group_textView:
                Bundle bundle = new Bundle();
                bundle.putString("arg_conversation_id", conversation.getId());
                navigateForResultWithBundle(CreateGroupFragment.class, bundle, 9569);
                break;
            case R.id.block_profile_textView:
                // After the block dialog confirms, the conversation is marked blocked and saved
                // through the view model. updateViews then takes its blocked branch and hides the
                // actions.
                CommonDialogsKt.showBlockUserDialog(getMainActivity(), participants.get(0).getUserId(), participants.get(0).getUserName(), () -> {
                    conversation.setBlocked(true);
                    viewModel.insertConversation(conversation);
                    updateViews(rootView);
                });
                break;
            case R.id.open_profile_textView:
                openParticipantProfile();
                break;
            // For a group there is no break, so control falls through into the rename case.
            case R.id.group_name_container:
                if (!conversation.isGroup()) {
                    openParticipantProfile();
                    break;
                }
                // for groups the name container opens the rename dialog
            case R.id.rename_group_textView:
                // Created before the input dialog so that onConfirmed and both repository
                // callbacks share the same loading dialog.
                final LoadingDialog loadingDialog = new LoadingDialog();
                TextInputDialog.Builder textInputDialogBuilder = TextInputDialog.builder(getContext());
                textInputDialogBuilder.title(R.string.messenger_group_rename);
                textInputDialogBuilder.hint(R.string.messenger_group_rename_hint);
                textInputDialogBuilder.selectValue(true);
                textInputDialogBuilder.value(conversation.getName());
                textInputDialogBuilder.negativeButton(R.string.action_cancel);
                textInputDialogBuilder.positiveButton(R.string.action_rename);
                TextInputDialog textInputDialog = textInputDialogBuilder.build();
                // Input is checked against the pattern "\S+", with the empty-name error message
                // given for it.
                textInputDialog.addRule(Pattern.compile("\\S+"), getString(R.string.messenger_rename_empty_error));
                textInputDialog.setCallback(new TextInputDialog.TextInputCallback() {

                    @Override
                    public void onDestroyed() {
                        getApp().hideKeyboard();
                    }

                    @Override
                    public void onConfirmed(String value) {
                        loadingDialog.showDialog(getChildFragmentManager());
                        // The trimmed value is both sent and shown, so " Team " becomes "Team".
                        String newName = value.trim();
                        viewModel.renameConversation(conversationId, newName, new MessengerManager.RepositoryCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                // The reply can arrive after the view is gone, so dialogs and
                                // views are touched only while it is active. On success both
                                // dialogs close; on failure only the loading dialog closes,
                                // leaving the input open behind the error.
                                if (!isViewActive()) {
                                    return;
                                }
                                loadingDialog.dismiss();
                                textInputDialog.dismiss();
                                groupNameTextView.setText(newName);
                            }

                            @Override
                            public void onFailure() {
                                if (isViewActive()) {
                                    loadingDialog.dismiss();
                                    MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                                }
                            }
                        });
                    }
                });
                textInputDialog.showDialog(getChildFragmentManager());
                break;
        }
    }

    /**
     * The adapter is created here, before any view exists, so that updateViews can bind it. The
     * view model is scoped to this fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_settings);
        conversationId = getArguments().getString("arg_conversation_id");
        participantsAdapter = new UserListAdapter();
        viewModel = ViewModelProviders.of(this).get(ConversationActions.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_conversation_settings, container, false);
        createGroupTextView = rootView.findViewById(R.id.create_group_textView);
        // The first non-null value always differs from the null starting field and triggers
        // updateViews. Later values with the same settings are ignored.
        viewModel.getConversation(conversationId).observe(this, conversation1 -> {
            // a loaded conversation that becomes null has been removed
            if (conversation1 == null) {
                if (conversation != null) {
                    finishWithResult();
                }
                return;
            }
            if (conversation1.isSameSettings(conversation)) {
                return;
            }
            conversation = conversation1;
            updateViews(rootView);
        });
        // When the view is recreated while the fragment still holds a conversation, the screen is
        // filled at once instead of waiting for the next emission.
        if (conversation != null) {
            updateViews(rootView);
        }
        return rootView;
    }


}
