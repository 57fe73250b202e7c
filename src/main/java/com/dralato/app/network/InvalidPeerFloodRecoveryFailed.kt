/*
 * A shared error callback that logs a failed session restart after an invalid peer flood to both
 * log tags.
 */
package com.dralato.app.network

import com.dralato.app.util.DebugLogger

object InvalidPeerFloodRecoveryFailed : (String) -> Unit by { error ->
    DebugLogger.e("WiFiAwareManager", "Failed to restart session after invalid peer flood: $error")
    DebugLogger.e("WiFiAware", "Session restart failed: $error")
}
