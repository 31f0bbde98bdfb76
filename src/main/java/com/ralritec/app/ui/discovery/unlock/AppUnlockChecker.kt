/*
 * Decides whether app levels are open to a user under gradual app discovery, by comparing the
 * completed lesson count with the lesson count configured for each level.
 */
package com.ralritec.app.ui.discovery.unlock

import app.courses.AppSettings
import app.courses.CurrentUser
import com.ralritec.app.chips.Feature
import com.ralritec.app.chips.FeatureManager
import com.ralritec.core.models.AppUnlockLevel

class AppUnlockChecker(
    private val runtimeBehavior: FeatureManager,
    private val settingsManager: AppSettings,
    private val userManager: CurrentUser
){

    fun isLevelUnlocked(level: AppUnlockLevel): Boolean {
        val lessonsCount = settingsManager.getLevelConfigs()?.find { it.id == level.id }?.lessonsCount

        // A level is open when the feature is off, the user is pro, no config matches the level
        // id, or completed lessons reach the threshold; 5 completed against a count of 5 unlocks.
        return !runtimeBehavior.isFeatureAvailable(Feature.GradualAppDiscovery) || userManager.isProActive() || lessonsCount == null || settingsManager.getCompletedLessonsCount() >= lessonsCount
    }

    fun areAllLevelsUnlocked(): Boolean = AppUnlockLevel.values().all { isLevelUnlocked(it) }


    /**
     * Stricter than isLevelUnlocked: it is true only with the feature on, for a non-pro user, on
     * an unlocked level that is not overridden.
     */
    fun canAccess(level: AppUnlockLevel): Boolean =
            runtimeBehavior.isFeatureAvailable(Feature.GradualAppDiscovery) && isLevelUnlocked(level) && !userManager.isProActive() && !settingsManager.isLevelOverridden(level)
}
