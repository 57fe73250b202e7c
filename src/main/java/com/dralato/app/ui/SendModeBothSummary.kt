/*
 * Renders a one-sentence summary of the combined send mode, which delivers directly to a nearby
 * recipient and also through the mesh as backup.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SendModeBothSummary {
    @Composable
    fun invoke(item: LazyItemScope) {
        return Text(
            text = "Messages sent both directly when recipient is nearby AND through mesh network as backup.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
