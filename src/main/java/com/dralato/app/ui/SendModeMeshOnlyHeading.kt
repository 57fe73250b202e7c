/*
 * Renders the bold, primary-colored heading for the mesh-only send mode, styled the same way as
 * the combined mode heading.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object SendModeMeshOnlyHeading {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Only the label differs from that heading, so a styling change has to be made in both
        // places to keep them consistent.
        return Text(
            text = "Mesh Only",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
