/*
 * Extends User with one contestant's score, status, result, reward XP and list of challenge
 * results, and derives the status that Contest.isCompleted checks.
 */
package com.ralritec.core.models.challenge;

import com.ralritec.core.models.User;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class Player extends User {
    private int score;
    private int status;
    private int result;
    private int rewardXp;
    private ArrayList<ChallengeResult> results;

    public int getScore() {
        return score;
    }

    public int getStatus() {
        return status;
    }

    public int getResult() {
        return result;
    }

    public int getRewardXp() {
        return rewardXp;
    }

    public ArrayList<ChallengeResult> getResults() {
        return results;
    }

    /**
     * Counts a null list as 0, so getPersistantStatus can compare the count without a null check.
     */
    public int getResultsCount() {
        return results != null ? results.size() : 0;
    }

    /**
     * Changes state while reading: a STARTED player with 5 or more results is stored as WAITING.
     * It then returns status when that is positive, otherwise result. Example: status 4 with 5
     * results becomes 5 and returns 5, while status 0 with result 2 returns 2 (LOST).
     */
    public int getPersistantStatus() {
        if (status == Contest.STARTED && getResultsCount() >= 5)
            status = Contest.WAITING;
        return status > 0 ? status : result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setResults(ArrayList<ChallengeResult> results) {
        this.results = results;
    }

    public void setRewardXp(int rewardXp) {
        this.rewardXp = rewardXp;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
