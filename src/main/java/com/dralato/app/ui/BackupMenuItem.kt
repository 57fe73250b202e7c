/*
 * Shows the Backup & Restore settings entry as a MenuCard whose click hands SettingsPage.BACKUP to
 * the onPageChange callback.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.BackupMenuItem(
    currentFontSize: String,
    onPageChange: (SettingsPage) -> Unit
) {
    MenuCard(
        title = "Backup & Restore",
        currentFontSize = currentFontSize,
        onClick = { onPageChange(SettingsPage.BACKUP) }
    )
}
