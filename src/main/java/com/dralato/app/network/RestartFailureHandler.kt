/*
 * Error callback for a session restart. It clears the manager's restart-in-progress flag,
 * classifies the error and lets only session failures count toward the retry cap. Radio-off and
 * permission-enforcement failures are only logged, and it always forwards the error to the caller
 * last.
 */
package com.dralato.app.network

import com.dralato.app.util.DebugLogger

class RestartFailureHandler(
    private val manager: WiFiAwareManager,
    private val onError: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(error: String) {
        // The flag is cleared before anything else, so a new restart can begin even if
        // classification or the caller's callback fails.
        manager.isSessionRestartInProgress = false
        // Any failure type not listed here is neither logged nor counted.
        when (manager.classifyRestartFailure(error)) {
            WiFiAwareManager.RestartFailureType.RADIO_OFF -> {
                DebugLogger.w(
                    "WiFiAwareManager",
                    "Restart failed (RADIO OFF) — not counting toward retry cap (${manager.consecutiveRestartFailures}/${manager.MAX_RESTART_ATTEMPTS}). Waiting for WiFi Aware availability broadcast to recover."
                )
            }

            WiFiAwareManager.RestartFailureType.PERMISSION_ENFORCEMENT -> {
                DebugLogger.w(
                    "WiFiAwareManager",
                    "Restart failed (PERMISSION ENFORCEMENT) — Samsung system service rejecting permissions despite app-level grant. Not counting toward retry cap (${manager.consecutiveRestartFailures}/${manager.MAX_RESTART_ATTEMPTS}). Will retry next maintenance window."
                )
            }

            WiFiAwareManager.RestartFailureType.SESSION_FAILURE -> {
                // This branch is the only one that raises consecutiveRestartFailures; for example,
                // a count of 2 becomes 3 before the log reads it.
                manager.consecutiveRestartFailures++
                DebugLogger.e(
                    "WiFiAwareManager",
                    "Restart failed (SESSION FAILURE): $error — incrementing failure count to ${manager.consecutiveRestartFailures}/${manager.MAX_RESTART_ATTEMPTS}"
                )
            }

            else -> Unit
        }
        // The caller's callback runs for every failure type, after the counter has been updated.
        onError(error)
    }
}
