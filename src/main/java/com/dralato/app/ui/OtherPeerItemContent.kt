/*
 * Renders one row of other violations by index, passing ViolationRecordCard the record, a clear
 * action and the flag false.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralato.app.network.PeerViolationRecord

class OtherPeerItemContent(
    private val items: List<PeerViolationRecord>,
    private val peerToClear: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val record = items[index]
        // The action is kept across recompositions and rebuilt only when peerToClear or the record
        // changes; clicking it writes the record's key into peerToClear.
        val onClearPeer = remember(peerToClear, record) { ClearOtherPeerAction(record, peerToClear) }
        ViolationRecordCard(
            record,
            onClearPeer,
            false
        )
    }
}
