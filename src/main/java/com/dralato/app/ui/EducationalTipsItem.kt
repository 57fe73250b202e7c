/*
 * Adds one lazy-list item: a settings card titled "Educational Tips" containing the tips switch
 * row. Every argument is passed to TipsSwitchRow unchanged.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.dralato.app.util.UserPreferences

internal fun LazyListScope.itemEducationalTips(
    currentFontSize: String,
    tipsEnabled: Boolean,
    onTipsEnabledChange: (Boolean) -> Unit,
    userPrefs: UserPreferences,
    viewModel: DralatoViewModel
) {
    item {
        SettingsCard("Educational Tips", currentFontSize) {
            TipsSwitchRow(currentFontSize, tipsEnabled, onTipsEnabledChange, userPrefs, viewModel).content()
        }
    }
}
