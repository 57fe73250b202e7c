/*
 * Lazy-list card titled System Status that shows the health dashboard text with the primary accent
 * colour.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SystemStatusCard(
    private val healthDashboard: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Unlike AttentionNeededCard, this card passes no containerColor, so SettingsCard's
        // default container applies.
        SettingsCard(
            title = "System Status",
            accentColor = MaterialTheme.colorScheme.primary,
            content = { HealthDashboardTextContent(healthDashboard)() },
        )
    }
}
