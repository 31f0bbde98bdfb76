package com.ralritec.app.ui.messenger;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.ui.common.widgets.LinkAttachments;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Message;
import com.ralritec.core.models.messenger.ObjectId;
import com.ralritec.core.models.messenger.Participant;

import app.bundle.DateUtils;
import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MessageViewHolder extends RecyclerView.ViewHolder {

    public TextView messageText;
    public TextView timeText;
    public TextView seenText;
    public RecyclerView seenHeads;
    public View topSpace;
    public View bottomSpace;
    public ViewGroup attachmentContainer;
    /**
     * Static, so one preloaded map is shared by the LinkAttachments of every holder in the
     * process.
     */
    private static Map<String, Object> attachmentExtras = new HashMap<>();
    LinkAttachments attachments;

    public MessageViewHolder(View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.message_textView);
        timeText = itemView.findViewById(R.id.message_time_textView);
        seenText = itemView.findViewById(R.id.message_seen_textView);
        seenHeads = itemView.findViewById(R.id.seen_heads_recyclerView);
        topSpace = itemView.findViewById(R.id.top_space);
        bottomSpace = itemView.findViewById(R.id.bottom_space);
        attachmentContainer = itemView.findViewById(R.id.attachment_container);
        attachments = new LinkAttachments(attachmentContainer);
        attachments.setPreloaded(attachmentExtras);
        // LinkMovementMethod makes links in the formatted text respond to taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void bind(Message message, int type, boolean lastMessage, Conversation conversation, int userId) {
        // A null text is replaced on the message object itself, so the formatter and attachments
        // never receive null.
        if (message.getText() == null) message.setText("");
        messageText.setText(TextFormatter.formatText(messageText.getContext(), message.getText()));
        attachments.attach(message.getText());
        setHighlighted(type, lastMessage);
        updateSeenStatus(message, conversation, userId);
        timeText.setText(DateUtils.formatTime(message.getDate(), false));
        timeText.setVisibility(lastMessage ? View.VISIBLE : View.GONE);
        // Each bind replaces the click listener, so a recycled holder reports the message it now
        // shows.
        messageText.setOnClickListener(v -> onMessageClicked(message));
    }

    public abstract void setHighlighted(int type, boolean last);

    protected abstract void onMessageClicked(Message message);

    public void updateSeenStatus(Message message, Conversation conversation, int userId) {
        // Internal messages always get the pending label and no avatar heads; getSeenVisibility
        // still decides whether the label shows.
        if (message.isInternal()) {
            seenText.setText(seenText.getContext().getString(R.string.messenger_pending));
            seenHeads.setVisibility(View.GONE);
        } else if (conversation.isGroup()) {
            ArrayList<Participant> seenBy = new ArrayList<>();
            boolean all = true;
            String names = "";
            for (Participant participant : conversation.getParticipants()) {
                // Only active participants other than the current user are counted.
                if (participant.isActive() && participant.getUserId() != userId) {
                    // 1 means the message is newer than the last one the participant has seen
                    int idComparison = participant.getLastSeenMessageId() == null ? 1 :
                            new ObjectId(message.getId()).compareTo(new ObjectId(participant.getLastSeenMessageId()));
                    // Values below 1 mean the participant has seen this message or a later one, so
                    // their name is listed. Only an exact match adds an avatar, so each avatar
                    // sits under the last message that participant saw. Example: a last seen id
                    // equal to this message gives 0, so the name and avatar are added; a later one
                    // gives -1, so only the name is added.
                    if (idComparison < 1) {
                        names += participant.getUserName() + ", ";
                        if (idComparison == 0) {
                            seenBy.add(participant);
                        }
                    } else {
                        all = false;
                    }
                }
            }
            // all stays true when no participant is behind, including when there is no other
            // active participant, so an empty group also shows the everyone label.
            if (all) {
                seenText.setText(seenText.getContext().getString(R.string.messenger_everyone));
            } else if (!StringUtils.isBlank(names)) {
                names = String.format(seenText.getContext().getString(R.string.messenger_seen_by), names);
                // Drop the trailing separator
                names = names.substring(0, names.length() - 2);
                seenText.setText(names);
            } else {
                // Reached when no name was collected: the sender sees the sent label, and anyone
                // else sees the seen label.
                seenText.setText(seenText.getContext().getString(userId == message.getUserId() ?
                        R.string.messenger_sent : R.string.messenger_seen));
            }
            // Avatar heads show only when some participant's last seen id equals this message and
            // the conversation type is not 1.
            if (seenBy.size() > 0 && conversation.getType() != 1) {
                SeenAvatarsAdapter adapter = new SeenAvatarsAdapter();
                adapter.setParticipants(seenBy);
                // A new adapter and a reversed horizontal layout manager are created on every
                // bind.
                seenHeads.setLayoutManager(new LinearLayoutManager(messageText.getContext(), RecyclerView.HORIZONTAL, true));
                seenHeads.setAdapter(adapter);
                seenHeads.setVisibility(View.VISIBLE);
                adapter.setClickListener(() -> onMessageClicked(message));
            } else {
                seenHeads.setVisibility(View.GONE);
            }
        } else {
            // One-to-one path: only the first other participant's last seen id is checked.
            List<Participant> recipients = conversation.getParticipantsExcept(userId);
            // With no other participants, the label keeps whatever text it had before.
            if (recipients.size() > 0) {
                String lastSeen = recipients.get(0).getLastSeenMessageId();
                // The sent label shows only for the current user's own message that the recipient
                // has not yet reached; any other message, including the recipient's own, shows
                // seen.
                if (userId == message.getUserId() && (lastSeen == null ||
                        new ObjectId(message.getId()).compareTo(new ObjectId(lastSeen)) == 1)) {
                    seenText.setText(seenText.getContext().getString(R.string.messenger_sent));
                } else {
                    seenText.setText(seenText.getContext().getString(R.string.messenger_seen));
                }
            }
        }
        // Visibility is set after every branch and is decided by the subclass.
        seenText.setVisibility(getSeenVisibility(message));
    }

    public abstract int getSeenVisibility(Message message);
}
