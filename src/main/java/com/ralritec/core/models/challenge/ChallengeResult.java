/*
 * Records one attempt at one challenge: which challenge it was, the attempt number, whether and
 * when it was completed, and the XP earned. The fields are public as well as having accessors, so
 * they can change without going through the setters. Player keeps a list of these and uses its
 * size to decide when a started contest counts as waiting.
 */
package com.ralritec.core.models.challenge;

import java.util.Date;

public class ChallengeResult {
    public int challengeId;
    public int attempt;
    public Date CompletionDate;
    public boolean isCompleted;
    public int earnedXp;

    public int getAttempt() {
        return attempt;
    }

    public int getChallengeId() {
        return challengeId;
    }

    public Date getCompletionDate() {
        return CompletionDate;
    }

    public int getEarnedXp() {
        return earnedXp;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public void setChallengeId(int challengeId) {
        this.challengeId = challengeId;
    }

    public void setCompletionDate(Date completionDate) {
        CompletionDate = completionDate;
    }

    public void setEarnedXp(int earnedXp) {
        this.earnedXp = earnedXp;
    }

    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }
}
