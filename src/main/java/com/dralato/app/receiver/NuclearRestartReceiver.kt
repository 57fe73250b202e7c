package com.dralato.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dralato.app.DralatoApplication
import com.dralato.app.util.DebugLogger

/**
 * Receiver for nuclear restart alarms.
 *
 * When the alarm fires, it rebuilds the services, which start the foreground service again.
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

        // A failure to bring the services up is logged and swallowed, so the alarm broadcast never
        // crashes the process.
        Thread {
            try {
                // Rebuild the services (Wi-Fi Aware session, relay, outbox); this also starts the
                // foreground service
                DralatoApplication.initializeServices(context)

                DebugLogger.i("NuclearRestart", "Services re-initialized successfully")
            } catch (e: Exception) {
                DebugLogger.e("NuclearRestart", "Failed to re-initialize services", e)
            }
        }.start()
    }
}
