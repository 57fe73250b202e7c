/*
 * Renders the relay hub placement advice as one multi-line body Text in a lazy list item, without
 * the bold weight the headings use.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.BackgroundSettingsPagePlacementBody(currentFontSize: String) {
    // The \n separators in the concatenated string make Text break lines, so each bullet starts on
    // its own line.
    Text(
        "For best results, place relay hubs in:\n" +
            "• High-traffic areas (cafes, libraries, transit hubs)\n" +
            "• Central locations in your community\n" +
            "• Areas where people gather regularly",
        fontSize = getBodyFontSize(currentFontSize),
        style = MaterialTheme.typography.bodyMedium,
    )
}
