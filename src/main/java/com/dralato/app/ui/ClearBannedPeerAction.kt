/*
 * Click handler that marks a banned record's peer for clearing by writing its public key into the
 * shared state.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.network.PeerViolationRecord

internal class ClearBannedPeerAction(
    private val record: PeerViolationRecord,
    private val peerToClear: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        peerToClear.value = record.peerPublicKey
    }
}
