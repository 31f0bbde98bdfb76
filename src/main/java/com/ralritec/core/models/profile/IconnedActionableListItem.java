/*
 * Describes one list row with an icon, a label, an info text and an action to run, where the icon
 * and the texts are integer resource ids and the icon color is optional.
 */
package com.ralritec.core.models.profile;

public class IconnedActionableListItem {

    private int iconRes;
    private int textRes;
    private int infoTextRes;
    private Integer iconColor;
    private Runnable action;

    /**
     * Passes null for iconColor, so getIconColor returns null for rows built this way.
     */
    public IconnedActionableListItem(int iconRes, int textRes, int infoTextRes, Runnable action) {
        this(iconRes, textRes, infoTextRes, null, action);
    }

    public IconnedActionableListItem(int iconRes, int textRes, int infoTextRes, Integer iconColor, Runnable action) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.infoTextRes = infoTextRes;
        this.iconColor = iconColor;
        this.action = action;
    }

    public Runnable getAction() {
        return action;
    }

    public Integer getIconColor() {
        return iconColor;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getInfoTextRes() {
        return infoTextRes;
    }

    public int getTextRes() {
        return textRes;
    }
}
