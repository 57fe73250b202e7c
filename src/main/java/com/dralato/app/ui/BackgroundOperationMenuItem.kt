/*
 * Renders the Background Operation settings entry as a MenuCard; tapping it reports
 * SettingsPage.BACKGROUND through onPageChange, leaving navigation to the caller.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.BackgroundOperationMenuItem(
    currentFontSize: String,
    onPageChange: (SettingsPage) -> Unit
) {
    MenuCard(
        title = "Background Operation",
        currentFontSize = currentFontSize,
        onClick = { onPageChange(SettingsPage.BACKGROUND) }
    )
}
