/*
 * Supplies the Achievements entry for a lazy list as a composable item: a MenuCard titled
 * Achievements, sized by currentFontSize, that runs onNavigateToAchievements when clicked.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// ── Achievements menu row ────────────────────────────────────────
class AccountSettingsAchievementsItem(
    private val currentFontSize: String,
    private val onNavigateToAchievements: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        MenuCard(
            "Achievements",
            currentFontSize,
            onClick = onNavigateToAchievements,
        )
    }
}
