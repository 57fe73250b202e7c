/*
 * Renders the Advanced settings entry as a MenuCard whose tap reports SettingsPage.ADVANCED
 * through onPageChange.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.AdvancedMenuItem(
    currentFontSize: String,
    onPageChange: (SettingsPage) -> Unit,
    hasActiveViolations: State<Boolean>
) {
    MenuCard(
        title = "Advanced",
        currentFontSize = currentFontSize,
        titleColor = if (hasActiveViolations.value) Color.Red else null,
        onClick = { onPageChange(SettingsPage.ADVANCED) }
    )
}
