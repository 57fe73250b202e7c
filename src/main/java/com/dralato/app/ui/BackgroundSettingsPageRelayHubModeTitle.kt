/*
 * Shows the bold "What is Relay Hub Mode?" heading in a lazy list item, sized by getBodyFontSize
 * with bodyMedium typography.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LazyItemScope.BackgroundSettingsPageRelayHubModeTitle(currentFontSize: String) {
    Text(
        "What is Relay Hub Mode?",
        fontSize = getBodyFontSize(currentFontSize),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium,
    )
}
