package com.ralritec.core.models.messenger;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.ralritec.R;
import com.ralritec.core.models.User;
import com.ralritec.core.room.converters.ParticipantListConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A messenger conversation with its participants and last message. A conversation is a group
 * when the server gave it a group id. participantStatus is the current user's status in it, as
 * the server reported it (see Participant).
 */
@Entity(tableName = "Conversation")
public class Conversation {
    @PrimaryKey
    @NonNull
    private String id = "";
    private String groupId;
    private String name;
    private Date creationDate;
    private Date lastActionDate;
    private boolean isBlocked;
    @TypeConverters(ParticipantListConverter.class)
    private List<Participant> participants = new ArrayList<>();
    private int participantStatus;
    @ColumnInfo(name = "conversationType")
    private int type;
    @Embedded
    private Message lastMessage;

    /**
     * Participants who are active in the conversation, in the stored order.
     */
    public List<Participant> getActiveParticipants() {
        List<Participant> actives = new ArrayList<>();
        for (Participant participant : getParticipants()) {
            if (participant.isActive()) {
                actives.add(participant);
            }
        }
        return actives;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * The name when one is set. Otherwise the names of the other participants, comma separated,
     * or a generic group title when there are none.
     */
    public String getDisplayName(int userId, Context context) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
            return name;
        }
        List<String> names = new ArrayList<>();
        for (Participant participant : getParticipantsExcept(userId)) {
            if (!TextUtils.isEmpty(participant.getUserName())) {
                names.add(participant.getUserName());
            }
        }
        if (names.isEmpty()) {
            return context.getString(R.string.messenger_group_conversation);
        }
        return TextUtils.join(", ", names);
    }

    public String getGroupId() {
        return groupId;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public Date getLastActionDate() {
        return lastActionDate;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public String getName() {
        return name;
    }

    /**
     * The participant with the given user id, or null when that user is not in the conversation.
     */
    public Participant getParticipant(int userId) {
        for (Participant participant : getParticipants()) {
            if (participant.getUserId() == userId) {
                return participant;
            }
        }
        return null;
    }

    /**
     * Never null; the returned list is the stored one.
     */
    public List<Participant> getParticipants() {
        if (participants == null) {
            participants = new ArrayList<>();
        }
        return participants;
    }

    /**
     * Every participant but the given user, whatever their status.
     */
    public List<Participant> getParticipantsExcept(int userId) {
        List<Participant> others = new ArrayList<>();
        for (Participant participant : getParticipants()) {
            if (participant.getUserId() != userId) {
                others.add(participant);
            }
        }
        return others;
    }

    public List<Participant> getParticipantsExcept(User user) {
        return getParticipantsExcept(user.getId());
    }

    public int getParticipantStatus() {
        return participantStatus;
    }

    /**
     * 0 for a regular conversation, 1 for a conversation whose members do not see read avatars
     * and may always leave.
     */
    public int getType() {
        return type;
    }

    /**
     * Same as getParticipant.
     */
    public Participant getUser(int userId) {
        return getParticipant(userId);
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    /**
     * True while the user can write here: the conversation is not blocked and the user is an
     * active participant.
     */
    public boolean canRespond(int userId) {
        if (isBlocked) {
            return false;
        }
        Participant participant = getParticipant(userId);
        return participant != null && participant.isActive();
    }

    public boolean isGroup() {
        return !TextUtils.isEmpty(groupId);
    }

    /**
     * True when the user was invited and has not accepted yet.
     */
    public boolean isPending(int userId) {
        Participant participant = getParticipant(userId);
        return participant != null && participant.getStatus() == Participant.STATUS_PENDING;
    }

    /**
     * Compares what the settings screen shows: id, name, group, type, blocked state, the current
     * user's status and the participants with their names, avatars and statuses. Messages, dates
     * and read positions are ignored. False for null.
     */
    public boolean isSameSettings(Conversation other) {
        if (other == null) {
            return false;
        }
        if (!id.equals(other.id)
                || !TextUtils.equals(name, other.name)
                || !TextUtils.equals(groupId, other.groupId)
                || type != other.type
                || isBlocked != other.isBlocked
                || participantStatus != other.participantStatus) {
            return false;
        }
        List<Participant> mine = getParticipants();
        List<Participant> theirs = other.getParticipants();
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (int i = 0; i < mine.size(); i++) {
            Participant a = mine.get(i);
            Participant b = theirs.get(i);
            if (a.getUserId() != b.getUserId()
                    || a.getStatus() != b.getStatus()
                    || !TextUtils.equals(a.getUserName(), b.getUserName())
                    || !TextUtils.equals(a.getAvatarUrl(), b.getAvatarUrl())
                    || !TextUtils.equals(a.getBadge(), b.getBadge())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the last message is from someone else and is newer than the last message the user
     * has seen.
     */
    public boolean isUnread(int userId) {
        if (lastMessage == null || lastMessage.getUserId() == userId || lastMessage.getId() == null) {
            return false;
        }
        Participant participant = getParticipant(userId);
        if (participant == null) {
            return false;
        }
        String lastSeen = participant.getLastSeenMessageId();
        if (lastSeen == null) {
            return true;
        }
        if (lastSeen.equals(lastMessage.getId())) {
            return false;
        }
        try {
            return new ObjectId(lastMessage.getId()).compareTo(new ObjectId(lastSeen)) > 0;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    /**
     * Removes the participant with the same user id.
     */
    public void removeParticipant(Participant participant) {
        List<Participant> list = getParticipants();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUserId() == participant.getUserId()) {
                list.remove(i);
                return;
            }
        }
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public void setLastActionDate(Date lastActionDate) {
        this.lastActionDate = lastActionDate;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    public void setParticipantStatus(int participantStatus) {
        this.participantStatus = participantStatus;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Records that the user has seen messages up to messageId. Unknown users are ignored.
     */
    public void updateLastSeenMessageId(int userId, String messageId) {
        Participant participant = getParticipant(userId);
        if (participant != null) {
            participant.setLastSeenMessageId(messageId);
        }
    }
}
