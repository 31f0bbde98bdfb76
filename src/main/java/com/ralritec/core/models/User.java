/*
 * Holds a server user's profile, progress and subscription fields as plain getters and setters,
 * and tests access flags with a bitwise mask. The static hasAccessLevel lets callers test raw flag
 * values without a User instance, and the instance form passes the stored accessLevel to it.
 */
package com.ralritec.core.models;

import java.util.Date;

/**
 * A user as the server sends it. accessLevel is a set of bit flags: 2 moderator, 4 admin,
 * 8 staff.
 */
public class User {
    private int id;
    private String name;
    private String email;
    private String avatarUrl;
    private String badge;
    private String alternateName;
    private int level;
    private int xp;
    private int accessLevel;
    private boolean isPro;
    private Date proExpireDate;
    private Date registerDateTime;

    /**
     * True when every bit of level is set in accessLevel. For example flags 6 hold 2 and 4 but
     * not 8.
     */
    public static boolean hasAccessLevel(int accessLevel, int level) {
        // Masking keeps only the requested bits, so a multi-bit level passes only when all its
        // bits are present: with flags 6, level 6 gives 6 & 6 = 6 and passes, while level 10 gives
        // 6 & 10 = 2, which is not 10, so it fails. A level of 0 always passes.
        return (accessLevel & level) == level;
    }

    /**
     * Reads the stored flags at call time, so the result follows any later setAccessLevel.
     */
    public boolean hasAccessLevel(int level) {
        return hasAccessLevel(accessLevel, level);
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public String getAlternateName() {
        return alternateName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getBadge() {
        return badge;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the subscription has no end date.
     */
    public Date getProExpireDate() {
        return proExpireDate;
    }

    public Date getRegisterDateTime() {
        return registerDateTime;
    }

    public int getXp() {
        return xp;
    }

    /**
     * isPro is stored on its own; neither setPro nor setProExpireDate changes the other field.
     */
    public boolean isPro() {
        return isPro;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setAlternateName(String alternateName) {
        this.alternateName = alternateName;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPro(boolean pro) {
        isPro = pro;
    }

    public void setProExpireDate(Date proExpireDate) {
        this.proExpireDate = proExpireDate;
    }

    public void setRegisterDateTime(Date registerDateTime) {
        this.registerDateTime = registerDateTime;
    }

    public void setXp(int xp) {
        this.xp = xp;
    }
}
