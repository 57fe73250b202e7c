/*
 * Renders a MenuCard titled Account at the current font size; its action lambda sends
 * SettingsPage.ACCOUNT through the supplied onPageChange callback.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AccountMenuItem(
    private val currentFontSize: String,
    private val onPageChange: (SettingsPage) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        MenuCard("Account", currentFontSize) { onPageChange(SettingsPage.ACCOUNT) }
    }
}
