package com.dralato.app.relay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.dralato.app.MainActivity
import com.dralato.app.R
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences

import java.util.Calendar

/**
 * Monitors overnight relay hub conditions and manages auto-enable/auto-disable countdown.
 *
 * When conditions are met (charging + in time window + setting enabled):
 * - If app in background: Show countdown notification
 * - If app in foreground: Send a broadcast so the app shows a countdown dialog
 *
 * After countdown completes, relay hub is automatically enabled.
 * When charging stops or time window ends, auto-enabled relay hub is disabled.
 *
 * Conditions for auto-enable:
 * - Overnight relay hub setting is enabled
 * - Device is charging
 * - Current time is within configured time window
 * - Relay hub is not already manually enabled
 *
 * Auto-disable when:
 * - Charging stops
 * - Time window ends
 * - Setting is disabled
 */
class OvernightRelayHubMonitor(private val context: Context) {

    companion object {
        const val ACTION_CANCEL_COUNTDOWN = "com.dralato.CANCEL_COUNTDOWN"
        const val ACTION_SHOW_COUNTDOWN_DIALOG = "com.dralato.SHOW_COUNTDOWN_DIALOG"
        const val ACTION_FROM_NOTIFICATION = "com.dralato.FROM_NOTIFICATION"
    }

    /** Optional StatsManager for relay statistics. */
    private var statsManager: StatsManager? = null

    private val userPrefs = UserPreferences(context)
    private val handler = Handler(Looper.getMainLooper())
    private val COUNTDOWN_DURATION_SECONDS = 10
    private val TIME_WINDOW_CHECK_INTERVAL_MS = 60 * 1000L // Check every 60 seconds
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val NOTIFICATION_ID_COUNTDOWN = 1003
    private val NOTIFICATION_ID_ACTIVE = 1002
    private val CHANNEL_ID = "overnight_relay_hub"

    /**
     * Compute overnight relay hub window duration in seconds from user settings.
     * Used to determine whether enough time has passed to count a successful relay when disabling.
     * Accounts for wrap-midnight windows (same logic as [isWithinTimeWindow]).
     */
    private fun computeWindowDurationSeconds(): Long {
        val startMin = userPrefs.getOvernightRelayHubStartHour() * 60 + userPrefs.getOvernightRelayHubStartMinute()
        val endMin = userPrefs.getOvernightRelayHubEndHour() * 60 + userPrefs.getOvernightRelayHubEndMinute()
        // Example: a window from 22:00 (1320) to 06:00 (360) gives (1440 - 1320) + 360 = 480
        // minutes. Equal start and end give 1440 minutes, a full day, while isWithinTimeWindow
        // treats equal bounds as the wrap branch and so as always inside.
        val durationMin = if (endMin > startMin) endMin - startMin else (1440 - startMin) + endMin
        return durationMin * 60L
    }

    private var countdownRunnable: Runnable? = null
    private var timeWindowCheckRunnable: Runnable? = null
    private var isMonitoring = false
    private var remainingSeconds = 0
    private var settingsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    init {
        createNotificationChannel()
    }
    
