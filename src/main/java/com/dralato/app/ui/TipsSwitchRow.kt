/*
 * Draws a full-width row that pairs the tips label with a switch, spaced to opposite ends and
 * centred vertically. The switch shows tipsEnabled as passed in and hands every toggle to
 * TipsEnabledChange, which updates both the caller's state and the stored preference.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dralato.app.util.UserPreferences

internal class TipsSwitchRow(
    private val currentFontSize: String,
    private val tipsEnabled: Boolean,
    private val onTipsEnabledChange: (Boolean) -> Unit,
    private val userPrefs: UserPreferences,
    private val viewModel: DralatoViewModel
) {
    @Composable
    fun content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label size comes from getBodyFontSize applied to currentFontSize, as in the
            // achievements row.
            Text("Show helpful tips throughout the app", fontSize = getBodyFontSize(currentFontSize))
            Switch(checked = tipsEnabled, onCheckedChange = TipsEnabledChange(onTipsEnabledChange, userPrefs, viewModel))
        }
    }
}
