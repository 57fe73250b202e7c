package com.dralato.app.relay

import com.dralato.app.util.DebugLogger

/**
 * Notify that a new relay message has been stored
 */
suspend fun RelayService.checkPeersAfterStore() {
    DebugLogger.d("RelayService", "New relay message stored - checking for available peers")
    // Runs the queue straight away, so a freshly stored message can go to any peer already in
    // reach.
    processRelayQueue()
}
