/*
 * Records a usage action: an action name, an identifier, a score, a count and a millisecond value.
 * The full id joins action and identifier with "__", and fromFullId splits such a string back into
 * a new instance.
 */
package com.ralritec.core.models;

public class AppUsageAction {
    private static final String FULL_ID_DIVIDER = "__";
    private String action;
    private double score;
    private String identifier;
    private long avgActionMillis;
    private int count;

    /**
     * Returns null unless the split yields exactly two parts. For example, "open__42" gives action
     * "open" and identifier "42", while "a__b__c" gives null. "open__" also gives null, because
     * split drops trailing empty strings.
     */
    public static AppUsageAction fromFullId(String fullId) {
        String[] parts = fullId.split(FULL_ID_DIVIDER);
        return parts.length != 2 ? null : new AppUsageAction(parts[0], parts[1]);
    }

    public AppUsageAction() {
    }

    public AppUsageAction(String action, String identifier) {
        this.action = action;
        this.identifier = identifier;

        // The two-argument constructor starts at the current time and a count of 1; the
        // no-argument constructor leaves both at zero.
        this.avgActionMillis = System.currentTimeMillis();
        this.count = 1;
    }

    public String getAction() {
        return action;
    }

    public long getAvgActionMillis() {
        return avgActionMillis;
    }

    public int getCount() {
        return count;
    }

    public String getFullId() {
        return action + FULL_ID_DIVIDER + identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getScore() {
        return score;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAvgActionMillis(long avgActionMillis) {
        this.avgActionMillis = avgActionMillis;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
