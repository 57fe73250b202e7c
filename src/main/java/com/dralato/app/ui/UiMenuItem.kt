/*
 * Menu card titled UI, drawn at the current font size; its action lambda forwards SettingsPage.UI
 * to onPageChange.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class UiMenuItem(
    private val currentFontSize: String,
    private val onPageChange: (SettingsPage) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        MenuCard("UI", currentFontSize) { onPageChange(SettingsPage.UI) }
    }
}
