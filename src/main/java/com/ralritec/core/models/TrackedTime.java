package com.ralritec.core.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One tracked day, keyed by its local date string (yyyy-MM-dd). The goal is in minutes and stays
 * null when no goal was set for the day.
 */
@Entity(tableName = "TrackedTime")
public class TrackedTime {
    @PrimaryKey
    @NonNull
    private String date;
    private Integer goal;

    @NonNull
    public String getDate() {
        return date;
    }

    public Integer getGoal() {
        return goal;
    }

    public void setDate(@NonNull String date) {
        this.date = date;
    }

    public void setGoal(Integer goal) {
        this.goal = goal;
    }
}
