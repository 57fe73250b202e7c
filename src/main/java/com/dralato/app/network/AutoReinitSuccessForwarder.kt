package com.dralato.app.network

import com.dralato.app.util.DebugLogger

/**
 * Success callback for automatic reinitialization: it clears the manager's restart failure
 * counter, logs the reset and then runs the caller's own success callback.
 */
class AutoReinitSuccessForwarder(
    private val manager: WiFiAwareManager,
    private val userSuccess: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The counter is cleared before the caller's callback runs, so that callback already sees
        // a zero count.
        manager.resetRestartFailureCounter()
        DebugLogger.i("WiFiAwareManager", "Auto-reinit succeeded - restart failure counter reset")
        userSuccess()
    }
}
