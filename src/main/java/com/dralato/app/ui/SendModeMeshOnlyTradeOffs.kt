/*
 * Renders the drawbacks of mesh-only sending as a single bulleted string.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SendModeMeshOnlyTradeOffs {
    @Composable
    fun invoke(item: LazyItemScope) {
        // The error color sets these trade-offs apart from the neutral benefits text while keeping
        // the bodyMedium size used by the sibling texts.
        return Text(
            text = "Trade-offs:\n• Always uses mesh even when direct delivery is faster\n• Depends on network of relay nodes\n• May have longer delivery times",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