    /**
     * Create notification channel for relay hub
     */
    private fun createNotificationChannel() {
        // Creating a channel that already exists is allowed and does nothing, so calling this on
        // every construction is fine. The importance level is fixed once the channel is first
        // created.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Overnight Relay Hub",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for overnight relay hub activation and status"
        }
        notificationManager.createNotificationChannel(channel)
    }
    
    // Broadcast receiver for battery changes
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            DebugLogger.d("OvernightRelayHub", "Battery receiver onReceive: action=${intent?.action}")
            when (intent?.action) {
                Intent.ACTION_POWER_CONNECTED -> {
                    DebugLogger.i("OvernightRelayHub", "Power connected - new charging session, clearing dismissed flag")
                    // Clear the dismissed flag when power connects so a new charging session can auto-start.
                    userPrefs.setRelayHubUserDismissed(false)
                    checkAndEnableRelayHub()
                }
                Intent.ACTION_POWER_DISCONNECTED -> {
                    DebugLogger.i("OvernightRelayHub", "Power disconnected - cancelling countdown and disabling if auto")
                    // Clear the dismissed flag so the next charge session can start fresh.
                    userPrefs.setRelayHubUserDismissed(false)
                    // The countdown is cancelled before disabling so it cannot finish and
                    // re-enable the hub after power is gone.
                    cancelCountdown()
                    disableRelayHubIfAutoEnabled()
                }
                ACTION_CANCEL_COUNTDOWN -> {
                    DebugLogger.i("OvernightRelayHub", "Countdown cancelled by user")
                    userCancelledCountdown()
                }
            }
        }
    }
    
    /**
     * Start monitoring for overnight relay hub conditions
     */
    fun startMonitoring() {
        if (isMonitoring) return
        
        DebugLogger.d("OvernightRelayHub", "Starting monitoring")

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            // The cancel action shares this receiver so the notification's cancel button reaches
            // userCancelledCountdown.
            addAction(ACTION_CANCEL_COUNTDOWN)
        }
        ContextCompat.registerReceiver(context, batteryReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Listen for live preference changes so setting changes take effect immediately
        settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "overnight_relay_hub_enabled" -> {
                    if (userPrefs.isOvernightRelayHubEnabled()) {
                        DebugLogger.i("OvernightRelayHub", "Setting enabled - checking conditions immediately")
                        checkAndEnableRelayHub()
                        startTimeWindowCheck()
                    } else {
                        DebugLogger.i("OvernightRelayHub", "Setting disabled - stopping periodic check and disabling if auto")
                        stopTimeWindowCheck()
                        cancelCountdown()
                        disableRelayHubIfAutoEnabled()
                    }
                }
                "overnight_relay_hub_start_hour",
                "overnight_relay_hub_start_minute",
                "overnight_relay_hub_end_hour",
                "overnight_relay_hub_end_minute" -> {
                    // Time window changed mid-session — re-evaluate against the new hours.
                    if (userPrefs.isOvernightRelayHubEnabled()) {
                        // When charging and now inside the window, nothing is started here. The
                        // countdown waits for the next periodic check or a manual start.
                        if (isCharging()) {
                            if (isWithinTimeWindow()) {
                                DebugLogger.i("OvernightRelayHub", "Time window changed — now within window while charging; showing Relay Start button")
                            } else {
                                DebugLogger.i("OvernightRelayHub", "Time window changed — now outside window while charging; stopping relay")
                                cancelCountdown()
                                disableRelayHubIfAutoEnabled()
                            }
                        }
                        // If not charging, the next plug-in event will re-evaluate with the new hours.
                    }
                }
            }
        }
        // The listener works only if UserPreferences stores these keys in this same file. The
        // reference is kept in settingsListener so it can be unregistered in stopMonitoring.
        context.getSharedPreferences("dralato_prefs", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(settingsListener)

        isMonitoring = true

        // Clear a stale dismissed flag when monitoring starts while NOT charging.
        if (!isCharging() && userPrefs.isRelayHubUserDismissed()) {
            DebugLogger.i("OvernightRelayHub", "App started while not charging - clearing stale dismissed flag")
            userPrefs.setRelayHubUserDismissed(false)
        }

        // Receivers only report changes, so a device already charging at start needs this explicit
        // check.
        checkAndEnableRelayHub()   // immediate first check on app start
        if (userPrefs.isOvernightRelayHubEnabled()) {
            // Plug and unplug broadcasts do not fire when the clock crosses the window edges, so a
            // poll is needed to catch those.
            startTimeWindowCheck() // periodic checks catch time-window edges
        }
    }
    
    /**
     * Stop monitoring for conditions
     */
    fun stopMonitoring() {
        if (!isMonitoring) return
        
        DebugLogger.d("OvernightRelayHub", "Stopping monitoring")
        
        cancelCountdown()
        stopTimeWindowCheck()
        // Unregister live-settings listener
        settingsListener?.let { listener ->
            context.getSharedPreferences("dralato_prefs", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(listener)
            settingsListener = null
        }
        
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. It is ignored so stopMonitoring cannot crash on a second teardown path.
        try {
            context.unregisterReceiver(batteryReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver not registered, ignore
        }
        
        isMonitoring = false
    }
    
    /**
     * Check if we should enable relay hub and start countdown if conditions are met
     */
    fun checkAndEnableRelayHub() {
        if (!userPrefs.isOvernightRelayHubEnabled()) {
            DebugLogger.d("OvernightRelayHub", "Overnight relay hub not enabled in settings")
            return
        }

        if (userPrefs.isRelayHubUserDismissed()) {
            DebugLogger.d("OvernightRelayHub", "User dismissed relay hub this session, skipping auto-start")
            return
        }

        // Don't enable if relay hub is already manually enabled
        if (userPrefs.isRelayHubModeEnabled() && !userPrefs.isRelayHubAutoEnabled()) {
            DebugLogger.d("OvernightRelayHub", "Relay hub already manually enabled, not auto-enabling")
            return
        }

        if (!isCharging()) {
            DebugLogger.d("OvernightRelayHub", "Not charging, not enabling relay hub")
            cancelCountdown()
            disableRelayHubIfAutoEnabled()
            return
        }

        if (!isWithinTimeWindow()) {
            DebugLogger.d("OvernightRelayHub", "Outside time window, not enabling relay hub")
            cancelCountdown()
            disableRelayHubIfAutoEnabled()
            return
        }

        // All conditions met - start countdown if not already enabled
        if (!userPrefs.isRelayHubModeEnabled()) {
            startCountdown()
        }
    }
    
    /**
     * Disable an auto-enabled relay hub when the user opens the app from the launcher.
     * Unlike [disableRelayHubIfAutoEnabled] this does NOT call [cancelCountdown].
     */
    fun disableOnLauncherOpen() {
        // Unlike disableRelayHubIfAutoEnabled, this checks only the auto flag and records no
        // overnight-completion stat, only uptime.
        if (userPrefs.isRelayHubAutoEnabled()) {
            DebugLogger.i("OvernightRelayHub", "App opened via launcher, disabling auto-enabled relay hub")
            // Same stats tracking as disableRelayHubIfAutoEnabled()
            statsManager?.increment(
                StatKey.TOTAL_RELAY_UPTIME_SECONDS,
                userPrefs.consumeRelayHubUptimeSeconds()
            )
            userPrefs.setRelayHubModeEnabled(false)
            userPrefs.setRelayHubAutoEnabled(false)
            // Dismiss the countdown and the "relay active" notifications
            notificationManager.cancel(NOTIFICATION_ID_COUNTDOWN)
            notificationManager.cancel(NOTIFICATION_ID_ACTIVE)
        }
    }

    /**
     * Disable relay hub if it was auto-enabled (called when conditions no longer met)
     */
    fun disableRelayHubIfAutoEnabled() {
        // Only a hub that this monitor turned on is disabled. A hub the user enabled manually has
        // the auto flag false and is left running.
        if (userPrefs.isRelayHubModeEnabled() && userPrefs.isRelayHubAutoEnabled()) {
            DebugLogger.i("OvernightRelayHub", "Disabling auto-enabled relay hub")

            // Count a completed overnight relay if the window has ended and the hub ran
            // for nearly the whole window (five-minute grace).
            if (!isWithinTimeWindow()) {
                val startTime = userPrefs.getRelayHubStartTime()
                // A start time of zero or less is treated as never recorded, and the completion
                // stat is skipped rather than computed from the epoch.
                if (startTime > 0) {
                    val elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000L
                    // The 300-second grace means an 8-hour window (28800 s) counts as completed
                    // once the hub ran at least 28500 s. This is only evaluated after the window
                    // has ended, so a shutdown inside the window never counts.
                    if (elapsedSeconds >= (computeWindowDurationSeconds() - 300L)) {
                        statsManager?.onOvernightRelayCompleted()
                    }
                }
            }
            // Accumulate uptime into the stats.
            statsManager?.increment(
                StatKey.TOTAL_RELAY_UPTIME_SECONDS,
                userPrefs.consumeRelayHubUptimeSeconds()
            )

            userPrefs.setRelayHubModeEnabled(false)
            userPrefs.setRelayHubAutoEnabled(false)
            notificationManager.cancel(NOTIFICATION_ID_ACTIVE)
        }
    }
    
    /**
     * Get remaining countdown seconds (for UI display)
     */
    fun getRemainingCountdownSeconds(): Int = remainingSeconds

    fun setStatsManager(sm: StatsManager) {
        statsManager = sm
    }

    /**
     * Start overnight relay manually.
     * Clears dismissed flag and checks conditions immediately.
     */
    fun startManual() {
        DebugLogger.i("OvernightRelayHub", "Manual start requested - clearing dismissed flag")
        // Manual start overrides a dismissal, but all other conditions (setting, charging, window)
        // must still hold for the countdown to begin.
        userPrefs.setRelayHubUserDismissed(false)
        // Call checkAndEnableRelayHub immediately (not waiting for next periodic check)
        checkAndEnableRelayHub()
    }

    /**
     * Check if current time is within the configured overnight window
     */
    private fun isWithinTimeWindow(): Boolean {
        val calendar = Calendar.getInstance()
        val currentMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        
        val startHour = userPrefs.getOvernightRelayHubStartHour()
        val startMinute = userPrefs.getOvernightRelayHubStartMinute()
        val endHour = userPrefs.getOvernightRelayHubEndHour()
        val endMinute = userPrefs.getOvernightRelayHubEndMinute()
        
        val startMinutes = startHour * 60 + startMinute
        val endMinutes = endHour * 60 + endMinute
        
        DebugLogger.d("OvernightRelayHub", "Time check: current=${currentMinutes}min, window=${startMinutes}-${endMinutes}min")
        
        // Equal start and end fall to the else branch, where every minute matches, so the window
        // covers the whole day.
        return if (startMinutes < endMinutes) {
            // Normal range (e.g., 8:00 AM to 6:00 PM)
            currentMinutes in startMinutes until endMinutes
        } else {
            // Spans midnight (e.g., 10:00 PM to 8:00 AM)
            currentMinutes >= startMinutes || currentMinutes < endMinutes
        }
    }
    
    /**
     * Check if device is currently charging
     */
    private fun isCharging(): Boolean {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED only returns the last
        // battery intent. Nothing is registered, and a missing intent counts as not charging.
        val batteryStatus = context.registerReceiver(null, intentFilter)
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery still on the charger counts as charging, so a phone that reaches 100%
        // overnight keeps the hub running.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
               status == BatteryManager.BATTERY_STATUS_FULL
    }
    
    /**
     * Check if app is in foreground
     */
    private fun isAppInForeground(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        // A null process list is treated as background, so the countdown falls back to the
        // notification.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        
        for (appProcess in appProcesses) {
            if (appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                appProcess.processName == packageName) {
                return true
            }
        }
        return false
    }
    
    /**
     * Start the countdown timer
     */
    private fun startCountdown() {
        // A repeated start would otherwise leave two runnables decrementing the same counter and
        // finishing in half the time.
        cancelCountdown() // Clear any existing countdown

        remainingSeconds = COUNTDOWN_DURATION_SECONDS
        DebugLogger.i("OvernightRelayHub", "Starting countdown: $remainingSeconds seconds")

        // Check if app is in foreground
        if (isAppInForeground()) {
            // App in foreground - send broadcast to show dialog
            DebugLogger.d("OvernightRelayHub", "App in foreground, sending dialog broadcast")
            val intent = Intent(ACTION_SHOW_COUNTDOWN_DIALOG).apply {
                // Limiting the broadcast to this package keeps the dialog trigger from reaching
                // other apps.
                setPackage(context.packageName)
            }
            context.sendBroadcast(intent)
        } else {
            // App in background - show notification
            DebugLogger.d("OvernightRelayHub", "App in background, showing countdown notification")
            showCountdownNotification()
        }

        // Start countdown runnable
        countdownRunnable = object : Runnable {
            override fun run() {
                // The runnable fires immediately and then once a second, so enableRelayHub runs
                // about COUNTDOWN_DURATION_SECONDS seconds after the start. remainingSeconds drops
                // from 10 to 0 before the final pass.
                if (remainingSeconds > 0) {
                    remainingSeconds--
                    handler.postDelayed(this, 1000) // Check every second
                } else {
                    // Countdown complete - enable relay hub
                    enableRelayHub()
                }
            }
        }
        handler.post(countdownRunnable!!)
    }

    /**
     * Show countdown notification (shown when app is in background).
     */
    private fun showCountdownNotification() {
        // Intent to open MainActivity
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(ACTION_FROM_NOTIFICATION, true)
        }
        // Both notifications use request code 0 with the same MainActivity intent, so
        // FLAG_UPDATE_CURRENT makes them share and refresh one PendingIntent.
        val openPendingIntent = PendingIntent.getActivity(
            context, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Cancel action; the broadcast is handled by batteryReceiver.
        val cancelIntent = Intent(ACTION_CANCEL_COUNTDOWN)
        // FLAG_IMMUTABLE is used because the cancel intent carries nothing that needs filling in
        // later.
        val cancelPendingIntent = PendingIntent.getBroadcast(
            context, 0, cancelIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID).run {
            setSmallIcon(R.drawable.ic_launcher_foreground)
            setContentTitle("Overnight Relay Hub Starting...")
            setContentText("Starting in $COUNTDOWN_DURATION_SECONDS seconds")
            setPriority(Notification.PRIORITY_HIGH)
            setCategory(Notification.CATEGORY_STATUS)
            setOngoing(true)
            setAutoCancel(false)
            setContentIntent(openPendingIntent)
            addAction(NotificationCompat.Action(R.drawable.ic_launcher_foreground, "Cancel", cancelPendingIntent))
            build()
        }

        notificationManager.notify(NOTIFICATION_ID_COUNTDOWN, notification)
    }
    
    /**
     * Enable relay hub and update preferences.
     * Shows a persistent "Relay Hub Active" notification.
     */
    private fun enableRelayHub() {
        DebugLogger.i("OvernightRelayHub", "Countdown complete, enabling relay hub")

        userPrefs.setRelayHubModeEnabled(true)
        userPrefs.setRelayHubAutoEnabled(true)

        // Cancel the "starting..." countdown notification
        notificationManager.cancel(NOTIFICATION_ID_COUNTDOWN)

        // Show persistent "Relay Hub Active" notification
        showActiveHubNotification()
    }

    /**
     * Show/update the persistent "Acting as Relay Hub" notification.
     * Tapping this notification opens MainActivity.
     */
    private fun showActiveHubNotification() {
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Signal to MainActivity that it was opened from this notification.
            putExtra(ACTION_FROM_NOTIFICATION, true)
        }
        val openPendingIntent = PendingIntent.getActivity(
            context, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID).run {
            setSmallIcon(R.drawable.ic_launcher_foreground)
            setContentTitle("Acting as Relay Hub")
            setContentText("Tap to view relay hub display")
            setPriority(Notification.PRIORITY_LOW)
            setCategory(Notification.CATEGORY_STATUS)
            setOngoing(true)
            setAutoCancel(false)
            setContentIntent(openPendingIntent)
            build()
        }

        notificationManager.notify(NOTIFICATION_ID_ACTIVE, notification)
    }

    /**
     * Cancel countdown (do not enable relay hub)
     */
    fun cancelCountdown() {
        // removeCallbacks needs the same Runnable instance that was posted, which is why the
        // reference is kept until cancel.
        countdownRunnable?.let {
            handler.removeCallbacks(it)
            countdownRunnable = null
        }
        // Resetting to zero makes getRemainingCountdownSeconds report no countdown after any
        // cancel.
        remainingSeconds = 0
        
        // Cancel the countdown notification so it doesn't linger after power disconnect
        notificationManager.cancel(NOTIFICATION_ID_COUNTDOWN)
        
        DebugLogger.d("OvernightRelayHub", "Countdown cancelled")
    }
    
    /**
     * Start periodic time window checking while relay hub setting is enabled.
     * Catches time-window edges (e.g. charger plugged in exactly at window start/end).
     * Only called when the overnight relay hub setting is enabled.
     */
    private fun startTimeWindowCheck() {
        stopTimeWindowCheck()
        timeWindowCheckRunnable = object : Runnable {
            override fun run() {
                // This guard ends the chain if monitoring stopped while a post was pending. The
                // runnable reposts only after this check.
                if (!isMonitoring) return
                DebugLogger.d("OvernightRelayHub", "Periodic time-window check triggered")
                checkAndEnableRelayHub()
                handler.postDelayed(this, TIME_WINDOW_CHECK_INTERVAL_MS)
            }
        }
        // The first poll is delayed a full interval because startMonitoring and the settings
        // listener already ran an immediate check.
        handler.postDelayed(timeWindowCheckRunnable!!, TIME_WINDOW_CHECK_INTERVAL_MS)
    }

    /**
     * Stop periodic time window checking (called when setting is disabled or monitoring stops)
     */
    private fun stopTimeWindowCheck() {
        timeWindowCheckRunnable?.let {
            handler.removeCallbacks(it)
            timeWindowCheckRunnable = null
        }
    }

    /**
     * Called when user cancels the countdown via dialog or notification.
     * Sets a dismiss flag that blocks future auto-starts until the flag is cleared
     * (e.g. by the [Intent.ACTION_POWER_CONNECTED] handler).
     * Use [cancelCountdown] for programmatic cancels (charging stops, time window ends).
     */
    fun userCancelledCountdown() {
        DebugLogger.i("OvernightRelayHub", "User cancelled countdown - suppressing auto-start for this session")
        // The flag is persisted through userPrefs, so the dismissal survives a restart until power
        // is connected, startManual is called, or monitoring starts while not charging.
        userPrefs.setRelayHubUserDismissed(true)
        cancelCountdown()
    }
}
