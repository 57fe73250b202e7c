/*
 * Handles the hide-achievements switch. Turning it on awards THE_LAST_ONE if it is not yet earned
 * and hides later in a coroutine; otherwise it hides at once. Turning it off shows achievements
 * again immediately.
 */
package com.dralato.app.ui

import com.dralato.app.util.AchievementId
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AchievementsHiddenChange(
    private val viewModel: DralatoViewModel,
    private val scope: CoroutineScope,
    private val onAchievementsHiddenChange: (Boolean) -> Unit,
    private val userPrefs: UserPreferences
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) {
            if (!viewModel.achievementManager.isEarned(AchievementId.THE_LAST_ONE)) {
                // Award the achievement first, then hide after a delay
                viewModel.achievementManager.award(AchievementId.THE_LAST_ONE)
                // The delay runs in scope, so invoke returns without waiting. If scope is
                // cancelled before the delay ends, neither the callback nor the preference is
                // updated.
                scope.launch { AchievementsHiddenDelay(onAchievementsHiddenChange, userPrefs).run() }
            } else {
                onAchievementsHiddenChange(true)
                userPrefs.setAchievementsHidden(true)
            }
        } else {
            onAchievementsHiddenChange(false)
            userPrefs.setAchievementsHidden(false)
        }
    }
}
