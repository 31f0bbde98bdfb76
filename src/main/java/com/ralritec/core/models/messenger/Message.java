package com.ralritec.core.models.messenger;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A messenger message. localId identifies it on the device; realId is the id the server gave it
 * (see ObjectId), and a fetched message takes its realId as localId. An internal message is a
 * local copy the server has not confirmed yet; its realId is its localId until then.
 */
@Entity(tableName = "Message")
public class Message {
    /**
     * Type of a message written by a user. Any other type is a service line, such as a participant
     * joining.
     */
    private static final int TYPE_TEXT = 0;
    /**
     * Status of a message that could not be sent. 0 means it was delivered.
     */
    private static final int STATUS_UNSENT = 1;

    @PrimaryKey
    @NonNull
    private String localId = "";
    private String realId;
    private String conversationId;
    private int userId;
    private Date date;
    private String text;
    private int type = TYPE_TEXT;
    private int status;
    private boolean isInternal;

    public String getConversationId() {
        return conversationId;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The server id, the same as getRealId.
     */
    public String getId() {
        return realId;
    }

    @NonNull
    public String getLocalId() {
        return localId;
    }

    public String getRealId() {
        return realId;
    }

    /**
     * 0 when delivered, 1 when sending failed.
     */
    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    /**
     * 0 for a user's text message, 1 for a service line.
     */
    public int getType() {
        return type;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isInternal() {
        return isInternal;
    }

    /**
     * True when sending failed, so the message can be sent again.
     */
    public boolean isUnsent() {
        return status == STATUS_UNSENT;
    }

    /**
     * True when both show the same thing: same ids, sender, date, text, type, status and internal
     * flag.
     */
    public boolean isSameWith(Message other) {
        if (other == null) {
            return false;
        }
        return localId.equals(other.localId)
                && equal(realId, other.realId)
                && equal(conversationId, other.conversationId)
                && userId == other.userId
                && equal(date, other.date)
                && equal(text, other.text)
                && type == other.type
                && status == other.status
                && isInternal == other.isInternal;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setInternal(boolean internal) {
        isInternal = internal;
    }

    public void setLocalId(@NonNull String localId) {
        this.localId = localId;
    }

    public void setRealId(String realId) {
        this.realId = realId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
