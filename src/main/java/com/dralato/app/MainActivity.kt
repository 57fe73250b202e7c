package com.dralato.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.notifications.MessageNotificationManager
import com.dralato.app.receiver.ScreenStateReceiver
import com.dralato.app.relay.OvernightRelayHubMonitor
import com.dralato.app.service.RelayForegroundService
import com.dralato.app.ui.AppLockScreen
import com.dralato.app.ui.DralatoApp
import com.dralato.app.ui.DralatoViewModel
import com.dralato.app.ui.IntruderPhotosScreen
import com.dralato.app.ui.OnboardingScreen
import com.dralato.app.ui.SecureAlertDialog
import com.dralato.app.ui.theme.DralatoTheme
import com.dralato.app.util.AppLockManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.IntruderPhotoManager
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/**
 * The app's one activity: onboarding on the first start, then the DralatoApp shell with the lock
 * screen drawn over it while the app is locked. It is a FragmentActivity so BiometricPrompt can
 * attach to it, and LocalContext in the composables is this activity.
 */
class MainActivity : FragmentActivity() {

    private lateinit var prefs: UserPreferences
    private val intruderPhotoManager by lazy { IntruderPhotoManager(this) }

    private var viewModel by mutableStateOf<DralatoViewModel?>(null)
    private var monitor: OvernightRelayHubMonitor? = null
    private var screenStateReceiver: ScreenStateReceiver? = null

    private var isAppLocked by mutableStateOf(false)
    private var showOnboarding by mutableStateOf(false)
    private var replayOnboarding by mutableStateOf(false)
    private var currentUsername by mutableStateOf("")
    private var themeMode by mutableStateOf("light")
    private var tipsEnabled by mutableStateOf(true)
    private var achievementsHidden by mutableStateOf(false)
    private var fontSize by mutableStateOf("small")
    private var showIntruderPhotos by mutableStateOf(false)
    private var showCountdownDialog by mutableStateOf(false)
    private var showFailedAttemptsNotice by mutableStateOf(false)
    private var notificationContactKey by mutableStateOf<String?>(null)
    private var notificationGroupKey by mutableStateOf<String?>(null)
    private var initialShowRelayHubStats = false
    private var openedFromLauncher = false
    private var lastActivityUpdate = 0L

