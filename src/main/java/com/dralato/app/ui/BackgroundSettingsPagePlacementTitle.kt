/*
 * Shows the bold "Strategic Placement" heading in a lazy list item, sized by getBodyFontSize from
 * the currentFontSize string with bodyMedium typography.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LazyItemScope.BackgroundSettingsPagePlacementTitle(currentFontSize: String) {
    Text(
        "Strategic Placement",
        fontSize = getBodyFontSize(currentFontSize),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium,
    )
}
