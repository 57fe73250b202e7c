/*
 * Builds the Wi-Fi Aware message callback, which handles each message in a coroutine. It drops
 * echoes of this device's own key, passes the rest to reassembly and hands each complete message
 * with its original chunk hash to handleIncomingMessage.
 */
package com.dralato.app.relay

import android.net.wifi.aware.PeerHandle
import com.dralato.app.util.DebugLogger
import kotlinx.coroutines.launch

internal fun RelayService.peerMessageHandler(): (PeerHandle, ByteArray) -> Unit =
    { peerHandle, message ->
        scope.launch {
            val peer = wifiAwareManager.getPeerByHandle(peerHandle)
            val peerPublicKey = peer?.devicePublicKey
            // An unknown peer or a missing key gives null, so those messages still reach
            // reassembly.
            if (peerPublicKey != null && peerPublicKey == cryptoManager.getPublicKeyString()) {
                DebugLogger.d("RelayService", "Self-echo filter (early): Dropping message from self before processing")
                return@launch
            }

            val reassembled = reassembleIfChunked(peerHandle, message)
            // A null result means there is no complete message yet, so nothing is handled.
            if (reassembled != null) {
                handleIncomingMessage(peerHandle, reassembled.messageBytes, reassembled.originalChunkHash)
            }
        }
    }
