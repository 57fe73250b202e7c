/*
 * Builds a callback that launches a coroutine for each discovered peer and processes the relay
 * queue for that peer's key.
 */
package com.dralato.app.relay

import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.DebugLogger
import kotlinx.coroutines.launch

internal fun RelayService.peerDiscoveredHandler(): (String) -> Unit =
    { peerPublicKey ->
        scope.launch {
            DebugLogger.d("RelayService", "Peer ...${DralatoProtocol.getShortHash(peerPublicKey)} triggered targeted relay processing")
            processRelayQueue(peerPublicKey)
            // The outbox is notified after queue processing, and only when an outbox service is
            // set.
            outboxService?.onPeerDiscovered(peerPublicKey)
        }
    }
