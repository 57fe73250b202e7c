/*
 * Shows the bold "Battery Concerns" heading inside a lazy list item, sized by getBodyFontSize from
 * the currentFontSize string and styled with bodyMedium typography.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LazyItemScope.BackgroundSettingsPageBatteryTitle(currentFontSize: String) {
    Text(
        "Battery Concerns",
        fontSize = getBodyFontSize(currentFontSize),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium,
    )
}
