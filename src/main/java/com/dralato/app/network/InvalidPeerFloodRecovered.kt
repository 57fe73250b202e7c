/*
 * Success callback for a session restart caused by a flood of invalid peers; it logs the restart
 * and empties the manager's rejection timestamps and its invalid-handle deny cache.
 */
package com.dralato.app.network

import com.dralato.app.util.DebugLogger

class InvalidPeerFloodRecovered(private val manager: WiFiAwareManager) : () -> Unit {
    override fun invoke() {
        DebugLogger.i("WiFiAwareManager", "Session restarted successfully after invalid peer flood")
        DebugLogger.i("WiFiAware", "Session restart successful after invalid peer flood")
        manager.invalidPeerRejectionTimestamps.clear()
        manager.invalidHandleDenyCache.clear()
    }
}
