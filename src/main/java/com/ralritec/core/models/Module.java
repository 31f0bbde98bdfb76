package com.ralritec.core.models;

import java.util.List;

/**
 * A module of a course. alignment places it in the course tree (0, 1 or 2); hintPrice and
 * skipPrice are the XP costs of a hint and of skipping a quiz; allowShortcut lets the learner take
 * a test to unlock it early.
 */
public class Module {
    private int id;
    private int groupId;
    private String name;
    private int alignment;
    private int hintPrice;
    private int skipPrice;
    private int rewardXp;
    private boolean allowShortcut;
    private List<Lesson> lessons;

    public int getAlignment() {
        return alignment;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getHintPrice() {
        return hintPrice;
    }

    public int getId() {
        return id;
    }

    public Lesson getLesson(int index) {
        return lessons.get(index);
    }

    public int getLessonCount() {
        return lessons.size();
    }

    public List<Lesson> getLessons() {
        return lessons;
    }

    public String getName() {
        return name;
    }

    public int getRewardXp() {
        return rewardXp;
    }

    public int getSkipPrice() {
        return skipPrice;
    }

    public boolean isAllowShortcut() {
        return allowShortcut;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setAllowShortcut(boolean allowShortcut) {
        this.allowShortcut = allowShortcut;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setHintPrice(int hintPrice) {
        this.hintPrice = hintPrice;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRewardXp(int rewardXp) {
        this.rewardXp = rewardXp;
    }

    public void setSkipPrice(int skipPrice) {
        this.skipPrice = skipPrice;
    }
}
