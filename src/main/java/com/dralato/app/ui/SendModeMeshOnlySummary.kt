/*
 * Renders a one-sentence summary stating that mesh-only mode always routes through relays, even
 * when the recipient is nearby, in medium body style.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SendModeMeshOnlySummary {
    @Composable
    fun invoke(item: LazyItemScope) {
        return Text(
            text = "Messages sent through relay network only, never directly to recipient even when nearby.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
