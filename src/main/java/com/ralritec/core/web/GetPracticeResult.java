package com.ralritec.core.web;

import com.ralritec.core.models.challenge.ChallengeResult;
import com.ralritec.core.models.challenge.Contest;

/**
 * A challenge (contest), or the result of one of its rounds.
 */
public class GetPracticeResult extends ServiceResult {
    private Contest contest;
    private ChallengeResult result;

    public Contest getContest() {
        return contest;
    }

    public ChallengeResult getResult() {
        return result;
    }
}
