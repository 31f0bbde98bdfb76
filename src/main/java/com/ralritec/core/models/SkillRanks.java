package com.ralritec.core.models;

/**
 * How strong a profile is in each activity, each a fraction from 0 to 1.
 */
public class SkillRanks {
    private float challenger;
    private float learner;
    private float influencer;
    private float contributor;
    private float coder;

    public float getChallenger() {
        return challenger;
    }

    public float getCoder() {
        return coder;
    }

    public float getContributor() {
        return contributor;
    }

    public float getInfluencer() {
        return influencer;
    }

    public float getLearner() {
        return learner;
    }
}
