/*
 * Adds one lazy-list item: a settings card titled "Achievements" whose body is the hide switch
 * row. Every argument passes unchanged to AchievementsSwitchRow.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CoroutineScope

internal fun LazyListScope.itemAchievements(
    currentFontSize: String,
    achievementsHidden: Boolean,
    viewModel: DralatoViewModel,
    scope: CoroutineScope,
    onAchievementsHiddenChange: (Boolean) -> Unit,
    userPrefs: UserPreferences
) {
    item {
        SettingsCard("Achievements", currentFontSize) {
            AchievementsSwitchRow(currentFontSize, achievementsHidden, viewModel, scope, onAchievementsHiddenChange, userPrefs).content()
        }
    }
}
