/*
 * Listens for WiFi Aware state-change broadcasts and schedules an automatic reinitialization when
 * Aware becomes available while the manager is neither initialized nor holding a session. It
 * reuses the manager's pending initialization callbacks and falls back to logging-only callbacks
 * when there are none. It wraps them so that success also resets the restart failure counter, and
 * it runs manager.initialize through the manager's handler one second later.
 */
package com.dralato.app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dralato.app.util.DebugLogger

class StateChangeReceiver(
    private val manager: WiFiAwareManager
) : BroadcastReceiver() {
    private fun initializeFromReceiver(successCallback: () -> Unit, errorCallback: (String) -> Unit) {
        manager.initialize(successCallback, errorCallback)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent gives a null action, so the broadcast is ignored.
        if (intent?.action == "android.net.wifi.aware.action.WIFI_AWARE_STATE_CHANGED") {
            // If the platform manager is null, Aware is treated as unavailable.
            val isAvailable = manager.wifiAwareManager?.isAvailable == true
            DebugLogger.d(
                "WiFiAwareManager",
                "WiFi Aware state changed: available=$isAvailable, isInitialized=${manager.isInitialized}"
            )

            // All three conditions must hold; an existing session or an initialized manager skips
            // reinitialization.
            if (isAvailable && !manager.isInitialized && manager.wifiAwareSession == null) {
                DebugLogger.i("WiFiAwareManager", "WiFi Aware now available - auto-reinitializing...")
                DebugLogger.i("WiFiAware", "Auto-reinitializing after WiFi Aware became available")

                val (userSuccess, userError) =
                    manager.pendingInitCallbacks ?: (AutoReinitSuccessLogger to AutoReinitFailureLogger)
                val successCallback = AutoReinitSuccessForwarder(manager, userSuccess)
                val errorCallback = AutoReinitErrorForwarder(userError)

                // The initialization is delayed by 1000 ms on the manager's handler instead of
                // running inside onReceive.
                manager.handler.postDelayed({ initializeFromReceiver(successCallback, errorCallback) }, 1000L)
            }
        }
    }
}
