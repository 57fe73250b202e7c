/*
 * Shows the Privacy settings entry as a MenuCard whose click handler is built by
 * PrivacyNavigationAction around onPageChange.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PrivacyMenuItem(
    currentFontSize: String,
    onPageChange: (SettingsPage) -> Unit
) {
    MenuCard(
        title = "Privacy",
        currentFontSize = currentFontSize,
        onClick = PrivacyNavigationAction(onPageChange)
    )
}
