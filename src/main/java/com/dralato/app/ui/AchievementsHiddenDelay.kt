/*
 * Suspends for 6500 ms, then hides achievements through the callback and the stored preference; it
 * must be called from a coroutine.
 */
package com.dralato.app.ui

import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.delay

internal class AchievementsHiddenDelay(
    private val onAchievementsHiddenChange: (Boolean) -> Unit,
    private val userPrefs: UserPreferences
) {
    suspend fun run() {
        delay(6500L)
        onAchievementsHiddenChange(true)
        userPrefs.setAchievementsHidden(true)
    }
}
