/*
 * Pairs a level number with its maximum XP. No code here assigns status, so getStatus returns null
 * for a Level built by either constructor.
 */
package com.ralritec.core.models;

public class Level {
    private int maxXp;
    private int number;
    private String status;

    public Level() {
    }

    public int getMaxXp() {
        return this.maxXp;
    }

    public int getNumber() {
        return this.number;
    }

    public String getStatus() {
        return this.status;
    }

    public void setMaxXp(int maxXp) {
        this.maxXp = maxXp;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Level(int number, int maxXp) {
        this.number = number;
        this.maxXp = maxXp;
    }
}
