/*
 * Draws the header above the other-violation rows: a bold title with the count, then an 8 dp gap.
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

internal class OtherViolationsHeaderItem(
    private val otherPeers: List<PeerViolationRecord>
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Unlike the banned header, this title keeps the default text color and no hint line
        // follows it.
        Text(
            "Other Violations (${otherPeers.size})",
            style      = MaterialTheme.typography.titleMedium,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
        // Separates the header from the first row.
        Spacer(Modifier.height(8.dp))
    }
}
