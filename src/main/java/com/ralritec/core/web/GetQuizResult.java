/*
 * Wraps one Challenge object; getChallenge returns it as stored, or null when unset.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.challenge.Challenge;

/**
 * The daily quiz.
 */
public class GetQuizResult extends ServiceResult {
    private Challenge challenge;

    public Challenge getChallenge() {
        return challenge;
    }
}
