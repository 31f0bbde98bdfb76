package com.ralritec.core.models;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * One day of tracked time as the server sends and receives it: the day as UTC midnight, the goal
 * in minutes, and seconds per section name.
 */
public class TrackedServerTime {
    private Date date;
    private Integer goal;
    private Map<String, Integer> times;

    public Date getDate() {
        return date;
    }

    public Integer getGoal() {
        return goal;
    }

    /**
     * Never null: a day sent without times has no sections.
     */
    public Map<String, Integer> getTimes() {
        return times != null ? times : Collections.emptyMap();
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setGoal(Integer goal) {
        this.goal = goal;
    }

    public void setTimes(Map<String, Integer> times) {
        this.times = times;
    }
}
