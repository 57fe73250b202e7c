/*
 * Keeps the app running as a foreground service that holds wake and WiFi locks according to the
 * reliability mode and runs a periodic maintenance window for the WiFi Aware session and relay
 * queue. Companion helpers send intents that onStartCommand dispatches by action on the main
 * thread. One KEEP_ALIVE alarm, always built from the same PendingIntent, calls
 * performMaintenanceWindow, which schedules the next alarm, so the loop runs until stop, destroy
 * or a mode change cancels it. Screen, casting and mode events read backgroundReliability from
 * UserPreferences and share acquireLocks and releaseLocks, whose wakeLock and wifiLock fields are
 * the only record of held locks.
 */
package com.dralato.app.service

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.dralato.app.DralatoApplication
import com.dralato.app.MainActivity
import com.dralato.app.R
import com.dralato.app.network.ConnectionState
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.receiver.NuclearRestartReceiver
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the app running in the background so that the
 * device keeps discovering peers and relaying messages while not actively in use.
 *
 * Periodic maintenance is driven by AlarmManager (KEEP_ALIVE), and wake/WiFi locks
 * are managed according to the user's Background Reliability mode.
 */
class RelayForegroundService : Service() {

    /**
     * Holds the intent actions, lock tags and static helpers that work without a service instance;
     * isServiceRunning lives here so recreateNotificationIfRunning can read it from any context in
     * the same process.
     */
    companion object {
        /**
         * Every startForeground call passes this same id, so each call replaces the ongoing
         * notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 1001
        /**
         * The tags identify these locks in system power diagnostics; the continuous and the timed
         * acquire paths both use the same tags.
         */
        private const val WAKE_LOCK_TAG = "Dralato:RelayWakeLock"
        private const val WIFI_LOCK_TAG = "Dralato:RelayWifiLock"

        /** Volatile for cross-thread visibility */
        @Volatile
        private var isServiceRunning = false

        /**
         * onStartCommand compares against these actions; an intent with any other action, or the
         * null intent of a sticky restart, matches no branch and changes nothing.
         */
        const val ACTION_START = "com.dralato.app.service.START"
        const val ACTION_STOP = "com.dralato.app.service.STOP"
        const val ACTION_KEEP_ALIVE = "com.dralato.app.service.KEEP_ALIVE"
        const val ACTION_SCREEN_ON = "com.dralato.app.service.SCREEN_ON"
        const val ACTION_SCREEN_OFF = "com.dralato.app.service.SCREEN_OFF"
        const val ACTION_MESSAGE_ACTIVITY = "com.dralato.app.service.MESSAGE_ACTIVITY"
        const val ACTION_RELAY_HUB_MODE_CHANGED = "com.dralato.app.service.RELAY_HUB_MODE_CHANGED"
        const val ACTION_BACKGROUND_RELIABILITY_CHANGED = "com.dralato.app.service.BACKGROUND_RELIABILITY_CHANGED"
        const val ACTION_RECREATE_NOTIFICATION = "com.dralato.app.service.RECREATE_NOTIFICATION"

        // Nuclear option for SUBSCRIBE session recovery
        private const val NUCLEAR_RESTART_REQUEST_CODE = 9999
        /**
         * This is the gap between the kill in triggerNuclearRestart and the alarm that starts the
         * app again; it is added to wall-clock time because the alarm uses RTC_WAKEUP.
         */
        private const val NUCLEAR_RESTART_DELAY_MS = 5000L  // 5 seconds

        /**
         * startForegroundService obliges the service to call startForeground soon after it starts;
         * the ACTION_START branch of onStartCommand does that before anything else.
         */
        fun start(context: Context) {
            val intent = Intent(context, RelayForegroundService::class.java).apply {
                action = ACTION_START
            }
            context.startForegroundService(intent)
        }

        /**
         * stopService ends the service without delivering this intent to onStartCommand, so the
         * ACTION_STOP branch does not run for this call; onDestroy then cancels the keep-alive
         * alarm and unregisters the listeners.
         */
        fun stop(context: Context) {
            val intent = Intent(context, RelayForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            context.stopService(intent)
        }

        /**
         * Asks a running service to post its notification again.
         * Does nothing if the service is not running.
         */
        fun recreateNotificationIfRunning(context: Context) {
            // isServiceRunning is set only in the ACTION_START branch and cleared in onDestroy,
            // and as a static field it also reads false in a fresh process, so a service that is
            // not running is not started just to post a notification.
            if (isServiceRunning) {
                DebugLogger.d("RelayForegroundService", "Service is running - recreating notification")
                val intent = Intent(context, RelayForegroundService::class.java).apply {
                    action = ACTION_RECREATE_NOTIFICATION
                }
                // startService can throw when the app is not allowed to start services in its
                // current state, so the failure is logged and the notification stays as it was.
                try {
                    context.startService(intent)
                } catch (e: Exception) {
                    DebugLogger.e("RelayForegroundService", "Failed to recreate notification", e)
                }
            } else {
                DebugLogger.d("RelayForegroundService", "Service is not running - skipping notification recreation")
            }
        }

        // ========== Permission Checking ==========

        fun isIgnoringBatteryOptimizations(context: Context): Boolean {
            // Returns true when the user has exempted this package from Doze and App Standby
            // restrictions; acquireLocks only logs a warning when it is false.
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }

        fun canScheduleExactAlarms(context: Context): Boolean {
            // Exact alarms need no special access before Android 12, so older versions report
            // true; from Android 12 the user can toggle the access at any time, which is why
            // scheduleNextMaintenance checks it again at each scheduling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                return alarmManager.canScheduleExactAlarms()
            }
            return true
        }

        // ========== Settings Requests ==========

        /**
         * Opens the system dialog to request battery optimization exemption.
         * This allows the app to run in the background indefinitely.
         */
        fun requestBatteryOptimizationExemption(context: Context) {
            // First tries the per-package exemption dialog, which needs the package URI; if
            // starting it throws, falls back to the general battery optimization list, where the
            // user has to find the app by hand.
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    // NEW_TASK is required because the context passed in may be an Application or
                    // Service rather than an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                DebugLogger.e("RelayForegroundService", "Failed to request battery optimization exemption", e)
                // Fallback: open battery optimization settings
                try {
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (e2: Exception) {
                    DebugLogger.e("RelayForegroundService", "Failed to open battery settings", e2)
                }
            }
        }

        /**
         * Opens the system settings for the user to grant exact alarm permission.
         * Only applies on Android 12+.
         */
        fun requestExactAlarmPermission(context: Context) {
            // Below Android 12 there is no exact alarm permission to grant, so the call does
            // nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.parse("package:${context.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (e: Exception) {
                    DebugLogger.e("RelayForegroundService", "Failed to request exact alarm permission", e)
                    // The retry sends the same settings action without the package URI, so the
                    // system can show its generic screen if the package-specific one failed to
                    // open.
                    try {
                        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    } catch (e2: Exception) {
                        DebugLogger.e("RelayForegroundService", "Failed to open alarm settings", e2)
                    }
                }
            }
        }

        // ========== Nuclear Option ==========

        /**
         * Triggers the nuclear option for SUBSCRIBE session recovery.
         *
         * The nuclear option:
         * 1. Schedules an alarm that fires NuclearRestartReceiver 5s later
         * 2. Kills the current process
         * 3. The alarm then restarts the app cleanly, which re-initializes
         *    the WiFi Aware session
         */
        fun triggerNuclearRestart(context: Context) {
            DebugLogger.e("NuclearRestart", "=== NUCLEAR OPTION TRIGGERED ===")
            DebugLogger.e("NuclearRestart", "Scheduling restart alarm in 5s, then killing process")

            // Schedule restart via AlarmManager using a broadcast
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The restart is delivered as an explicit broadcast to NuclearRestartReceiver;
            // AlarmManager holds the PendingIntent outside this process, so the alarm survives the
            // kill below.
            val intent = Intent(context, NuclearRestartReceiver::class.java).apply {
                action = "com.dralato.app.action.NUCLEAR_RESTART"
            }

            // Example: when called at wall-clock time t, the alarm targets t + 5000 ms; with only
            // inexact alarms available, the system may deliver it later.
            val restartTime = System.currentTimeMillis() + NUCLEAR_RESTART_DELAY_MS
            // The fixed request code together with FLAG_UPDATE_CURRENT makes a second trigger
            // before the first fires produce an equal PendingIntent, so AlarmManager replaces the
            // pending restart instead of stacking two.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                NUCLEAR_RESTART_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Use exact alarm when available, otherwise fall back to inexact
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                // The AllowWhileIdle variants let the alarm fire during Doze; the exact one is
                // used only on Android 12+ with exact alarm access, because calling it there
                // without access throws, and older versions take the inexact branch.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restartTime, pendingIntent)
                DebugLogger.e("NuclearRestart", "Scheduled EXACT restart alarm")
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restartTime, pendingIntent)
                DebugLogger.e("NuclearRestart", "Scheduled INEXACT restart alarm (exact alarms not available)")
            }

            // Kill our own process - the alarm will restart us
            val pid = android.os.Process.myPid()
            DebugLogger.e("NuclearRestart", "Killing process NOW (PID: $pid)")

            // killProcess on our own pid ends the process, so nothing after this line runs; every
            // static and instance field, including isServiceRunning, starts fresh in the restarted
            // process.
            android.os.Process.killProcess(pid)
        }
    }

    /**
     * Null means this instance holds no lock object; acquireLocks creates a lock only when its
     * field is null, and releaseLocks always nulls both fields, so a field must be cleared before
     * a new lock can be made through acquireLocks.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Kept so that onDestroy can unregister the same receiver object that onCreate registered.
     */
    private var screenStateReceiver: BroadcastReceiver? = null

    // Track last health check time for keep-alive validation
    @Volatile private var lastHealthCheckTime = 0L

    // Time of the last recorded message activity
    @Volatile private var lastMessageActivityTime = 0L

    // Hybrid mode cycle position (0 = hold locks, 1 = hold locks, 2 = release locks)
    @Volatile private var hybridModeCyclePosition = 0

    // Track how many consecutive SUBSCRIBE asymmetry checks failed.
    // Each check is counted as 4 minutes; 3 consecutive failures = 12+ minutes of broken inbound messaging.
    private var subscribeFailureCount = 0

    // Screen state tracking
    @Volatile private var isScreenOn = true

    // Display listener for casting detection (presentation displays)
    private var displayListener: DisplayManager.DisplayListener? = null

    /**
     * onCreate runs once per instance, before the first onStartCommand, so isScreenOn and the
     * casting state are already known when ACTION_START picks its locks.
     */
    override fun onCreate() {
        super.onCreate()
        DebugLogger.d("RelayForegroundService", "Service created")

        // Detect and release any orphaned locks
        detectAndReleaseOrphanedLocks()

        // Get initial screen state
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // isInteractive gives the current state directly, because the screen broadcasts only
        // report later changes.
        isScreenOn = powerManager.isInteractive
        DebugLogger.d("RelayForegroundService", "Initial screen state: ${if (isScreenOn) "ON" else "OFF"}")

        // Register receiver for screen state changes (dynamic registration)
        screenStateReceiver = object : BroadcastReceiver() {
            // A receiver registered without a Handler runs on the main thread, like the display
            // listener and onStartCommand, so the screen, casting and command handlers run one at
            // a time on that thread.
            override fun onReceive(context: Context?, intent: Intent?) {
                DebugLogger.i("RelayForegroundService", "ScreenStateReceiver.onReceive: action=${intent?.action}")
                when (intent?.action) {
                    Intent.ACTION_SCREEN_ON -> {
                        DebugLogger.i("RelayForegroundService", "\u2713 SCREEN_ON broadcast received")
                        handleScreenOn()
                    }
                    Intent.ACTION_SCREEN_OFF -> {
                        DebugLogger.i("RelayForegroundService", "\u2713 SCREEN_OFF broadcast received")
                        handleScreenOff()
                    }
                }
            }
        }

        // SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime, so this
        // registration is what makes handleScreenOn and handleScreenOff run at all.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        registerReceiver(screenStateReceiver, filter)
        DebugLogger.i("RelayForegroundService", "Screen state receiver registered (dynamic)")

        // Register display listener to detect screen casting (presentation displays)
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Only added and removed displays matter; each callback re-checks the whole presentation
        // display list, so with two presentation displays, removing one still leaves one and
        // casting stays paused.
        displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayChanged(displayId: Int) { }
            override fun onDisplayAdded(displayId: Int) {
                if (isScreenCasting(displayManager)) handleCastingStarted()
            }
            override fun onDisplayRemoved(displayId: Int) {
                if (!isScreenCasting(displayManager)) handleCastingStopped()
            }
        }
        // Passing a Handler on the main looper puts these callbacks on the main thread.
        displayManager.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))

        // Check if casting is already active when service starts
        if (isScreenCasting(displayManager)) {
            // Without this check, casting that began before the service started would not pause
            // WiFi Aware until a display was added or removed.
            handleCastingStarted()
        }
    }

    /**
     * Any display in the presentation category counts as casting, whatever kind of display it is.
     */
    private fun isScreenCasting(displayManager: DisplayManager): Boolean =
        displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).isNotEmpty()

    /**
     * Pauses WiFi Aware and drops both locks regardless of mode; the locks come back only when
     * handleCastingStopped decides that the current mode wants them.
     */
    private fun handleCastingStarted() {
        DebugLogger.i("RelayForegroundService", "Screen casting detected - pausing WiFi Aware activity")
        val app = application as? DralatoApplication
        app?.wiFiAwareManager?.pauseForCasting()
        releaseLocks()
    }

    private fun handleCastingStopped() {
        DebugLogger.i("RelayForegroundService", "Screen casting ended - resuming WiFi Aware activity")
        val app = application as? DralatoApplication
        app?.wiFiAwareManager?.resumeFromCasting()
        // Re-acquire appropriate locks based on current screen/mode
        val preferences = com.dralato.app.util.UserPreferences(this)
        // Mirrors the lock rule used at start: maximum always, balanced only with the screen off,
        // hybrid outside its release phase, and battery_saver or any unknown value never, since
        // those rely on the timed maintenance locks. Example: hybrid at position 1 re-acquires,
        // while hybrid at position 2 stays without locks until the cycle returns to 0.
        val acquire = when (preferences.backgroundReliability) {
            "maximum" -> true
            "balanced" -> !isScreenOn
            "hybrid" -> hybridModeCyclePosition != 2
            else -> false
        }
        if (acquire) acquireLocks()
    }

    /**
     * Returns null, so the service cannot be bound and is driven only by intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every command, including KEEP_ALIVE from the alarm, arrives here on the main thread with one
     * of the companion's actions.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                DebugLogger.d("RelayForegroundService", "Starting foreground service")
                isServiceRunning = true
                // startForeground comes before any lock or alarm work, so the
                // startForegroundService obligation is met even if later steps fail.
                startForeground(NOTIFICATION_ID, createNotification())

                // Acquire locks based on Background Reliability mode
                val preferences = com.dralato.app.util.UserPreferences(this)
                val backgroundReliability = preferences.backgroundReliability

                // A mode string that matches none of these branches takes no locks, but the
                // maintenance loop below is still scheduled.
                when (backgroundReliability) {
                    "maximum" -> {
                        // Maximum: Keep locks always
                        acquireLocks()
                        DebugLogger.i("RelayForegroundService", "Maximum mode - acquired locks (always ON)")
                    }
                    "balanced" -> {
                        // Balanced: Keep locks while screen is off
                        if (!isScreenOn) {
                            acquireLocks()
                            DebugLogger.i("RelayForegroundService", "Balanced mode - acquired locks (screen OFF)")
                        } else {
                            DebugLogger.i("RelayForegroundService", "Balanced mode - no locks (screen ON)")
                        }
                    }
                    "hybrid" -> {
                        // Hybrid: Start with locks for the hold phase, rotation begins after first maintenance
                        hybridModeCyclePosition = 0
                        // Position 0 starts the three-step cycle, so the first two maintenance
                        // windows keep these locks and the third one releases them.
                        acquireLocks()
                        DebugLogger.i("RelayForegroundService", "Hybrid mode - acquired locks (starting 2min hold phase, cycle=0)")
                    }
                    "battery_saver" -> {
                        // Battery Saver: No initial locks, rely on AlarmManager wake windows
                        DebugLogger.i("RelayForegroundService", "Battery Saver mode - locks only during maintenance")
                    }
                }

                // This call starts the alarm loop; each maintenance window schedules the next one,
                // and a mode change is the only other place the loop is rescheduled.
                scheduleNextMaintenance()
                DebugLogger.i("RelayForegroundService", "Service started with ${backgroundReliability} mode")
            }
            ACTION_STOP -> {
                DebugLogger.d("RelayForegroundService", "Stopping foreground service")
                // Cancel any scheduled keep-alive alarm
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The action and request code 0 must match scheduleNextMaintenance exactly,
                // because AlarmManager cancels only an alarm whose PendingIntent is equal to the
                // one passed.
                val alarmIntent = Intent(this, RelayForegroundService::class.java).apply {
                    action = ACTION_KEEP_ALIVE
                }
                val alarmPending = PendingIntent.getService(
                    this,
                    0,
                    alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.cancel(alarmPending)
                // STOP_FOREGROUND_REMOVE also takes down the notification; stopSelf then leads to
                // onDestroy, which cancels the alarm again and unregisters the listeners.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_KEEP_ALIVE -> {
                // AlarmManager fired — this is a keep-alive maintenance window
                DebugLogger.d("RelayForegroundService", "AlarmManager triggered - starting maintenance window")
                // Runs synchronously on the main thread and always schedules the next alarm from
                // its finally block.
                performMaintenanceWindow()
            }
            ACTION_MESSAGE_ACTIVITY -> {
                lastMessageActivityTime = System.currentTimeMillis()
                DebugLogger.d("RelayForegroundService", "Message activity recorded")
            }
            ACTION_RELAY_HUB_MODE_CHANGED -> {
                val preferences = com.dralato.app.util.UserPreferences(this)
                // The flag is read only for the log; reposting with startForeground under the same
                // id refreshes the ongoing notification.
                val isEnabled = preferences.isRelayHubModeEnabled()
                DebugLogger.i("RelayForegroundService", "Relay hub mode changed - now ${if (isEnabled) "enabled" else "disabled"}")
                // Update notification to show new status
                startForeground(NOTIFICATION_ID, createNotification())
            }
            ACTION_BACKGROUND_RELIABILITY_CHANGED -> {
                DebugLogger.i("RelayForegroundService", "Background Reliability mode changed - applying new settings")
                handleBackgroundReliabilityChange()
            }
            ACTION_RECREATE_NOTIFICATION -> {
                DebugLogger.d("RelayForegroundService", "Recreating notification (user opened app with battery optimization exemption)")
                // Uses the same id as ACTION_START, so the existing notification is replaced
                // rather than duplicated.
                startForeground(NOTIFICATION_ID, createNotification())
            }
        }

        // Use START_STICKY so service is restarted if killed by system
        return START_STICKY
    }

    private fun handleScreenOn() {
        // wasOff is captured before isScreenOn is set, so the recovery below runs only on a real
        // off-to-on change and not on a repeated SCREEN_ON.
        val wasOff = !isScreenOn
        isScreenOn = true
        DebugLogger.d("RelayForegroundService", "Screen ON")

        // Balanced: Release locks when screen on (user actively using app)
        val preferences = com.dralato.app.util.UserPreferences(this)
        // Only balanced ties its locks to the screen; every other mode keeps whatever the start
        // logic, the hybrid cycle or maintenance set.
        if (preferences.backgroundReliability == "balanced") {
            releaseLocks()
            DebugLogger.i("RelayForegroundService", "Balanced mode - released locks (screen ON, user active)")
        }

        // Reset restart failure streak - user is actively interacting
        val app = application as? DralatoApplication
        // This reset runs on every SCREEN_ON, even a repeated one, before the transition check.
        app?.wiFiAwareManager?.resetRestartFailureCounter()

        // Screen just turned on: make sure WiFi Aware is usable again
        if (wasOff) {
            tryRecoverWiFiAware()
        }
    }

    /**
     * Re-initializes WiFi Aware if it is idle or failed, otherwise forces peer
     * rediscovery to invalidate stale PeerHandles.
     */
    private fun tryRecoverWiFiAware() {
        // Any exception from the manager is logged and swallowed, so a failed recovery never
        // escapes into the screen receiver.
        try {
            val wifiAwareManager = (application as? DralatoApplication)?.wiFiAwareManager
            if (wifiAwareManager != null) {
                val state = wifiAwareManager.connectionState.value
                // Idle and Error are treated as needing a full initialize; every other state
                // already has a session, so only peer discovery is refreshed.
                if (state !is ConnectionState.Idle && state !is ConnectionState.Error) {
                    DebugLogger.d("RelayForegroundService", "Screen ON - WiFi Aware already active (state: $state)")
                    DebugLogger.i("RelayForegroundService", "Forcing peer rediscovery to invalidate stale PeerHandles")
                    wifiAwareManager.refreshPeerDiscovery()
                } else {
                    DebugLogger.i("RelayForegroundService", "Screen ON detected WiFi Aware unavailable (state: $state) - attempting recovery...")
                    // Both callbacks only log; success or failure changes no field of this
                    // service.
                    wifiAwareManager.initialize(
                        {
                            DebugLogger.i("RelayForegroundService", "WiFi Aware recovered successfully after screen ON")
                        },
                        { error ->
                            DebugLogger.w("RelayForegroundService", "WiFi Aware recovery failed after screen ON: $error")
                        }
                    )
                }
            } else {
                DebugLogger.w("RelayForegroundService", "Screen ON - WiFiAwareManager not available for recovery")
            }
        } catch (e: Exception) {
            DebugLogger.e("RelayForegroundService", "Error attempting WiFi Aware recovery", e)
        }
    }

    /**
     * Handles screen OFF events.
     */
    private fun handleScreenOff() {
        // Unlike handleScreenOn, there is no transition check here, so a repeated SCREEN_OFF in
        // balanced mode calls acquireLocks again, which creates nothing while both lock fields are
        // set.
        isScreenOn = false
        DebugLogger.d("RelayForegroundService", "Screen OFF")

        // Balanced: Acquire locks when screen off to maintain WiFi Aware connections
        val preferences = com.dralato.app.util.UserPreferences(this)
        if (preferences.backgroundReliability == "balanced") {
            acquireLocks()
            DebugLogger.i("RelayForegroundService", "Balanced mode - acquired locks (screen OFF, maintaining WiFi Aware)")
        }

        // Send broadcast to MainActivity to lock app if auto-lock on screen off is enabled
        if (preferences.isAppLockEnabled && preferences.isLockOnScreenOffEnabled) {
            // setPackage limits delivery to receivers in this app; the broadcast is sent only when
            // both the app lock and the lock-on-screen-off preferences are on.
            val lockIntent = Intent("com.dralato.app.LOCK_APP").apply {
                setPackage(packageName)
            }
            sendBroadcast(lockIntent)
            DebugLogger.d("RelayForegroundService", "Sent LOCK_APP broadcast to MainActivity")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared here so that recreateNotificationIfRunning stops sending commands to
        // an instance that is being torn down.
        isServiceRunning = false

        // Unregister screen state receiver
        screenStateReceiver?.let {
            // unregisterReceiver throws if the receiver is not registered, so the failure is
            // logged and the field is still cleared.
            try {
                unregisterReceiver(it)
                DebugLogger.d("RelayForegroundService", "Screen state receiver unregistered")
            } catch (e: Exception) {
                DebugLogger.e("RelayForegroundService", "Error unregistering screen state receiver", e)
            }
            screenStateReceiver = null
        }

        // Unregister display listener
        displayListener?.let {
            try {
                (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(it)
                DebugLogger.d("RelayForegroundService", "Display listener unregistered")
            } catch (e: Exception) {
                DebugLogger.e("RelayForegroundService", "Error unregistering display listener", e)
            }
            displayListener = null
        }

        // Cancel any scheduled keep-alive alarm
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Built with the same action and request code 0 as scheduleNextMaintenance, so this
        // cancels the pending keep-alive alarm and the loop ends together with the service.
        val alarmIntent = Intent(this, RelayForegroundService::class.java).apply {
            action = ACTION_KEEP_ALIVE
        }
        val alarmPending = PendingIntent.getService(
            this,
            0,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(alarmPending)

        releaseLocks()

        DebugLogger.d("RelayForegroundService", "Service destroyed")
    }

    /**
     * Acquire PARTIAL_WAKE_LOCK and WIFI_MODE_FULL_HIGH_PERF locks if not already held.
     */
    private fun acquireLocks() {
        try {
            // ========== Acquire PARTIAL_WAKE_LOCK ==========
            if (wakeLock == null) {
                try {
                    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                    wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        WAKE_LOCK_TAG
                    ).apply {
                        // A lock that is not reference-counted is freed by a single release
                        // however many acquire calls came before, which is what lets releaseLocks
                        // drop it with one call.
                        setReferenceCounted(false)
                        // acquire without a timeout keeps the CPU awake until releaseLocks runs.
                        acquire()
                    }
                    DebugLogger.d("RelayForegroundService", "Acquired PARTIAL_WAKE_LOCK")
                } catch (e: Exception) {
                    DebugLogger.e("RelayForegroundService", "Failed to acquire wake lock", e)
                }
            }

            // ========== Acquire WIFI_MODE_FULL_HIGH_PERF ==========
            if (wifiLock == null) {
                try {
                    // WifiManager is taken from applicationContext rather than from the service
                    // context, as Android lint recommends for this manager.
                    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        WIFI_LOCK_TAG
                    ).apply {
                        setReferenceCounted(false)
                        acquire()
                    }
                    DebugLogger.d("RelayForegroundService", "Acquired WIFI_MODE_FULL_HIGH_PERF lock")
                } catch (e: Exception) {
                    DebugLogger.e("RelayForegroundService", "Failed to acquire HIGH_PERF WiFi lock", e)
                }
            }

            // ========== Battery Optimization Exemption Check ==========
            val isExempted = isIgnoringBatteryOptimizations(this)
            // The exemption check only logs; the locks above are taken either way.
            DebugLogger.d("RelayForegroundService", "Battery optimization exemption: $isExempted")
            if (!isExempted) {
                DebugLogger.w("RelayForegroundService", "WARNING: App is NOT exempted from battery optimization. WiFi Aware may be terminated in Doze mode.")
            }
        } catch (e: Exception) {
            DebugLogger.e("RelayForegroundService", "Critical error in acquireLocks", e)
        }
    }

    /**
     * Acquire locks with timeout (the timeout applies to the wake lock only).
     */
    private fun acquireLocksWithTimeout(timeoutMs: Long) {
        try {
            // Called only from performMaintenanceWindow. Example: with 90000 ms, the wake lock
            // expires by itself 90 s after acquire even if no release comes, while the WiFi lock
            // stays held until releaseLocks runs.
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

            // Acquire PARTIAL_WAKE_LOCK with timeout
            try {
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    WAKE_LOCK_TAG
                ).apply {
                    setReferenceCounted(false)
                    acquire(timeoutMs)
                }
                DebugLogger.d("RelayForegroundService", "Acquired PARTIAL_WAKE_LOCK (timeout: ${timeoutMs / 1000}s)")
            } catch (e: Exception) {
                DebugLogger.e("RelayForegroundService", "Failed to acquire wake lock", e)
            }

            // Acquire WiFi lock (HIGH_PERF)
            try {
                wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    WIFI_LOCK_TAG
                ).apply {
                    setReferenceCounted(false)
                    acquire()
                }
                DebugLogger.d("RelayForegroundService", "Acquired HIGH_PERF WiFi lock (timeout: ${timeoutMs / 1000}s)")
            } catch (e: Exception) {
                DebugLogger.e("RelayForegroundService", "Failed to acquire WiFi lock", e)
            }
        } catch (e: Exception) {
            DebugLogger.e("RelayForegroundService", "Critical error in acquireLocksWithTimeout", e)
        }
    }

    /**
     * Release wake and WiFi locks
     */
    private fun releaseLocks() {
        // isHeld is checked first because a timed wake lock may already have expired on its own.
        wakeLock?.let { lock ->
            if (lock.isHeld) {
                lock.release()
                DebugLogger.d("RelayForegroundService", "Released wake lock")
            }
        }
        // Both fields are nulled even when the lock was no longer held, so the next acquireLocks
        // builds fresh locks instead of finding a stale object.
        wakeLock = null

        wifiLock?.let { lock ->
            if (lock.isHeld) {
                lock.release()
                DebugLogger.d("RelayForegroundService", "Released WiFi lock")
            }
        }
        wifiLock = null
    }

    /**
     * Detect and release any locks still held by this instance.
     */
    private fun detectAndReleaseOrphanedLocks() {
        // Looks only at the wakeLock and wifiLock fields of this instance and releases each one
        // that is still held.
        try {
            // Check for orphaned wake lock
            wakeLock?.let { lock ->
                if (lock.isHeld()) {
                    DebugLogger.w("RelayForegroundService", "Detected orphaned wake lock - releasing")
                    lock.release()
                    wakeLock = null
                }
            }

            // Check for orphaned WiFi lock
            wifiLock?.let { lock ->
                if (lock.isHeld()) {
                    DebugLogger.w("RelayForegroundService", "Detected orphaned WiFi HIGH_PERF lock - releasing")
                    lock.release()
                    wifiLock = null
                }
            }

            DebugLogger.d("RelayForegroundService", "Lock leak detection complete - all locks released")
        } catch (e: Exception) {
            DebugLogger.e("RelayForegroundService", "Error during lock leak detection", e)
        }
    }

    /**
     * Compares PUBLISH and SUBSCRIBE peer counts and restarts only the SUBSCRIBE
     * session after 3 consecutive asymmetric checks.
     */
    private fun checkSubscribeSessionHealth(wifiAwareManager: WiFiAwareManager) {
        // Takes one snapshot of the peer counts; every comparison below uses that same snapshot.
        val stats = wifiAwareManager.getPeerSessionStats()
        DebugLogger.d("RelayForegroundService", "Session health: PUBLISH=${stats.publishPeers}, SUBSCRIBE=${stats.subscribePeers}, total=${stats.totalPeers}")

        // Asymmetry means PUBLISH sees more peers than SUBSCRIBE does. Example: PUBLISH=3 with
        // SUBSCRIBE=1 raises the count; on the third such check in a row, only the SUBSCRIBE
        // session is restarted and the count goes back to 0.
        if (stats.publishPeers > 0 && stats.subscribePeers < stats.publishPeers) {
            subscribeFailureCount++
            DebugLogger.w("RelayForegroundService", "SUBSCRIBE session asymmetry detected: PUBLISH=${stats.publishPeers} peers, SUBSCRIBE=${stats.subscribePeers} peers (failure count=$subscribeFailureCount/3)")
            DebugLogger.w("WiFiAware", "SUBSCRIBE asymmetry: PUBLISH=${stats.publishPeers}, SUBSCRIBE=${stats.subscribePeers} (count=$subscribeFailureCount)")
            if (subscribeFailureCount >= 3) {
                DebugLogger.e("RelayForegroundService", "SUBSCRIBE session persistently broken (12+ min), restarting SUBSCRIBE only")
                DebugLogger.e("WiFiAware", "CRITICAL: SUBSCRIBE session asymmetry for 12+ min - restarting SUBSCRIBE session")
                wifiAwareManager.restartSubscribeSessionOnly()
                subscribeFailureCount = 0
            }
        } else if (stats.subscribePeers > 0) {
            // Reached when SUBSCRIBE has peers and sees at least as many as PUBLISH, or PUBLISH
            // sees none. With both counts at 0 neither branch runs, so the count is kept. Example:
            // after 2 failures, the recovery log reports 8 min.
            if (subscribeFailureCount > 0) {
                DebugLogger.i("RelayForegroundService", "SUBSCRIBE session recovered (now has ${stats.subscribePeers} peers, was failing for ${subscribeFailureCount * 4} min)")
                DebugLogger.i("WiFiAware", "SUBSCRIBE session recovered after ${subscribeFailureCount * 4} min")
            }
            subscribeFailureCount = 0
        }
    }

    /**
     * Returns maintenance interval based on Background Reliability mode.
     */
    private fun getMaintenanceInterval(): Long {
        val preferences = com.dralato.app.util.UserPreferences(this)
        // Read on every call, so a mode change takes effect at the next scheduling. Example:
        // hybrid gives 60000 ms, so its three cycle positions span three minutes, two holding
        // locks and one without; every other value, unknown ones included, gives 120000 ms.
        return when (preferences.backgroundReliability) {
            "hybrid" -> 60000L   // 1min for Hybrid
            else -> 120000L      // 2min for others
        }
    }

    /**
     * Schedule next maintenance window via AlarmManager.
     */
    private fun scheduleNextMaintenance() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The KEEP_ALIVE action and request code 0 make this PendingIntent equal to the one
        // cancelled in ACTION_STOP, onDestroy and mode changes; setting an alarm with an equal
        // PendingIntent replaces any pending one, so at most one keep-alive alarm exists.
        val intent = Intent(this, RelayForegroundService::class.java).apply {
            action = ACTION_KEEP_ALIVE
        }
        val pendingIntent = PendingIntent.getService(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // This is a wall-clock trigger for RTC_WAKEUP, so a change to the system clock shifts when
        // the alarm fires.
        val triggerAt = System.currentTimeMillis() + getMaintenanceInterval()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ the exact call is used only with exact alarm access, since
            // setExactAndAllowWhileIdle requires it there; without access, the inexact call may be
            // deferred by the system, which stretches the interval.
            if (alarmManager.canScheduleExactAlarms()) {
                // Exact alarms for precise timing
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                DebugLogger.d("RelayForegroundService", "Scheduled EXACT maintenance in ${getMaintenanceInterval() / 1000}s")
            } else {
                // Fallback to inexact alarm
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                DebugLogger.w("RelayForegroundService", "Scheduled INEXACT maintenance (no SCHEDULE_EXACT_ALARM permission)")
            }
        } else {
            // Before Android 12 the inexact variant is used, even though exact alarms would need
            // no permission there.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            DebugLogger.d("RelayForegroundService", "Scheduled maintenance in ${getMaintenanceInterval() / 1000}s")
        }
    }

    /**
     * Maintenance window execution.
     *
     * 1. Acquire temporary locks where the mode does not already hold them
     * 2. Restart the WiFi Aware session if no peers were seen for 3+ minutes,
     *    otherwise run a health check
     * 3. Clean up duplicate PeerHandles, process the relay queue (if the session
     *    is alive) and clean up timed out chunks
     * 4. Release temporary locks 30s later, advance the hybrid cycle and
     *    schedule the next maintenance
     */
    private fun performMaintenanceWindow() {
        DebugLogger.d("RelayForegroundService", "=== MAINTENANCE WINDOW START ===")

        // The mode is read once for the whole window, so the lock choice here and the hybrid step
        // in the finally block use the same value.
        val preferences = com.dralato.app.util.UserPreferences(this)
        val backgroundReliability = preferences.backgroundReliability

        // Acquire timed locks per mode
        val locksAcquired = when (backgroundReliability) {
            "maximum" -> {
                // Maximum: Locks are always active
                DebugLogger.d("RelayForegroundService", "Maximum - using existing continuous locks")
                // locksAcquired is true only where this window took timed locks itself, so the
                // deferred release in finally does not run for the continuous locks of maximum or
                // hybrid.
                false  // We didn't acquire temporary locks
            }
            "balanced" -> {
                // Balanced: Only acquire temporary locks when screen is ON
                if (isScreenOn) {
                    // With the screen on, balanced holds no continuous locks, so timed ones are
                    // taken here: the wake lock expires after 90 s, and both locks are released 30
                    // s after the window.
                    acquireLocksWithTimeout(90000)  // 90s timeout
                    DebugLogger.d("RelayForegroundService", "Balanced (screen ON) - acquired temporary locks for maintenance")
                    true
                } else {
                    // Screen OFF - locks are already held
                    DebugLogger.d("RelayForegroundService", "Balanced (screen OFF) - using existing continuous locks")
                    false
                }
            }
            "hybrid" -> {
                // Hybrid: Cycle state determines locks, not screen state
                when (hybridModeCyclePosition) {
                    // Positions 0 and 1 already hold the cycle's locks, and position 2 is the
                    // release phase; either way the window runs without taking any locks of its
                    // own.
                    0, 1 -> {
                        DebugLogger.d("RelayForegroundService", "Hybrid - using existing continuous locks (cycle=$hybridModeCyclePosition/2)")
                        false
                    }
                    else -> {
                        DebugLogger.d("RelayForegroundService", "Hybrid - locks released this minute (cycle=$hybridModeCyclePosition/2)")
                        false
                    }
                }
            }
            "battery_saver" -> {
                // Battery Saver: Acquire locks for the maintenance window
                acquireLocksWithTimeout(90000)
                DebugLogger.d("RelayForegroundService", "Battery Saver - acquired temporary locks for maintenance")
                true
            }
            else -> {
                // An unknown mode string is handled like battery_saver and takes timed locks.
                acquireLocksWithTimeout(90000)
                true
            }
        }

        try {
            // ========== Keep-Alive Health Check ==========
            lastHealthCheckTime = System.currentTimeMillis()

            val maintenanceInterval = getMaintenanceInterval()
            DebugLogger.d("RelayForegroundService", "Performing maintenance (interval=${maintenanceInterval / 1000}s)")

            // The safe cast means that any other Application class yields a null manager, and then
            // the WiFi Aware steps below are skipped.
            val app = application as? DralatoApplication
            val wifiAwareManager = app?.wiFiAwareManager

            if (wifiAwareManager != null) {
                val activePeerCount = wifiAwareManager.getActivePeerCount()
                val discoveryTimeValue = wifiAwareManager.lastPeerDiscoveryTime.value
                val now = System.currentTimeMillis()
                // Age in seconds since the last discovery; a null time means no peer has been seen
                // yet and becomes Long.MAX_VALUE, so it always exceeds the threshold. Example: a
                // discovery 200000 ms ago gives 200 s, which is above 180.
                val discoveryAge = if (discoveryTimeValue != null) (now - discoveryTimeValue) / 1000 else Long.MAX_VALUE

                // If no peers were discovered for 3+ minutes, messaging is likely broken
                val shouldForceRestart = !wifiAwareManager.isCastingActive &&
                    activePeerCount == 0 &&
                    discoveryAge > 180

                // A forced restart needs all three conditions: no casting, zero active peers and a
                // discovery older than 180 s. Casting is excluded because handleCastingStarted
                // pauses WiFi Aware, which leaves the peer list empty at that point.
                if (shouldForceRestart) {
                    DebugLogger.w("RelayForegroundService", "Keep-alive: NO PEERS for ${discoveryAge}s - messaging sessions likely broken, restarting...")
                    // Besides rescheduling, the finally block still runs the deferred lock release
                    // and the hybrid cycle step after the early return below.
                    wifiAwareManager.restartSession(
                        onRestarted = {
                            DebugLogger.i("RelayForegroundService", "Keep-alive: Session restart SUCCESSFUL (peer discovery timeout)")
                        },
                        onRestartFailed = { error ->
                            DebugLogger.e("RelayForegroundService", "Keep-alive: Session restart FAILED: $error")
                            if (wifiAwareManager.consecutiveRestartFailures >= wifiAwareManager.MAX_RESTART_ATTEMPTS && preferences.isNuclearOptionEnabled()) {
                                triggerNuclearRestart(this)
                            }
                        }
                    )
                    // Skip the remaining tasks; the finally block still reschedules
                    return
                } else {
                    // A passing health check resets the manager's restart failure counter, the
                    // same reset handleScreenOn performs; a failing one falls back to the same
                    // restartSession call as the no-peer path.
                    wifiAwareManager.performHealthCheck(
                        onComplete = {
                            DebugLogger.d("RelayForegroundService", "Keep-alive: Health check PASSED, $activePeerCount peers, last seen ${discoveryAge}s ago")
                            // Reset restart failure counter - we have confirmed peer communication
                            wifiAwareManager.resetRestartFailureCounter()
                        },
                        onFailed = {
                            DebugLogger.w("RelayForegroundService", "Keep-alive: Health check FAILED, restarting session...")
                            wifiAwareManager.restartSession(
                                onRestarted = {
                                    DebugLogger.i("RelayForegroundService", "Keep-alive: Session restart SUCCESSFUL")
                                },
                                onRestartFailed = { error ->
                                    DebugLogger.e("RelayForegroundService", "Keep-alive: Session restart FAILED: $error")
                                    if (wifiAwareManager.consecutiveRestartFailures >= wifiAwareManager.MAX_RESTART_ATTEMPTS && preferences.isNuclearOptionEnabled()) {
                                        triggerNuclearRestart(this)
                                    }
                                }
                            )
                        }
                    )
                    checkSubscribeSessionHealth(wifiAwareManager)
                }
            } else {
                DebugLogger.w("RelayForegroundService", "Keep-alive: WiFiAwareManager not available")
            }

            // ========== PeerHandle Cleanup ==========
            wifiAwareManager?.cleanupDuplicatePeerHandles()

            // ========== Relay Queue Processing ==========
            // Only process the relay queue while the WiFi Aware session is alive
            val connectionState = wifiAwareManager?.connectionState?.value
            // A null manager gives a null state, so the queue is skipped; Idle and Error count as
            // dead, the same states that tryRecoverWiFiAware re-initializes.
            val sessionAlive = connectionState != null
                && connectionState !is com.dralato.app.network.ConnectionState.Idle
                && connectionState !is com.dralato.app.network.ConnectionState.Error

            if (sessionAlive) {
                processRelayQueueTask()
            } else {
                DebugLogger.d("RelayForegroundService",
                    "Skipping relay queue processing — WiFi Aware session dead (state: $connectionState)")
            }

            // Cleanup timed out chunks
            wifiAwareManager?.cleanupTimedOutChunks()

        } catch (e: Exception) {
            DebugLogger.e("RelayForegroundService", "Maintenance window error", e)
        } finally {
            // Release temporary maintenance locks after 30 seconds
            if (locksAcquired) {
                // The release waits 30 s on the main looper, so the timed locks outlast the window
                // itself; the wake lock would expire at 90 s in any case.
                Handler(Looper.getMainLooper()).postDelayed({
                    releaseLocks()
                    DebugLogger.d("RelayForegroundService", "Released temporary maintenance locks (deferred)")
                    // If the mode or screen state now calls for continuous locks, take them again,
                    // unless the service has been destroyed in the meantime.
                    val keepContinuous = isServiceRunning && when (preferences.backgroundReliability) {
                        "maximum" -> true
                        "balanced" -> !isScreenOn
                        "hybrid" -> hybridModeCyclePosition != 2
                        else -> false
                    }
                    if (keepContinuous) acquireLocks()
                }, 30000L)
            }

            // Hybrid mode: Advance cycle state
            if (backgroundReliability == "hybrid") {
                val previousPosition = hybridModeCyclePosition
                // Positions run 0 → 1 → 2 → 0. Example: a window at position 1 moves to 2 and
                // releases the locks; one at 2 moves to 0 and re-acquires them; one at 0 moves to
                // 1 and changes nothing.
                hybridModeCyclePosition = (hybridModeCyclePosition + 1) % 3

                if (previousPosition == 1 && hybridModeCyclePosition == 2) {
                    // Hold phase complete, entering release phase
                    releaseLocks()
                    DebugLogger.i("RelayForegroundService", "Hybrid - released locks (entering 1min release phase, cycle=2)")
                } else if (previousPosition == 2 && hybridModeCyclePosition == 0) {
                    // Completed cycle, reacquire locks
                    acquireLocks()
                    DebugLogger.i("RelayForegroundService", "Hybrid - acquired locks (starting new 2min hold phase, cycle=0)")
                } else {
                    DebugLogger.d("RelayForegroundService", "Hybrid - cycle advanced: $previousPosition -> $hybridModeCyclePosition")
                }
            }

            // Rescheduling sits in finally, so neither an exception nor the early return can end
            // the alarm loop.
            scheduleNextMaintenance()
            DebugLogger.d("RelayForegroundService", "=== MAINTENANCE WINDOW END ===")
        }
    }

    /**
     * Process relay queue task.
     * Launches the relay service's queue processing in a background coroutine.
     */
    private fun processRelayQueueTask() {
        try {
            // Access relay service via DralatoApplication's ServiceContainer
            val relayService = DralatoApplication.getServices()?.relayService
            if (relayService != null) {
                DebugLogger.d("RelayForegroundService", "Processing relay queue...")
                // The coroutine runs on the IO dispatcher in a new scope; this method and the
                // maintenance window return without waiting for it, so errors are caught inside
                // the coroutine, where the outer try cannot reach.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        relayService.processRelayQueue()
                    } catch (e: Exception) {
                        DebugLogger.e("RelayForegroundService", "Error processing relay queue", e)
                    }
                }
            } else {
                DebugLogger.w("RelayForegroundService", "RelayService not available for queue processing")
            }
        } catch (e: Exception) {
            DebugLogger.e("RelayForegroundService", "Error in relay queue task", e)
        }
    }

    /**
     * Handle background reliability mode change.
     * Reschedules maintenance with new interval and adjusts locks.
     */
    private fun handleBackgroundReliabilityChange() {
        val preferences = com.dralato.app.util.UserPreferences(this)
        val backgroundReliability = preferences.backgroundReliability

        DebugLogger.i("RelayForegroundService", "=== Background Reliability Mode Change ===")
        DebugLogger.i("RelayForegroundService", "New mode: $backgroundReliability")
        DebugLogger.i("RelayForegroundService", "Screen state: ${if (isScreenOn) "ON" else "OFF"}")

        // ========== Cancel Existing Maintenance ==========
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling first and rescheduling at the end measures the new interval from now, so a
        // switch to hybrid takes effect after 60 s rather than whenever the old alarm was due.
        val intent = Intent(this, RelayForegroundService::class.java).apply {
            action = ACTION_KEEP_ALIVE
        }
        val pendingIntent = PendingIntent.getService(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        DebugLogger.d("RelayForegroundService", "Cancelled existing maintenance alarm")

        // ========== Release All Continuous Locks ==========
        releaseLocks()
        DebugLogger.d("RelayForegroundService", "Released all locks for mode transition")

        // ========== Apply New Mode ==========
        when (backgroundReliability) {
            "hybrid" -> {
                // Position 0 restarts the cycle in its hold phase; because releaseLocks ran just
                // above, both lock fields are null and acquireLocks creates fresh locks.
                hybridModeCyclePosition = 0
                acquireLocks()
                DebugLogger.i("RelayForegroundService", "→ Hybrid mode: cycle reset to 0, acquired locks (2min hold phase)")
            }
            "maximum" -> {
                acquireLocks()
                DebugLogger.i("RelayForegroundService", "→ Maximum mode: acquired locks (always ON)")
            }
            "balanced" -> {
                // Uses the current isScreenOn; from here on, later screen events keep balanced in
                // step.
                if (!isScreenOn) {
                    acquireLocks()
                    DebugLogger.i("RelayForegroundService", "→ Balanced mode: acquired locks (screen OFF)")
                } else {
                    DebugLogger.i("RelayForegroundService", "→ Balanced mode: no locks (screen ON)")
                }
            }
            "battery_saver" -> {
                // Takes no locks now; battery_saver relies on the timed locks that each
                // maintenance window takes.
                DebugLogger.i("RelayForegroundService", "→ Battery Saver mode: locks only during maintenance")
            }
        }

        // ========== Reschedule Maintenance with New Interval ==========
        scheduleNextMaintenance()
        DebugLogger.i("RelayForegroundService", "Rescheduled maintenance with ${getMaintenanceInterval() / 1000}s interval")
        DebugLogger.i("RelayForegroundService", "=== Mode Change Complete ===")
    }

    private fun createNotification(): Notification {
        // CLEAR_TOP together with NEW_TASK brings an existing MainActivity to the front and clears
        // the activities above it instead of stacking a new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later; this request
        // code 0 cannot clash with the alarm's code 0, because activity and service PendingIntents
        // never match each other.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8+ the channel id must name an existing notification channel, and the
        // channel's importance, not PRIORITY_MIN, governs how the notification is shown;
        // setOngoing keeps the user from swiping it away.
        return NotificationCompat.Builder(this, "dralato_relay")
            .setContentTitle("Dralato")
            .setContentText("Running in background - relaying messages")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setAutoCancel(false)
            .setShowWhen(false)
            .build()
    }
}