    // The camera answer goes to the switch that asked for it.
    private var pendingCameraResult: ((Boolean) -> Unit)? = null
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pendingCameraResult?.invoke(granted)
            pendingCameraResult = null
        }

    private val viewModelFactory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DralatoViewModel.create(applicationContext) as T
    }

    // Lock requests, screen state and the overnight countdown, all sent inside this package.
    private val appReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_LOCK_APP -> if (prefs.isAppLockEnabled) isAppLocked = true
                ScreenStateReceiver.ACTION_SCREEN_STATE_CHANGED -> {
                    if (intent.getBooleanExtra(ScreenStateReceiver.EXTRA_SCREEN_ON, false) &&
                        prefs.shouldLockDueToInactivity()
                    ) {
                        isAppLocked = true
                    }
                }
                OvernightRelayHubMonitor.ACTION_SHOW_COUNTDOWN_DIALOG -> showCountdownDialog = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = UserPreferences(this)
        if (prefs.isBlockScreenshotsEnabled) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // A cold start locks when app lock is on; a recreation keeps the state it had.
        isAppLocked = savedInstanceState?.getBoolean(KEY_APP_LOCKED) ?: prefs.isAppLockEnabled

        readNotificationKeys(intent)
        initialShowRelayHubStats = intent.getBooleanExtra(OvernightRelayHubMonitor.ACTION_FROM_NOTIFICATION, false)
        openedFromLauncher = intent.action == Intent.ACTION_MAIN &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) && !initialShowRelayHubStats

        val filter = IntentFilter().apply {
            addAction(ACTION_LOCK_APP)
            addAction(ScreenStateReceiver.ACTION_SCREEN_STATE_CHANGED)
            addAction(OvernightRelayHubMonitor.ACTION_SHOW_COUNTDOWN_DIALOG)
        }
        ContextCompat.registerReceiver(this, appReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        currentUsername = prefs.getUsername() ?: ""
        themeMode = prefs.getThemeMode()
        tipsEnabled = prefs.getTipsEnabled()
        achievementsHidden = prefs.isAchievementsHidden()
        fontSize = prefs.getFontSize()

        // The same three checks as BootReceiver and initializeServices.
        showOnboarding = !prefs.isOnboardingComplete() || prefs.getUsername() == null ||
            prefs.getUsernameSignature() == null
        if (!showOnboarding) startServices()
        // Opening the app re-posts the relay service's notification while the setting is on.
        if (prefs.isPersistentNotificationEnabled()) RelayForegroundService.recreateNotificationIfRunning(this)

        setContent {
            DralatoTheme(themeMode) {
                AppContent()
            }
        }
    }

    @Composable
    private fun AppContent() {
        if (showOnboarding || replayOnboarding) {
            OnboardingScreen(
                existingUsername = if (replayOnboarding) currentUsername else null,
                onComplete = ::onOnboardingComplete
            )
            return
        }
        val vm = viewModel ?: return
        Box(modifier = Modifier.fillMaxSize()) {
            DralatoApp(
                viewModel = vm,
                currentUsername = currentUsername,
                onUsernameChange = ::changeUsername,
                onUsernameRefresh = ::refreshUsername,
                onReplayOnboarding = { replayOnboarding = true },
                currentThemeMode = themeMode,
                onThemeChange = { themeMode = it },
                tipsEnabled = tipsEnabled,
                onTipsEnabledChange = { tipsEnabled = it },
                achievementsHidden = achievementsHidden,
                onAchievementsHiddenChange = { achievementsHidden = it },
                currentFontSize = fontSize,
                onFontSizeChange = { fontSize = it },
                onScreenshotBlockingChange = ::setScreenshotBlocking,
                onRequestCameraPermission = ::requestCameraPermission,
                onShowIntruderPhotos = { showIntruderPhotos = true },
                initialShowRelayHubStats = initialShowRelayHubStats,
                notificationContactKey = notificationContactKey,
                notificationGroupKey = notificationGroupKey,
                onNotificationConsumed = ::consumeNotificationKeys,
                onStartOvernightRelayHub = { monitor?.startManual() },
                isAppLocked = isAppLocked
            )
            if (showCountdownDialog) CountdownDialog()
            if (showIntruderPhotos && !isAppLocked) {
                IntruderPhotosScreen(intruderPhotoManager) { showIntruderPhotos = false }
            }
            if (isAppLocked) {
                // A fresh manager for each lock, so a duress flag belongs to this unlock only.
                val appLockManager = remember { AppLockManager(this@MainActivity, vm.statsManager, vm.achievementManager) }
                val iceContactCount by vm.iceContactCount.collectAsState(initial = 0)
                AppLockScreen(
                    userPrefs = prefs,
                    appLockManager = appLockManager,
                    intruderPhotoManager = intruderPhotoManager,
                    onUnlocked = { onUnlocked(appLockManager) },
                    iceContactCount = iceContactCount,
                    onSendSOS = { vm.sendSOSToAllICEContacts() }
                )
            }
            if (showFailedAttemptsNotice) {
                val count = prefs.getFailedAttemptsSinceUnlock()
                val last = DateFormat.getDateTimeInstance().format(Date(prefs.getLastFailedAttemptTime()))
                SecureAlertDialog(
                    isAppLocked,
                    onDismissRequest = ::clearFailedAttemptsNotice,
                    confirmButton = { TextButton(onClick = ::clearFailedAttemptsNotice) { Text("OK") } },
                    title = { Text("Failed Unlock Attempts") },
                    text = { Text("$count failed unlock attempt(s) since your last unlock. Last attempt: $last") }
                )
            }
        }
    }

    /**
     * The overnight relay hub countdown, with the monitor's own texts; the remaining seconds are
     * re-read each second and the dialog closes at 0.
     */
    @Composable
    private fun CountdownDialog() {
        val hubMonitor = monitor ?: return
        var seconds by remember { mutableStateOf(hubMonitor.getRemainingCountdownSeconds()) }
        LaunchedEffect(Unit) {
            while (seconds > 0) {
                delay(1000L)
                seconds = hubMonitor.getRemainingCountdownSeconds()
            }
            showCountdownDialog = false
        }
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = { showCountdownDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    hubMonitor.userCancelledCountdown()
                    showCountdownDialog = false
                }) { Text("Cancel") }
            },
            title = { Text("Overnight Relay Hub Starting...") },
            text = { Text("Starting in $seconds seconds") }
        )
    }

    /**
     * Builds the services off the main thread (as BootReceiver does), then the view model, the
     * overnight relay hub monitor and the screen state receiver.
     */
    private fun startServices() {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { DralatoApplication.initializeServices(applicationContext) }
            } catch (e: IllegalStateException) {
                DebugLogger.e(TAG, "Services could not start, back to onboarding", e)
                showOnboarding = true
                return@launch
            }
            val vm = ViewModelProvider(this@MainActivity, viewModelFactory)[DralatoViewModel::class.java]
            // onStart ran before the view model existed on this start.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) vm.statsManager.onAppOpen()

            val hubMonitor = OvernightRelayHubMonitor(applicationContext)
            hubMonitor.setStatsManager(vm.statsManager)
            hubMonitor.startMonitoring()
            if (openedFromLauncher) hubMonitor.disableOnLauncherOpen()
            monitor = hubMonitor

            // SCREEN_ON and SCREEN_OFF reach only receivers registered at run time.
            val receiver = ScreenStateReceiver()
            val screenFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            ContextCompat.registerReceiver(this@MainActivity, receiver, screenFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            screenStateReceiver = receiver

            viewModel = vm
        }
    }

    private fun onOnboardingComplete(username: String) {
        if (replayOnboarding) {
            replayOnboarding = false
            return
        }
        val signature = CryptographyManager(this).signMessage(username)
        prefs.setUsernameAndSignature(username, signature)
        prefs.setOnboardingComplete(true)
        currentUsername = username
        showOnboarding = false
        startServices()
    }

    private fun changeUsername(newUsername: String) {
        val services = DralatoApplication.getServices() ?: return
        val signature = services.cryptographyManager.signMessage(newUsername)
        prefs.setUsernameAndSignature(newUsername, signature)
        services.wifiAwareManager.setUsernameAndSignature(newUsername, signature)
        currentUsername = newUsername
    }

    /**
     * A backup restore rewrote the username, its signature and the key: take them from prefs.
     */
    private fun refreshUsername() {
        val username = prefs.getUsername() ?: return
        val signature = prefs.getUsernameSignature() ?: return
        DralatoApplication.getServices()?.wifiAwareManager?.setUsernameAndSignature(username, signature)
        currentUsername = username
    }

    private fun setScreenshotBlocking(enabled: Boolean) {
        prefs.isBlockScreenshotsEnabled = enabled
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun requestCameraPermission(onResult: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onResult(true)
        } else {
            pendingCameraResult = onResult
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun onUnlocked(appLockManager: AppLockManager) {
        isAppLocked = false
        prefs.updateLastActivityTime()
        if (appLockManager.wasDuressTriggered()) {
            // verifyPin has already wiped the app back to a fresh install (data, stats,
            // achievements, backups, intruder photos, preferences); the shell takes the reset
            // preferences.
            themeMode = prefs.getThemeMode()
            tipsEnabled = prefs.getTipsEnabled()
            achievementsHidden = prefs.isAchievementsHidden()
            fontSize = prefs.getFontSize()
            setScreenshotBlocking(prefs.isBlockScreenshotsEnabled)
        } else if (prefs.hasFailedAttemptsToNotify()) {
            showFailedAttemptsNotice = true
        }
    }

    private fun clearFailedAttemptsNotice() {
        prefs.clearFailedAttemptsNotification()
        showFailedAttemptsNotice = false
    }

    private fun readNotificationKeys(intent: Intent) {
        notificationContactKey = intent.getStringExtra(MessageNotificationManager.EXTRA_CONTACT_PUBLIC_KEY)
        notificationGroupKey = intent.getStringExtra(MessageNotificationManager.EXTRA_GROUP_PUBLIC_KEY)
    }

    private fun consumeNotificationKeys() {
        notificationContactKey = null
        notificationGroupKey = null
        intent.removeExtra(MessageNotificationManager.EXTRA_CONTACT_PUBLIC_KEY)
        intent.removeExtra(MessageNotificationManager.EXTRA_GROUP_PUBLIC_KEY)
    }

    override fun onStart() {
        super.onStart()
        viewModel?.statsManager?.onAppOpen()
        if (prefs.shouldLockDueToInactivity()) isAppLocked = true
    }

    override fun onStop() {
        super.onStop()
        viewModel?.statsManager?.onAppStop()
        prefs.updateLastActivityTime()
        if (!isChangingConfigurations && prefs.isAppLockEnabled && prefs.isLockWhenLeavingAppEnabled) {
            isAppLocked = true
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        val now = SystemClock.elapsedRealtime()
        if (now - lastActivityUpdate >= 1000L) {
            lastActivityUpdate = now
            prefs.updateLastActivityTime()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readNotificationKeys(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_APP_LOCKED, isAppLocked)
    }

    override fun onDestroy() {
        unregisterReceiver(appReceiver)
        screenStateReceiver?.let { unregisterReceiver(it) }
        // A recreated activity builds its own monitor, so this one stops then too.
        if (isFinishing || isChangingConfigurations) monitor?.stopMonitoring()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val KEY_APP_LOCKED = "app_locked"
        private const val ACTION_LOCK_APP = "com.dralato.app.LOCK_APP"
    }
}
