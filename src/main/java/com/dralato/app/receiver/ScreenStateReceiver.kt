/*
 * Reacts to the system screen-off and screen-on broadcasts by sending an action intent to
 * RelayForegroundService through startService and then sending a package-limited broadcast that
 * carries the new screen state as a boolean extra. On screen-off, between those two steps, it also
 * sends a LOCK_APP broadcast when both the app-lock and lock-on-screen-off preferences are set.
 * Each step has its own try/catch, so a failure in one is logged and the later steps still run. A
 * null context or intent, or any other action, ends handling after a log line.
 */
package com.dralato.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dralato.app.service.RelayForegroundService
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences

/**
 * Receiver for screen on/off events.
 *
 * Monitors device screen state changes and notifies RelayForegroundService.
 */
class ScreenStateReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ScreenStateReceiver"
        /**
         * Action name of the in-app broadcast built by broadcastScreenState, which carries
         * EXTRA_SCREEN_ON.
         */
        const val ACTION_SCREEN_STATE_CHANGED = "com.dralato.app.SCREEN_STATE_CHANGED"
        /**
         * Boolean extra on that broadcast: true after SCREEN_ON, false after SCREEN_OFF.
         */
        const val EXTRA_SCREEN_ON = "screen_on"
    }

    /**
     * Both parameters are nullable here, so each is checked before use; a null one logs an error
     * and returns without notifying anything.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        DebugLogger.i(TAG, "=== onReceive CALLED === context=${context != null}, intent=${intent != null}, action=${intent?.action}")

        if (context == null) {
            DebugLogger.e(TAG, "CRITICAL: onReceive called with NULL context!")
            return
        }

        if (intent == null) {
            DebugLogger.e(TAG, "CRITICAL: onReceive called with NULL intent!")
            return
        }

        DebugLogger.d(TAG, "Intent action: ${intent.action}")
        // Logs only the extra keys joined by commas, or the text null when the intent carries no
        // extras bundle.
        DebugLogger.d(TAG, "Intent extras: ${intent.extras?.keySet()?.joinToString()}")

        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> {
                DebugLogger.i(TAG, "✓ SCREEN_OFF broadcast received (Battery opt may be blocking if you don't see this)")
                handleScreenOff(context)
            }
            Intent.ACTION_SCREEN_ON -> {
                DebugLogger.i(TAG, "✓ SCREEN_ON broadcast received (Battery opt may be blocking if you don't see this)")
                handleScreenOn(context)
            }
            else -> {
                DebugLogger.w(TAG, "Unexpected action received: ${intent.action}")
            }
        }
    }

    /**
     * Steps run in a fixed order: service notification, then the lock check, then the state
     * broadcast, so any LOCK_APP broadcast is sent before the screen-off state broadcast.
     */
    private fun handleScreenOff(context: Context) {
        DebugLogger.i(TAG, "→ Processing SCREEN_OFF event...")

        // Notify service
        val serviceIntent = Intent(context, RelayForegroundService::class.java).apply {
            // RelayForegroundService learns of the event only from this action string; no extras
            // are added to the intent.
            action = "com.dralato.app.service.SCREEN_OFF"
        }

        try {
            // startService returns the started component's name, or null when no matching service
            // is found; it can also throw, for example when the app is not allowed to start
            // services from the background, and the catch below logs that.
            val result = context.startService(serviceIntent)
            if (result != null) {
                DebugLogger.i(TAG, "✓ Successfully notified RelayForegroundService: SCREEN_OFF")
            } else {
                DebugLogger.e(TAG, "✗ FAILED to start service (startService returned null)")
            }
        } catch (e: Exception) {
            DebugLogger.e(TAG, "✗ Exception notifying service about SCREEN_OFF", e)
        }

        // Check if app lock should engage when screen turns off
        try {
            // Kept in its own try so a failure while reading preferences or sending the lock
            // broadcast does not stop the state broadcast below.
            handleAppLockOnScreenOff(context)
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Failed to handle app lock", e)
        }

        // Also broadcast for MainActivity
        try {
            broadcastScreenState(context, false)
            DebugLogger.d(TAG, "Broadcast screen state to MainActivity")
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Failed to broadcast screen state", e)
        }
    }

    /**
     * Follows the same steps as handleScreenOff, with a different action string and extra value,
     * and with no app-lock check.
     */
    private fun handleScreenOn(context: Context) {
        DebugLogger.i(TAG, "→ Processing SCREEN_ON event...")

        // Notify service
        val serviceIntent = Intent(context, RelayForegroundService::class.java).apply {
            action = "com.dralato.app.service.SCREEN_ON"
        }

        try {
            val result = context.startService(serviceIntent)
            if (result != null) {
                DebugLogger.i(TAG, "✓ Successfully notified RelayForegroundService: SCREEN_ON")
            } else {
                DebugLogger.e(TAG, "✗ FAILED to start service (startService returned null)")
            }
        } catch (e: Exception) {
            DebugLogger.e(TAG, "✗ Exception notifying service about SCREEN_ON", e)
        }

        // Also broadcast for MainActivity
        try {
            broadcastScreenState(context, true)
            DebugLogger.d(TAG, "Broadcast screen state to MainActivity")
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Failed to broadcast screen state", e)
        }
    }

    private fun broadcastScreenState(context: Context, screenOn: Boolean) {
        val broadcastIntent = Intent(ACTION_SCREEN_STATE_CHANGED).apply {
            putExtra(EXTRA_SCREEN_ON, screenOn)
            // setPackage limits delivery to receivers inside this app's own package.
            setPackage(context.packageName) // Only broadcast to our app
        }
        context.sendBroadcast(broadcastIntent)
    }

    /**
     * Check if app lock should engage when screen turns off.
     * Only locks if BOTH conditions are true:
     * 1. App lock is enabled
     * 2. Lock on screen off is enabled
     *
     * Sends a LOCK_APP broadcast to MainActivity.
     */
    private fun handleAppLockOnScreenOff(context: Context) {
        val userPreferences = UserPreferences(context)

        // Both preferences must be true; with app lock on but lock-on-screen-off off, no lock
        // broadcast is sent.
        if (userPreferences.isAppLockEnabled && userPreferences.isLockOnScreenOffEnabled) {
            DebugLogger.d(TAG, "App lock enabled + lock on screen off enabled - triggering lock")

            // Broadcast to MainActivity to lock
            val lockIntent = Intent("com.dralato.app.LOCK_APP").apply {
                setPackage(context.packageName) // Only to our app
            }
            context.sendBroadcast(lockIntent)

            DebugLogger.d(TAG, "Sent LOCK_APP broadcast to MainActivity")
        }
    }
}
