/*
 * Describes one head-to-head contest: its id, dates, name, course, challenges and the two Player
 * sides. It also defines int constants for contest groups and for the status codes Player stores.
 * isCompleted turns the player's persistent status into a finished or unfinished answer. That
 * answer depends on Player.getPersistantStatus, which may first rewrite a STARTED status as
 * WAITING.
 */
package com.ralritec.core.models.challenge;

import java.util.Date;

@SuppressWarnings("unused")
public class Contest {
    /**
     * Group codes 1 to 3; nothing in this class reads them.
     */
    public static final int CHALLENGE_GROUP_COMPLETED = 1;
    public static final int CHALLENGE_GROUP_INVITED = 2;
    public static final int CHALLENGE_GROUP_ONGOING = 3;

    /**
     * Status codes held in Player's status and result fields. A status of 0 (NONE) makes
     * getPersistantStatus fall back to the result field.
     */
    public static final int NONE = 0;
    public static final int WON = 1;
    public static final int LOST = 2;
    public static final int INVITED = 3;
    public static final int STARTED = 4;
    public static final int WAITING = 5;
    public static final int DECLINED = 6;
    public static final int EXPIRED = 7;
    public static final int DRAW = 8;

    private int id;
    private Date lastUpdate;
    private Date expireDate;
    private int userId;
    private Player player;
    private Player opponent;
    private String name;
    private String headerText;
    private int courseId;
    private Challenge[] challenges;

    private boolean isUpdated;

    public Challenge[] getChallenges() {
        return challenges;
    }

    public int getCourseId() {
        return courseId;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public String getHeaderText() {
        return headerText;
    }

    public int getId() {
        return id;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getName() {
        return name;
    }

    public Player getOpponent() {
        return opponent;
    }

    public Player getPlayer() {
        return player;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * LOST, WON, DRAW, DECLINED and EXPIRED count as finished. NONE, INVITED, STARTED, WAITING,
     * any other code and a null player all give false. Example: status 0 with result 1 yields WON,
     * so the method returns true.
     */
    public boolean isCompleted() {
        if (getPlayer() != null) {
            switch (getPlayer().getPersistantStatus()) {
                case LOST:
                case WON:
                case DRAW:
                case DECLINED:
                case EXPIRED:
                    return true;
            }
        }
        return false;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setChallenges(Challenge[] challenges) {
        this.challenges = challenges;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsUpdated(boolean updated) {
        isUpdated = updated;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpponent(Player opponent) {
        this.opponent = opponent;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
