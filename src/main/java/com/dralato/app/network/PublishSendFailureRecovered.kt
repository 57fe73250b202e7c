/*
 * Success callback for a publish-side restart after a flood of send failures; it logs the restart
 * and empties the manager's message-send failure timestamps, so failures are counted again from
 * none.
 */
package com.dralato.app.network

import com.dralato.app.util.DebugLogger

class PublishSendFailureRecovered(private val manager: WiFiAwareManager) : () -> Unit {
    override fun invoke() {
        DebugLogger.i("WiFiAwareManager", "Session restarted successfully after send failure flood")
        DebugLogger.i("WiFiAware", "Session restart successful after send failure flood")
        manager.messageSendFailureTimestamps.clear()
    }
}
