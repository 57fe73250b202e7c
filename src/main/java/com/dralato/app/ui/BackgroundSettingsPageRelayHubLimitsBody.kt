/*
 * Lists the relay hub mode limits as bulleted body text in a lazy list item, sized by
 * getBodyFontSize.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.BackgroundSettingsPageRelayHubLimitsBody(currentFontSize: String) {
    // The counts and rate below are literal text only; nothing in this function computes or
    // enforces them.
    Text(
        "• Forwards to 30 devices instead of 10\n" +
            "• Cannot send your own messages\n" +
            "• Rate limited to 100 messages/minute\n" +
            "• Shows stats display with rotation option",
        fontSize = getBodyFontSize(currentFontSize),
        style = MaterialTheme.typography.bodyMedium,
    )
}
