/*
 * Defines a closed set of feature flags, each a singleton whose string key is matched against the
 * stored list of available features.
 */
package com.ralritec.app.chips

sealed class Feature {
    abstract val key: String

    object SetLearnGoal : Feature() {
        override val key = "set_learn_goal"
    }

    object GradualAppDiscovery : Feature() {
        override val key = "gradual_app_discovery_v2"
    }

    object OnboardingV4 : Feature() {
        override val key = "onboarding_v4"
    }

    object ModuleNewDesign : Feature() {
        override val key = "module_new_design"
    }
}
