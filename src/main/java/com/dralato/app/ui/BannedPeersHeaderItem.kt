/*
 * Draws the header above the banned rows: a bold title in the error color with the count, then a
 * hint, then spacing.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralato.app.network.PeerViolationRecord

internal class BannedPeersHeaderItem(
    private val bannedPeers: List<PeerViolationRecord>
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The count is bannedPeers.size as passed in, so an empty list shows (0).
        Text(
            "Banned Peers (${bannedPeers.size})",
            style      = MaterialTheme.typography.titleMedium,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            color      = MaterialTheme.colorScheme.error
        )
        // The hint text is fixed and does not change with the count.
        Text(
            "These peers are currently banned. Click 'Unban' to restore communication.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Leaves 8 dp between the header and the first row.
        Spacer(Modifier.height(8.dp))
    }
}
