/*
 * Explains relay hub mode in one paragraph of body text within a lazy list item, sized by
 * getBodyFontSize.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.BackgroundSettingsPageRelayHubModeBody(currentFontSize: String) {
    Text(
        "Relay hub mode dedicates your device to forwarding messages across the mesh network. " +
            "This helps extend the network's reach and improves message delivery for others.",
        fontSize = getBodyFontSize(currentFontSize),
        style = MaterialTheme.typography.bodyMedium,
    )
}
