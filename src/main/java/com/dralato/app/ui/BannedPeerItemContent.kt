/*
 * Renders one banned row by index, passing ViolationRecordCard the record, a clear action and the
 * flag true.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralato.app.network.PeerViolationRecord

class BannedPeerItemContent(
    private val items: List<PeerViolationRecord>,
    private val peerToClear: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val record = items[index]
        // The action is kept across recompositions and rebuilt only when peerToClear or the record
        // changes; clicking it stores the record's key in peerToClear.
        val onClearPeer = remember(peerToClear, record) { ClearBannedPeerAction(record, peerToClear) }
        ViolationRecordCard(
            record,
            onClearPeer,
            true
        )
    }
}
