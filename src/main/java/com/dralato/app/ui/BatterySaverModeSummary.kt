/*
 * Shows a one-sentence summary of the battery saver lock timing as bodyMedium text, packaged as a
 * lazy-list item body.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BatterySaverModeSummary {

    val content: @Composable LazyItemScope.() -> Unit = {
        Text("Locks held for 90 seconds every 4 minutes during maintenance windows only.", style = MaterialTheme.typography.bodyMedium)
    }
}
