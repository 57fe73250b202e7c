package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

// ── Achievements menu row ────────────────────────────────────────
class AccountSettingsAchievementsItem(
    private val currentFontSize: String,
    private val onNavigateToAchievements: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Lazy-list item that renders a single menu row; tapping it runs the navigation callback it
     * was given, with no local state.
     */
    @Composable
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        MenuCard(
            "Achievements",
            currentFontSize,
            onClick = onNavigateToAchievements,
        )
    }
}
