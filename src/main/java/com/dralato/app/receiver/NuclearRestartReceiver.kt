package com.dralato.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dralato.app.service.RelayForegroundService
import com.dralato.app.util.DebugLogger

/**
 * Receiver for nuclear restart alarms.
 *
 * When the alarm fires, it requests a start of the foreground service.
 */
class NuclearRestartReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_NUCLEAR_RESTART = "com.dralato.app.action.NUCLEAR_RESTART"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action are dropped without starting the service.
        if (intent.action != ACTION_NUCLEAR_RESTART) {
            return
        }

        DebugLogger.i("NuclearRestart", "=== NUCLEAR RESTART: Alarm fired, relaunching app ===")

        // A failure to start the service is logged and swallowed, so the alarm broadcast never
        // crashes the process.
        try {
            // Start the foreground service
            RelayForegroundService.start(context)

            DebugLogger.i("NuclearRestart", "Foreground service start requested successfully")
        } catch (e: Exception) {
            DebugLogger.e("NuclearRestart", "Failed to restart foreground service", e)
        }
    }
}
