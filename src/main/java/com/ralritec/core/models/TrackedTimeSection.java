package com.ralritec.core.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;

/**
 * Seconds spent in one section (learn, play, codePlayground, qaDiscussions, userPost...) on one
 * day. seconds is the day total; pendingSeconds is the part not yet uploaded to the server.
 */
@Entity(tableName = "TrackedTimeSection", primaryKeys = {"date", "section"},
        foreignKeys = @ForeignKey(entity = TrackedTime.class, parentColumns = "date",
                childColumns = "date", onDelete = ForeignKey.CASCADE))
public class TrackedTimeSection {
    @NonNull
    private String date;
    @NonNull
    private String section;
    private int seconds;
    private int pendingSeconds;

    @NonNull
    public String getDate() {
        return date;
    }

    public int getPendingSeconds() {
        return pendingSeconds;
    }

    public int getSeconds() {
        return seconds;
    }

    @NonNull
    public String getSection() {
        return section;
    }

    public void setDate(@NonNull String date) {
        this.date = date;
    }

    public void setPendingSeconds(int pendingSeconds) {
        this.pendingSeconds = pendingSeconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public void setSection(@NonNull String section) {
        this.section = section;
    }
}
