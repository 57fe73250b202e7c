/*
 * Builds a callback that records a peer's confirmation of a chunk in the in-memory set for that
 * chunk hash, then persists it to the repository in a coroutine.
 */
package com.dralato.app.relay

import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.DebugLogger
import kotlinx.coroutines.launch
import java.util.Collections

internal fun RelayService.deliveryConfirmationHandler(): (String, String) -> Unit =
    { chunkHash, peerPublicKey ->
        val confirmedPeers = confirmedChunkDeliveries.getOrPut(chunkHash) {
            // The synchronized wrapper lets concurrent callbacks add peers safely, and the set
            // ignores a peer that confirms twice.
            Collections.synchronizedSet(linkedSetOf<String>())
        }
        confirmedPeers.add(peerPublicKey)
        scope.launch {
            val updatedRows = repository.markRelayDeliveryConfirmed(chunkHash, peerPublicKey)
            // Zero updated rows means nothing was stored, so nothing is logged.
            if (updatedRows > 0) {
                DebugLogger.d(
                    "RelayService",
                    "Persisted delivery confirmation for chunk ${chunkHash.take(12)}... from ...${DralatoProtocol.getShortHash(peerPublicKey)}"
                )
            }
        }
    }
