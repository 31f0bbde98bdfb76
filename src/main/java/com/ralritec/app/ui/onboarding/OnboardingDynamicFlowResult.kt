/*
 * Pairs a destination class with an optional Bundle, with hand-written component functions for
 * destructuring and value-style equality and hashing.
 */
package com.ralritec.app.ui.onboarding

import android.os.Bundle

class OnboardingDynamicFlowResult(val destination: Class<*>, val bundle: Bundle?) {
    operator fun component1(): Class<*> = destination

    operator fun component2(): Bundle? = bundle

    override fun equals(other: Any?): Boolean {
        return this === other || other is OnboardingDynamicFlowResult &&
            destination == other.destination && bundle == other.bundle
    }

    override fun hashCode(): Int {
        val hc1 = destination.hashCode()
        // Shifting left by 5 and subtracting once gives hc1 * 31. For example, hc1 = 2 gives 62,
        // plus the bundle's hash, or 0 when the bundle is null.
        return (hc1 shl 5) - hc1 + (bundle?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "FlowNavigationItem(destination=$destination, bundle=$bundle)"
    }
}
