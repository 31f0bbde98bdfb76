/*
 * Carries one user's ranking figures: weekly and monthly positions, both overall and within a
 * country, each paired with a percentage, plus the country code they belong to. Ranks are Integer
 * and percentages are Float rather than primitives, so each reads null until set. Callers that
 * unbox them into int or float must check for null first, or the unboxing throws
 * NullPointerException. userId is a primitive int and reads 0 until set.
 */
package com.ralritec.core.models;

@SuppressWarnings("unused")
public class UserRank {
    private int userId;
    /**
     * The setter accepts null as well, so a rank that was set can be cleared back to null; the
     * other rank and percent fields behave the same way.
     */
    private Integer weeklyTotalRank;
    private Integer weeklyCountryRank;
    private Integer monthlyTotalRank;
    private Integer monthlyCountryRank;
    /**
     * Stored as given; nothing here checks it against the country ranks or percentages.
     */
    private String countryCode;
    private Float weeklyTotalPercent;
    private Float weeklyCountryPercent;
    private Float monthlyTotalPercent;
    private Float monthlyCountryPercent;

    public String getCountryCode() {
        return countryCode;
    }

    public Float getMonthlyCountryPercent() {
        return monthlyCountryPercent;
    }

    public Integer getMonthlyCountryRank() {
        return monthlyCountryRank;
    }

    public Float getMonthlyTotalPercent() {
        return monthlyTotalPercent;
    }

    public Integer getMonthlyTotalRank() {
        return monthlyTotalRank;
    }

    public int getUserId() {
        return userId;
    }

    public Float getWeeklyCountryPercent() {
        return weeklyCountryPercent;
    }

    public Integer getWeeklyCountryRank() {
        return weeklyCountryRank;
    }

    public Float getWeeklyTotalPercent() {
        return weeklyTotalPercent;
    }

    public Integer getWeeklyTotalRank() {
        return weeklyTotalRank;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setMonthlyCountryPercent(Float monthlyCountryPercent) {
        this.monthlyCountryPercent = monthlyCountryPercent;
    }

    public void setMonthlyCountryRank(Integer monthlyCountryRank) {
        this.monthlyCountryRank = monthlyCountryRank;
    }

    public void setMonthlyTotalPercent(Float monthlyTotalPercent) {
        this.monthlyTotalPercent = monthlyTotalPercent;
    }

    public void setMonthlyTotalRank(Integer monthlyTotalRank) {
        this.monthlyTotalRank = monthlyTotalRank;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setWeeklyCountryPercent(Float weeklyCountryPercent) {
        this.weeklyCountryPercent = weeklyCountryPercent;
    }

    public void setWeeklyCountryRank(Integer weeklyCountryRank) {
        this.weeklyCountryRank = weeklyCountryRank;
    }

    public void setWeeklyTotalPercent(Float weeklyTotalPercent) {
        this.weeklyTotalPercent = weeklyTotalPercent;
    }

    public void setWeeklyTotalRank(Integer weeklyTotalRank) {
        this.weeklyTotalRank = weeklyTotalRank;
    }
}
