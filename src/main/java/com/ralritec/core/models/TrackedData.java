package com.ralritec.core.models;

import androidx.room.Relation;

import java.util.ArrayList;
import java.util.List;

/**
 * A tracked day together with all its sections. The visual total counts the sections shown on the
 * goal screens: learn, practice (play and codePlayground) and social (qaDiscussions and userPost).
 */
public class TrackedData extends TrackedTime {
    /**
     * Goal in minutes used when a day has none.
     */
    private static final int DEFAULT_GOAL = 10;

    @Relation(parentColumn = "date", entityColumn = "date")
    private List<TrackedTimeSection> sections = new ArrayList<>();

    public TrackedData() {
    }

    /**
     * An empty day: no goal and no sections.
     */
    public TrackedData(String date) {
        setDate(date);
    }

    public List<TrackedTimeSection> getSections() {
        return sections;
    }

    public void setSections(List<TrackedTimeSection> sections) {
        this.sections = sections;
    }

    /**
     * The goal, or 0 when none is set.
     */
    public int getGoalInt() {
        return getGoal() != null ? getGoal() : 0;
    }

    /**
     * The goal, or 10 minutes when none (or 0) is set.
     */
    public int getGoalOrDefault() {
        int goal = getGoalInt();
        return goal > 0 ? goal : DEFAULT_GOAL;
    }

    /**
     * Sum of the seconds of the named sections. For example, getSeconds("play", "codePlayground")
     * adds both practice sections; names without a row count as 0.
     */
    public int getSeconds(String... sectionNames) {
        int total = 0;
        if (sections == null) {
            return total;
        }
        for (TrackedTimeSection section : sections) {
            for (String name : sectionNames) {
                if (name.equals(section.getSection())) {
                    total += section.getSeconds();
                    break;
                }
            }
        }
        return total;
    }

    public int getLearnSeconds() {
        return getSeconds("learn");
    }

    public int getPracticeSeconds() {
        return getSeconds("play", "codePlayground");
    }

    public int getSocialSeconds() {
        return getSeconds("qaDiscussions", "userPost");
    }

    public int getTotalVisualSeconds() {
        return getLearnSeconds() + getPracticeSeconds() + getSocialSeconds();
    }
}
