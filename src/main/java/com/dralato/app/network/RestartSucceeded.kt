/*
 * Success callback for a session restart; it logs the earlier failure count, resets both the
 * failure counter and the restart-in-progress flag, and then runs the caller's callback.
 */
package com.dralato.app.network

import com.dralato.app.util.DebugLogger

class RestartSucceeded(
    private val manager: WiFiAwareManager,
    private val onSuccess: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The count is captured before the reset so the log shows how many failures came before
        // this success.
        val prevFailures = manager.consecutiveRestartFailures
        DebugLogger.i("WiFiAwareManager", "WiFi Aware session restart successful (failures were: $prevFailures)")
        manager.consecutiveRestartFailures = 0
        manager.isSessionRestartInProgress = false
        // The caller's callback runs only after both fields are reset.
        onSuccess()
    }
}
