/*
 * Wraps one SubscriptionConfig object; getConfiguration returns it as is, or null when the field
 * was never filled.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.SubscriptionConfig;

/**
 * The subscription offers to show.
 */
public class SubscriptionConfigResult extends ServiceResult {
    private SubscriptionConfig configuration;

    public SubscriptionConfig getConfiguration() {
        return configuration;
    }
}
