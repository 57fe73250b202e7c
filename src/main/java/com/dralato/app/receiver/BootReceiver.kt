/*
 * Starts the app's services after the device finishes booting, but only when onboarding is marked
 * complete, a username and its signature are both stored, and fine location permission is granted.
 * Each failed check logs a reason and returns without starting anything. When every check passes,
 * DralatoApplication.initializeServices runs on a new background thread, so onReceive returns at
 * once, and any exception from that call is logged instead of escaping the thread.
 */
package com.dralato.app.receiver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.dralato.app.DralatoApplication
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences

/**
 * Receives device boot completion to automatically start DralaTo services
 * after user has completed onboarding and granted required permissions.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast action other than boot completion is ignored, so nothing else can
        // trigger the auto-start path.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }

        DebugLogger.d("BootReceiver", "Device boot completed, checking if DralaTo services should start")

        // Check if onboarding is complete and permissions are granted
        val userPreferences = UserPreferences(context)
        val isOnboardingComplete = userPreferences.isOnboardingComplete()
        val username = userPreferences.getUsername()
        val usernameSignature = userPreferences.getUsernameSignature()

        // All three values must be present: a completed onboarding flag with a missing username or
        // signature still skips auto-start.
        if (!isOnboardingComplete || username == null || usernameSignature == null) {
            DebugLogger.d("BootReceiver", "Onboarding not complete, skipping auto-start")
            return
        }

        // Verify required permissions are granted
        val hasLocationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 11 and below
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

        // Without fine location permission the services are not started at boot, and nothing here
        // retries later; starting them then depends on the user opening the app.
        if (!hasLocationPermission) {
            DebugLogger.w("BootReceiver", "Location permissions not granted, skipping auto-start. User must open app to grant permissions.")
            return
        }

        DebugLogger.d("BootReceiver", "Onboarding complete and permissions granted, initializing services")

        // Run initialization on a background thread
        Thread {
            // Initialization runs off the broadcast thread, and its failures are caught here so
            // they are only logged and never reach the thread's uncaught-exception path.
            try {
                DralatoApplication.initializeServices(context)

                DebugLogger.d("BootReceiver", "DralaTo services initialized successfully")
            } catch (e: Exception) {
                DebugLogger.e("BootReceiver", "Error initializing DralaTo services", e)
            }
        }.start()
    }
}
