/*
 * Shows a one-sentence summary of the hybrid mode's lock cycle as bodyMedium text, for use as a
 * lazy-list item body.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HybridModeSummary {

    val content: @Composable LazyItemScope.() -> Unit = {
        Text("Locks held for 2 minutes, then released for 1 minute, cycling continuously.", style = MaterialTheme.typography.bodyMedium)
    }
}
