/*
 * Builds the app's top-level Compose shell. DralatoApp holds the navigation flags, mirrors
 * preferences and system broadcasts (Wi-Fi, charging, screen on/off, lifecycle) into state, and
 * then shows either one full-screen page or a Scaffold with the tab content, top-bar actions and a
 * navigation bar. The MutableState holders, not plain values, go to the helper action classes and
 * bar builders, so those helpers read and write the same flags the shell reads. Effect loops drive
 * the daily reminder checks, the overnight-window flag, the badge popup queue and the Relay Hub
 * refresh. The other composables are status dialogs and signal indicators built from the view
 * model's Wi-Fi Aware flag and last peer discovery time.
 */
package com.dralato.app.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.relay.RelayStats
import com.dralato.app.util.AchievementId
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.UserPreferences
import java.util.Calendar
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root composable of the main UI. Its flags use remember, not rememberSaveable, so a new
 * composition starts again on tab 0 with every page closed. Full-screen pages are tested in a
 * fixed order, and the first true one returns early. That return also skips the Scaffold and every
 * dialog composed after it. The group-removal dialog and all outer Back handlers come before those
 * returns, so they stay active on every page. isAppLocked is passed to each page and dialog, and
 * it also holds back badge popups and the coffee sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DralatoApp(
    viewModel: DralatoViewModel,
    currentUsername: String,
    onUsernameChange: (String) -> Unit,
    onUsernameRefresh: () -> Unit = DralatoAppNoOpOnUsernameRefresh,
    onReplayOnboarding: () -> Unit = DralatoAppNoOpOnReplayOnboarding,
    currentThemeMode: String,
    onThemeChange: (String) -> Unit,
    tipsEnabled: Boolean = true,
    onTipsEnabledChange: (Boolean) -> Unit = DralatoAppNoOpOnTipsEnabledChange,
    achievementsHidden: Boolean = false,
    onAchievementsHiddenChange: (Boolean) -> Unit = DralatoAppNoOpOnAchievementsHiddenChange,
    currentFontSize: String = "small",
    onFontSizeChange: (String) -> Unit = DralatoAppNoOpOnFontSizeChange,
    onScreenshotBlockingChange: (Boolean) -> Unit = {},
    onRequestCameraPermission: ((granted: Boolean) -> Unit) -> Unit = {},
    onShowIntruderPhotos: () -> Unit = {},
    initialShowRelayHubStats: Boolean = false,
    notificationContactKey: String? = null,
    notificationGroupKey: String? = null,
    onNotificationConsumed: () -> Unit = {},
    onStartOvernightRelayHub: () -> Unit = DralatoAppNoOpOnStartOvernightRelayHub,
    isAppLocked: Boolean = false
) {
    val context    = LocalContext.current
    // UserPreferences is built once per composition. Its getters are read at initialization and
    // inside effects, so a pref change reaches the UI only through the change listener or the
    // re-read effects below.
    val userPrefs         = remember { UserPreferences(context) }
    val contacts          by viewModel.contacts.collectAsState(initial = emptyList())
    // The State object is kept next to the delegate because the top-bar actions take the holder
    // itself.
    val iceContactCountState = viewModel.iceContactCount.collectAsState(initial = 0)
    val iceContactCount   by iceContactCountState
    val scope             = rememberCoroutineScope()
    // Each flag keeps its MutableState holder next to a by-delegate. This function reads and
    // writes the delegate, while the holder goes to the action and bar helpers, so both sides
    // share one value.
    val showSOSConfirmDialogState       = remember { mutableStateOf(false) }
    var showSOSConfirmDialog       by showSOSConfirmDialogState
    val showSOSSentDialogState          = remember { mutableStateOf(false) }
    var showSOSSentDialog          by showSOSSentDialogState
    val sosSentCountState               = remember { mutableStateOf(0) }
    val sosSentCount               by sosSentCountState
    val selectedTabState       = remember { mutableStateOf(0) }
    var selectedTab       by selectedTabState
    val showDebugLogState         = remember { mutableStateOf(false) }
    var showDebugLog         by showDebugLogState
    val showDatabaseDebugState    = remember { mutableStateOf(false) }
    var showDatabaseDebug    by showDatabaseDebugState
    val showPeerViolationsState         = remember { mutableStateOf(false) }
    var showPeerViolations         by showPeerViolationsState

    // BMC / backup reminder state
    var showBackupReminder        by remember { mutableStateOf(false) }
    var showBmcSheet              by remember { mutableStateOf(false) }

    // Retention warning
    var showRetentionWarning      by remember { mutableStateOf(false) }
    // Days left, as computed by the daily check. The value can be zero or negative once the
    // retention period has already passed.
    var retentionWarningDaysRemaining by remember { mutableStateOf(0L) }

    // Backup screen navigation
    val showBackupScreenState          = remember { mutableStateOf(false) }
    var showBackupScreen          by showBackupScreenState
    var showBackupsGallery        by remember { mutableStateOf(false) }
    val showContactProfileState   = remember { mutableStateOf(false) }
    var showContactProfile   by showContactProfileState
    val contactProfileTargetState = remember { mutableStateOf<ContactEntity?>(null) }
    var contactProfileTarget by contactProfileTargetState
    val showAddContactState       = remember { mutableStateOf(false) }
    var showAddContact       by showAddContactState
    val showRelayHubStatsState    = remember { mutableStateOf(initialShowRelayHubStats) }
    var showRelayHubStats    by showRelayHubStatsState
    // Starts open when Relay Hub mode is on in prefs, so launching in hub mode shows the hub
    // overlay instead of a tab. Later, the effect keyed on isRelayHubMode can only close it.
    val showRelayHubActivePageState     = remember { mutableStateOf(userPrefs.isRelayHubModeEnabled()) }
    var showRelayHubActivePage     by showRelayHubActivePageState
    // Backup content picked in the gallery. It is set together with opening BackupScreen and
    // cleared whenever that screen is closed.
    var backupRestoreContent      by remember { mutableStateOf<String?>(null) }
    val scrollToSettingState            = remember { mutableStateOf<String?>(null) }
    val scrollToSetting            by scrollToSettingState
    // The settings sub-page is held here, so it survives switching to another tab and the outer
    // Back handler can reset it to MAIN.
    val settingsCurrentPageState        = remember { mutableStateOf(SettingsPage.MAIN) }
    var settingsCurrentPage        by settingsCurrentPageState

    // Labels are in the order of the when(selectedTab) branches: index 0 is Messages and index 4
    // is Settings.
    val tabs = listOf("Messages", "Contacts", "Outbox", "Games", "Settings")

    // Reactive group state
    val selectedGroupState = viewModel.selectedGroup.collectAsState()
    val selectedGroup     by selectedGroupState
    val showGroupChatState        = remember { mutableStateOf(false) }
    var showGroupChat        by showGroupChatState
    // Only read here. The management helpers write it through the holder.
    val showGroupManagementState  = remember { mutableStateOf(false) }
    val showGroupManagement  by showGroupManagementState

    // Open the conversation a notification was tapped for
    LaunchedEffect(notificationContactKey, notificationGroupKey) {
        // A contact key wins when both keys are set, and the group key is then ignored.
        if (notificationContactKey != null) {
            selectedTab = 0
            viewModel.openConversation(notificationContactKey)
            onNotificationConsumed()
        } else if (notificationGroupKey != null) {
            // A group opens in the full-screen group chat. The content when-block puts that chat
            // ahead of tab 0 as long as selectedGroup is non-null.
            selectedTab = 0
            viewModel.openGroupConversation(notificationGroupKey)
            showGroupChat = true
            onNotificationConsumed()
        }
    }

    // ── Wi-Fi state observer ──────────────────────────────────────────────────
    val wifiManager = remember {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }
    // Seeded from the current Wi-Fi state, so the banner is right before the first broadcast
    // arrives. The receiver is given this same holder.
    val isWifiEnabledState = remember { mutableStateOf(wifiManager.isWifiEnabled) }
    val isWifiEnabled by isWifiEnabledState
    // Keyed on Unit, so the receiver is registered once per composition of DralatoApp.
    DisposableEffect(Unit) {
        val receiver = DralatoAppWifiStateReceiver(isWifiEnabledState)
        context.registerReceiver(receiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
        // The last expression must be a DisposableEffectResult. Compose invokes it when DralatoApp
        // leaves composition.
        DralatoAppUnregisterWifiStateReceiverOnDispose(context, receiver)
    }

    val hasActiveViolationsState = viewModel.hasActiveViolations.collectAsState()
    val hasActiveViolations by hasActiveViolationsState
    val pendingGameMoveCount by viewModel.pendingGameMoveCount.collectAsState(initial = 0)
    // Any pending move, even just one, marks the Games tab as needing action.
    val hasGamesPendingAction = pendingGameMoveCount > 0

    // The Relay Hub and SOS toggles are read from prefs at first composition. The preference
    // listener and the re-read effect keep them current afterwards.
    val isRelayHubModeState             = remember { mutableStateOf(userPrefs.isRelayHubModeEnabled()) }

    var isRelayHubMode             by isRelayHubModeState
    val overnightRelayHubEnabledState   = remember { mutableStateOf(userPrefs.isOvernightRelayHubEnabled()) }
    var overnightRelayHubEnabled   by overnightRelayHubEnabledState
    val sosEnabledState                 = remember { mutableStateOf(userPrefs.isSosEnabled()) }
    var sosEnabled                 by sosEnabledState

    // Re-read the relay hub toggles from prefs when the Relay Hub stats page is closed.
    LaunchedEffect(showRelayHubStats) {
        if (!showRelayHubStats) {
            isRelayHubMode           = userPrefs.isRelayHubModeEnabled()
            overnightRelayHubEnabled = userPrefs.isOvernightRelayHubEnabled()
        }
    }

    // Listen for preference changes so the panel stays in sync
    DisposableEffect(Unit) {
        // SharedPreferences holds change listeners only weakly. The dispose result below holds
        // this listener, which keeps it alive while the effect is active.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "relay_hub_mode" -> {
                    // Turning hub mode off also closes the stats page, which in turn triggers the
                    // re-read effect above.
                    val enabled = userPrefs.isRelayHubModeEnabled()
                    isRelayHubMode = enabled
                    // When Relay Hub gets disabled, close the Hub page
                    if (!enabled) showRelayHubStats = false
                }
                "overnight_relay_hub_enabled" -> {
                    overnightRelayHubEnabled = userPrefs.isOvernightRelayHubEnabled()
                }
                "sos_enabled" -> {
                    sosEnabled = userPrefs.isSosEnabled()
                }
                "relay_hub_auto_enabled" -> {
                    // Automatic relay hub switched on: refresh the mode and show the Relay Hub page.
                    if (userPrefs.isRelayHubAutoEnabled()) {
                        isRelayHubMode = userPrefs.isRelayHubModeEnabled()
                        showRelayHubStats = true
                    }
                }
            }
        }
        // The listener is attached to the file named dralato_prefs, so it sees only changes to
        // that file. Any key not matched above, including a null key, changes nothing.
        val sp = context.getSharedPreferences("dralato_prefs", Context.MODE_PRIVATE)
        sp.registerOnSharedPreferenceChangeListener(listener)
        DralatoAppUnregisterPreferenceListenerOnDispose(sp, listener)
    }

    // Close the Hub active overlay whenever Relay Hub mode turns off
    LaunchedEffect(isRelayHubMode) {
        // Relaunched on every change of the mode flag. Turning the mode on does not reopen the
        // overlay from here.
        if (!isRelayHubMode) showRelayHubActivePage = false
    }

    // Track whether the clock is currently within the overnight window.
    // Recomputed every minute.
    val isWithinOvernightWindowState = remember {
        // Times are local minutes since midnight. With start 22:00 (s = 1320) and end 06:00 (e =
        // 360), s is not below e, so the window wraps: 23:30 (1410) and 05:00 (300) are inside,
        // while 12:00 (720) is not. With 01:00 to 05:00 (60 < 300), the plain range applies and
        // the end minute itself is outside. Equal start and end take the wrapping branch, where
        // every minute counts as inside.
        val now = Calendar.getInstance()
        val cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val s = userPrefs.getOvernightRelayHubStartHour() * 60 + userPrefs.getOvernightRelayHubStartMinute()
        val e = userPrefs.getOvernightRelayHubEndHour()   * 60 + userPrefs.getOvernightRelayHubEndMinute()
        mutableStateOf(if (s < e) cur in s until e else cur >= s || cur < e)
    }
    var isWithinOvernightWindow by isWithinOvernightWindowState
    // Repeats the seed computation every 60 s and re-reads prefs each pass, so new window times
    // take effect within about a minute. The loop is not aligned to minute boundaries, so an edge
    // of the window can show up to a minute late.
    LaunchedEffect(Unit) {
        while (true) {
            val now = Calendar.getInstance()
            val cur = now.get(Calendar.HOUR_OF_DAY) * 60 +
                      now.get(Calendar.MINUTE)
            val s = userPrefs.getOvernightRelayHubStartHour() * 60 + userPrefs.getOvernightRelayHubStartMinute()
            val e = userPrefs.getOvernightRelayHubEndHour()   * 60 + userPrefs.getOvernightRelayHubEndMinute()
            isWithinOvernightWindow = if (s < e) cur in s until e
                                      else cur >= s || cur < e
            delay(60_000L)
        }
    }

    // ── Charging state ────────────────────────────────────────────────────────
    val isChargingState                 = remember { mutableStateOf(false) }
    var isCharging                 by isChargingState
    LaunchedEffect(Unit) {
        // Registering a null receiver for the sticky battery broadcast only returns its last
        // intent. That gives the charging state at start; later changes come through the power
        // connect and disconnect receiver.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A missing intent or a missing extra yields -1, which matches neither status, so charging
        // reads as false.
        val status = intent?.getIntExtra("status", -1) ?: -1
        // A full battery still on power also counts as charging.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        DebugLogger.i("DralatoApp", "Initial charging state: isCharging=$isCharging (status=$status)")
        val receiver = DralatoAppChargingStateReceiver(isChargingState)
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_POWER_CONNECTED)
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        context.registerReceiver(receiver, filter)
        DebugLogger.i("DralatoApp", "Battery broadcast receiver registered")
        try {
            // Suspends until the effect is cancelled when DralatoApp leaves composition. The
            // finally block then unregisters the receiver, even though this is a LaunchedEffect
            // rather than a DisposableEffect.
            awaitCancellation()
        } finally {
            DebugLogger.i("DralatoApp", "Unregistering battery broadcast receiver")
            context.unregisterReceiver(receiver)
        }
    }

    // ── Daily periodic checks — backup reminder, BMC prompt, retention warning ─
    // Keyed on whether contacts exist, so a pass runs again once Room delivers them.
    LaunchedEffect(contacts.isNotEmpty()) {
        // Each relaunch runs all three checks at once and restarts the 24 h wait. So the checks
        // run at first composition, when the contact list first fills, and whenever it turns empty
        // again.
        while (true) {
            // Reading the delegated state inside the loop gives the current contact list, not the
            // one captured at launch.
            val hasContact = contacts.isNotEmpty()
            if (userPrefs.shouldShowBackupReminder(hasContact)) showBackupReminder = true

            // ── BMC prompt — at least one contact, more than 10 messages sent,
            // installed at least 8 days ago.
            if (userPrefs.shouldShowBmcPrompt() && hasContact) {
                val messagesSent = viewModel.statsManager.get(StatKey.MESSAGES_SENT)
                val installDay   = viewModel.statsManager.get(StatKey.INSTALL_EPOCH_DAY)
                // Both values are whole days since the Unix epoch. With installDay 100 and today
                // 108, daysOnDevice is 8, so 11 or more sent messages open the sheet. An
                // installDay of 0 keeps daysOnDevice at 0, so the sheet never opens.
                val today        = System.currentTimeMillis() / (24 * 60 * 60 * 1000L)
                val daysOnDevice = if (installDay > 0L) today - installDay else 0L
                if (messagesSent > 10L && daysOnDevice >= 8L) {
                    showBmcSheet = true
                }
            }

            // ── Retention warning ──
            if (userPrefs.shouldShowRetentionWarning()) {
                val days      = userPrefs.getRetentionInDays()
                val changedAt = userPrefs.getRetentionSettingChangedAt()
                // Integer division drops partial days. A change 31.5 days ago gives daysPassed 31,
                // so a 30-day setting leaves -1 days remaining.
                val daysPassed = (System.currentTimeMillis() - changedAt) / (24 * 60 * 60 * 1000L)
                retentionWarningDaysRemaining = days - daysPassed
                showRetentionWarning = true
            }

            delay(24 * 60 * 60 * 1000L)  // wait 24h before the next check
        }
    }

    // Both lifecycle effects below are keyed on this owner, so a new owner disposes them and
    // builds them again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The relay suppresses notifications for the open conversation, so it closes when the app stops.
    DisposableEffect(lifecycleOwner, DralatoAppCloseConversationOnStopEffect(lifecycleOwner, viewModel))

    // Achievement badge popup queue — badges appear one at a time as they're unlocked
    val badgeQueue = remember { mutableStateListOf<AchievementId>() }
    // The badge being shown now. null means no badge, which lets the queue effect take the next
    // one.
    var currentBadgePopup by remember { mutableStateOf<AchievementId?>(null) }
    // Unlike currentBadgePopup, this is never reset to null once set. That keeps the popup
    // composed, with visible false, after dismissal.
    var lastShownBadge    by remember { mutableStateOf<AchievementId?>(null) }

    // Keep the last badge around so the popup can animate out after it is dismissed
    LaunchedEffect(currentBadgePopup) {
        val badge = currentBadgePopup
        if (badge != null) lastShownBadge = badge
    }

    // ── Screen on/off observer ────────────────────────────────────────────────
    val powerManager = remember { context.getSystemService(Context.POWER_SERVICE) as PowerManager }
    // Seeded from PowerManager.isInteractive. The receiver gets the same PowerManager and this
    // holder.
    val isScreenOnState = remember { mutableStateOf(powerManager.isInteractive) }
    val isScreenOn by isScreenOnState
    DisposableEffect(Unit) {
        val receiver = DralatoAppScreenStateReceiver(powerManager, isScreenOnState)
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        context.registerReceiver(receiver, filter)
        DralatoAppUnregisterScreenStateReceiverOnDispose(context, receiver)
    }

    // Starts true. The holder goes to the lifecycle effect below.
    val isAppInForegroundState = remember { mutableStateOf(true) }
    val isAppInForeground by isAppInForegroundState
    // The second argument is the effect body itself, built from the owner and the holder.
    DisposableEffect(lifecycleOwner, DralatoAppForegroundTrackingEffect(lifecycleOwner, isAppInForegroundState))

    // Collect newly-awarded badges — enqueue each one for sequential popup display
    LaunchedEffect(Unit) {
        // Collects for the whole life of DralatoApp. Badges that arrive while popups are held back
        // wait in badgeQueue in arrival order.
        viewModel.newlyAwardedBadges
            .collect(DralatoAppAwardedBadgeQueueCollector(badgeQueue))
    }

    // Set through the removal-event collector and cleared by the removal dialog's dismiss action.
    val showGroupRemovalDialogState = remember { mutableStateOf(false) }

    val showGroupRemovalDialog by showGroupRemovalDialogState
    val removedGroupNameState       = remember { mutableStateOf("") }
    val removedGroupName       by removedGroupNameState

    // Badge popups wait while the app is locked, hidden, or another dialog is open
    val badgeSuppressed = isAppLocked || !isScreenOn || !isAppInForeground || showBackupReminder ||
        showSOSConfirmDialog || showSOSSentDialog || showGroupRemovalDialog || achievementsHidden

    // Sequential badge popup: show one badge at a time then move to the next.
    LaunchedEffect(badgeSuppressed, badgeQueue.size, currentBadgePopup) {
        // The effect restarts on any key change, including its own assignment below, and that
        // relaunch returns here at once. Dismissal sets currentBadgePopup to null, which
        // relaunches the effect and takes the next badge after 500 ms. Example: with three queued
        // badges and nothing suppressing them, each one appears 500 ms after the previous one is
        // dismissed.
        if (currentBadgePopup != null || badgeSuppressed || badgeQueue.isEmpty()) return@LaunchedEffect
        delay(500L)
        // Rechecked after the delay in case any condition changed while waiting. removeAt(0) keeps
        // first-in, first-out order.
        if (currentBadgePopup == null && !badgeSuppressed && badgeQueue.isNotEmpty()) {
            currentBadgePopup = badgeQueue.removeAt(0)
        }
    }

    LaunchedEffect(Unit) {
        // A removal event closes the group chat only when it names the open group.
        viewModel.groupRemovalEvent.collect(
            DralatoAppGroupRemovalEventCollector(
                viewModel, removedGroupNameState, showGroupRemovalDialogState, selectedGroupState, showGroupChatState
            )
        )
    }

    // Composed before the full-screen returns, so it shows over any page.
    if (showGroupRemovalDialog) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = DralatoAppDismissGroupRemovalDialogAction(showGroupRemovalDialogState),
            confirmButton = {
                TextButton(onClick = DralatoAppDismissGroupRemovalDialogAction(showGroupRemovalDialogState)) { Text("OK") }
            },
            title = { Text("Removed from Group") },
            text = {
                Text("You have been removed from \"$removedGroupName\" or the group was deleted.")
            }
        )
    }

    // Back handlers composed later take priority. The group handlers inside the Scaffold are
    // therefore called before these, and the settings sub-page handler, composed first, is called last.
    // The sub-page stays away from MAIN until Back or a second tap on the Settings tab resets it;
    // switching to another tab keeps it.
    BackHandler(enabled = settingsCurrentPage != SettingsPage.MAIN) { settingsCurrentPage = SettingsPage.MAIN }
    BackHandler(enabled = showRelayHubStats) { showRelayHubStats = false }
    // Closing the backup screen also drops the picked restore content, so reopening the screen
    // starts without one.
    BackHandler(enabled = showBackupScreen) {
        showBackupScreen = false
        backupRestoreContent = null
    }
    // The target is cleared with the flag. The profile page is shown only when both are set.
    BackHandler(enabled = showContactProfile) {
        showContactProfile = false
        contactProfileTarget = null
    }
    BackHandler(enabled = showAddContact) { showAddContact = false }
    BackHandler(enabled = showBackupsGallery) { showBackupsGallery = false }
    BackHandler(enabled = showPeerViolations) { showPeerViolations = false }
    BackHandler(enabled = showDatabaseDebug) { showDatabaseDebug = false }
    BackHandler(enabled = showDebugLog) { showDebugLog = false }
    BackHandler(enabled = showRelayHubActivePage) { showRelayHubActivePage = false }

    // ── Full-screen pages that replace the whole shell ─────────────────────────
    if (showDebugLog) {
        DebugLogScreen(viewModel, { showDebugLog = false })
        return
    }
    if (showDatabaseDebug) {
        DatabaseDebugScreen(viewModel, { showDatabaseDebug = false })
        return
    }
    if (showPeerViolations) {
        PeerViolationsScreen(viewModel, { showPeerViolations = false }, isAppLocked)
        return
    }
    if (showBackupsGallery) {
        BackupsGalleryScreen(
            { showBackupsGallery = false },
            { content: String ->
                backupRestoreContent = content
                // The gallery must close here because it is tested before BackupScreen, which
                // would otherwise stay hidden behind it.
                showBackupsGallery = false
                showBackupScreen = true
            },
            isAppLocked
        )
        return
    }
    // contactProfileTarget is a delegated property and cannot be smart-cast, hence the !! after
    // this null check.
    if (showContactProfile && contactProfileTarget != null) {
        ContactProfileScreen(
            contactProfileTarget!!,
            viewModel,
            {
                showContactProfile = false
                contactProfileTarget = null
            },
            { group: GroupEntity ->
                showContactProfile = false
                contactProfileTarget = null
                // Both profile flags are cleared before this, so the selected group opens in the
                // group chat inside the Scaffold.
                viewModel.selectGroup(group, null)
                showGroupChat = true
            },
            isAppLocked,
            achievementsHidden
        )
        return
    }
    if (showAddContact) {
        AddContactScreen(viewModel, { showAddContact = false })
        return
    }
    // Opening the gallery from this screen leaves showBackupScreen true. The gallery, tested
    // earlier, covers this screen, and closing the gallery returns here.
    if (showBackupScreen) {
        BackupScreen(
            viewModel,
            currentFontSize,
            {
                showBackupScreen = false
                backupRestoreContent = null
            },
            onUsernameRefresh,
            { showBackupsGallery = true },
            backupRestoreContent,
            isAppLocked
        )
        return
    }
    if (showRelayHubStats) {
        // Collected only while the stats page is shown. Collection stops when the page closes.
        val relayStats by viewModel.relayStats.collectAsState(initial = RelayStats())
        var peerRefreshTick by remember { mutableStateOf(0L) }
        // Tick every 2s so the peer count and keys are re-read
        LaunchedEffect(Unit) {
            while (true) {
                delay(2000L)
                peerRefreshTick++
            }
        }
        // Each tick changes the remember key, so the peer count and keys are fetched again every 2
        // s. The same recomposition also re-reads the transmission stats and the auto-enabled pref
        // passed below.
        val activePeerCount = remember(peerRefreshTick) { viewModel.getActivePeerCount() }
        val activePeerKeys = remember(peerRefreshTick) { viewModel.getActivePeerKeys() }
        OvernightDisplayScreen(
            relayStats,
            viewModel.getTransmissionStats(),
            activePeerCount,
            activePeerKeys,
            { showRelayHubStats = false },
            userPrefs.isRelayHubAutoEnabled(),
            viewModel.statsManager
        )
        return
    }

    // The outer Box lets the badge popup sit over the Scaffold at top center.
    Box(modifier = Modifier.fillMaxSize()) {
        // Both bars take state holders so the helpers can change flags. Each helper call returns a
        // lambda, which is then invoked with the bar's RowScope as this.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Dralato") },
                    actions = {
                        DralatoTopBarActions(
                            showRelayHubStatsState,
                            onStartOvernightRelayHub,
                            showSOSConfirmDialogState,
                            viewModel,
                            isRelayHubModeState,
                            overnightRelayHubEnabledState,
                            isChargingState,
                            isWithinOvernightWindowState,
                            sosEnabledState,
                            iceContactCountState
                        )(this)
                    }
                )
            },
            bottomBar = {
                Column {
                    // The banner sits above the navigation bar while Wi-Fi is off. It adds to the
                    // bottom bar's height, so the content padding grows.
                    if (!isWifiEnabled) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFFF6D00)
                        ) {
                            Text("Wi-Fi is off", modifier = Modifier.padding(8.dp))
                        }
                    }
                    NavigationBar {
                        RelayHubNavBarContent(
                            tabs,
                            isRelayHubModeState,
                            showRelayHubActivePageState,
                            viewModel,
                            selectedTabState,
                            scrollToSettingState,
                            showGroupChatState,
                            showGroupManagementState,
                            settingsCurrentPageState,
                            hasGamesPendingAction,
                            hasActiveViolationsState
                        )(this)
                    }
                }
            }
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // Of these two handlers, the chat one is composed later, so it runs first when
                // both flags are set.
                BackHandler(enabled = showGroupManagement, onBack = ClearGroupManagementSelection(viewModel, showGroupManagementState))
                BackHandler(enabled = showGroupChat, onBack = ClearGroupChatSelection(viewModel, showGroupChatState))
                // Branch order sets priority: management, then chat, each only with a selected
                // group. If the group becomes null, those flags alone show nothing, and the hub
                // overlay or tab content appears instead.
                when {
                    // Group Management screen
                    showGroupManagement && selectedGroup != null -> {
                        // Called on every recomposition of this branch and not remembered, unlike
                        // the messages flow below. collectAsState restarts collection whenever a
                        // different flow object is passed.
                        val groupMembers by viewModel.getGroupMembersFlow(selectedGroup!!.groupPublicKey)
                            .collectAsState(initial = emptyList())
                        GroupManagementScreen(
                            selectedGroup!!,
                            groupMembers,
                            contacts,
                            viewModel,
                            CloseGroupManagementAction(viewModel, showGroupManagementState),
                            isAppLocked,
                            achievementsHidden
                        )
                    }
                    // Group chat as full screen
                    showGroupChat && selectedGroup != null -> {
                        // Number of messages loaded; grows when older messages are requested
                        val messageLimitState = remember(selectedGroup) { mutableStateOf(100) }
                        val messageLimit by messageLimitState
                        // Remembered on group and limit, so a new query is built only when one of
                        // them changes. Raising the limit replaces the flow being collected.
                        val groupMessagesFlow = remember(selectedGroup, messageLimit) {
                            viewModel.getGroupMessages(selectedGroup!!.groupPublicKey, messageLimit)
                        }
                        val groupMessages by groupMessagesFlow.collectAsState(initial = emptyList())
                        // Runs when the chat opens and again whenever another group is selected
                        // while the chat stays open.
                        LaunchedEffect(selectedGroup) {
                            if (selectedGroup != null) {
                                launchMarkSelectedGroupRead(scope, viewModel, selectedGroupState)
                            }
                        }
                        GroupChatScreen(
                            selectedGroup!!.groupPublicKey,
                            selectedGroup,
                            groupMessages,
                            SendGroupMessageAction(scope, viewModel, selectedGroupState),
                            CloseGroupChatAction(viewModel, showGroupChatState),
                            SelectGroupChatTabAction(viewModel, showGroupChatState, selectedTabState),
                            ShowGroupManagementAction(showGroupChatState, showGroupManagementState),
                            IncreaseGroupMessageLimitAction(messageLimitState),
                            viewModel,
                            currentFontSize,
                            isAppLocked
                        )
                    }
                    // Relay Hub active overlay
                    showRelayHubActivePage -> RelayHubActivePage()
                    else -> when (selectedTab) {
                        0 -> MessagesScreen(
                            viewModel,
                            tipsEnabled,
                            currentFontSize,
                            SelectGroupForChat(viewModel, showGroupChatState),
                            OpenContactProfile(contactProfileTargetState, showContactProfileState),
                            false,
                            isAppLocked
                        )
                        1 -> ContactsScreen(
                            viewModel,
                            tipsEnabled,
                            OpenGroupManagement(viewModel, showGroupManagementState),
                            OpenContactProfileFromList(contactProfileTargetState, showContactProfileState),
                            ShowAddContact(showAddContactState),
                            isAppLocked
                        )
                        2 -> OutboxScreen(viewModel, tipsEnabled, isAppLocked)
                        3 -> GamesScreen(viewModel, isAppLocked)
                        // Settings receives the current sub-page as a value and the holders
                        // wrapped in action objects. Page changes made inside Settings therefore
                        // land in this function's state and survive tab switches.
                        4 -> SettingsScreen(
                            viewModel,
                            currentUsername,
                            onUsernameChange,
                            onReplayOnboarding,
                            ShowDebugLog(showDebugLogState),
                            ShowDatabaseDebug(showDatabaseDebugState),
                            ShowPeerViolations(showPeerViolationsState),
                            ShowBackupScreen(showBackupScreenState),
                            currentThemeMode,
                            onThemeChange,
                            settingsCurrentPage,
                            SelectSettingsPage(settingsCurrentPageState),
                            tipsEnabled,
                            onTipsEnabledChange,
                            achievementsHidden,
                            onAchievementsHiddenChange,
                            currentFontSize,
                            onFontSizeChange,
                            onScreenshotBlockingChange,
                            onRequestCameraPermission,
                            { onShowIntruderPhotos() },
                            scrollToSetting,
                            ClearScrollToSettingAction(scrollToSettingState),
                            LoadRelayHubModeAction(userPrefs, isRelayHubModeState),
                            isAppLocked
                        )
                        else -> Unit
                    }
                }
            }
        }

        // lastShownBadge stays set after dismissal, so the popup remains composed and only its
        // visible flag turns false.
        val badge = lastShownBadge
        if (badge != null) {
            // Visible only while a badge is current and nothing suppresses popups. Dismissing
            // clears currentBadgePopup, which lets the queue effect move on.
            BadgeAwardedPopup(
                badge,
                currentBadgePopup != null && !badgeSuppressed,
                { currentBadgePopup = null },
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 64.dp)
            )
        }
    }

    // Snooze and disable are written to prefs. Plain dismissal only hides the dialog until a later
    // daily pass sets the flag again.
    if (showBackupReminder) {
        BackupReminderDialog(
            currentFontSize,
            {
                userPrefs.snoozeBackupReminder()
                showBackupReminder = false
            },
            {
                userPrefs.disableBackupReminder()
                showBackupReminder = false
            },
            { showBackupReminder = false },
            isAppLocked
        )
    }

    // Shows the days-remaining value from the daily check, which can be zero or negative.
    if (showRetentionWarning) {
        RetentionWarningDialog(
            retentionWarningDaysRemaining,
            currentFontSize,
            {
                userPrefs.snoozeRetentionWarning()
                showRetentionWarning = false
            },
            {
                userPrefs.ignoreRetentionWarning()
                showRetentionWarning = false
            },
            { showRetentionWarning = false },
            isAppLocked
        )
    }

    // ── SOS confirmation dialog ────────────────────────────────────────────
    if (showSOSConfirmDialog) {
        // iceContactCount comes from the view model flow and is 0 until the flow's first value.
        SOSConfirmDialog(
            iceContactCount,
            {
                // The confirm dialog closes before sending, and the result dialog shows only after
                // the send returns its count. Leaving composition cancels the send coroutine.
                showSOSConfirmDialog = false
                scope.launch { sendSosAndShowDialog(viewModel, sosSentCountState, showSOSSentDialogState) }
            },
            { showSOSConfirmDialog = false },
            isAppLocked
        )
    }

    // ── SOS send-result dialog ─────────────────────────────────────────────
    if (showSOSSentDialog) {
        // Shows whatever count the holder has. It starts at 0.
        SOSSentDialog(sosSentCount, { showSOSSentDialog = false }, isAppLocked)
    }

    // Only "never ask" and snooze are written to prefs. Plain dismissal lets the next daily check
    // offer the sheet again. The sheet is its own window, so it waits while the app is locked.
    if (showBmcSheet && !isAppLocked) {
        BuyMeACoffeeSheet(
            { showBmcSheet = false },
            {
                userPrefs.setBmcNeverAsk()
                showBmcSheet = false
            },
            {
                userPrefs.snoozeBmcReminder()
                showBmcSheet = false
            }
        )
    }
}

/**
 * Dialog for the GREEN state. Both its button and an outside dismissal call onDismiss.
 */
@Composable
fun GreenStatusDialog(
    onDismiss: () -> Unit,
    isAppLocked: Boolean = false,
) {
    SecureAlertDialog(
        isAppLocked,
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
            ) {
                Text("Okay")
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Circle,
                contentDescription = null,
            )
        },
        title =
            {
                Text(
                    text = "Your Dralato is green!",
                    modifier = Modifier.semantics { heading() },
                )
            },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Awesome — Dralato is behaving exactly how it should. Every step in the chain is green: battery optimization is permitted, auto-start is allowed, and real-time alerts are enabled.",
                )
                Text("Dralato is built with an open-source defense-in-depth philosophy — transparent about limitations, strong encryption where possible, with future protections on the roadmap. You are all set.")
            }
        },
    )
}

/**
 * Shows a 12 dp dot colored by Wi-Fi Aware state and how recently a peer was seen. Tapping it
 * opens the dialog for the current status, and because status is recomputed, the open dialog
 * changes type if the status changes.
 */
@Composable
fun NetworkStatusIndicator(viewModel: DralatoViewModel) {
    val isWiFiAwareActive by viewModel.isWiFiAwareActive.collectAsState(initial = false)
    val lastPeerDiscoveryTime by viewModel.lastPeerDiscoveryTime.collectAsState(initial = null)
    var showDialog by remember { mutableStateOf(false) }
    val context = androidx.compose.ui.platform.LocalContext.current
    // A minute counter kept in state only as a recomposition trigger. Each update forces the
    // status below to be recomputed.
    var currentMinute by remember { mutableStateOf(System.currentTimeMillis() / 60000) }
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(60000)
            currentMinute = System.currentTimeMillis() / 60000
        }
    }
    val status = if (!isWiFiAwareActive) {
        NetworkStatus.RED
    } else {
        // Peers count only if discovered within the last 900,000 ms (15 × 60 × 1000). A discovery
        // exactly at the window start still counts as recent.
        // Reading currentMinute makes the status recompute at least once a minute.
        val peerWindowStart = maxOf(System.currentTimeMillis(), currentMinute * 60000) - (15 * 60 * 1000)
        // Example: a peer found 10 minutes ago falls after peerWindowStart and gives GREEN. A peer
        // found 16 minutes ago, or none yet (null), gives ORANGE. RED ignores peers entirely.
        val lastPeer = lastPeerDiscoveryTime
        if (lastPeer != null && lastPeer >= peerWindowStart) NetworkStatus.GREEN else NetworkStatus.ORANGE
    }
    val color = when (status) {
        NetworkStatus.RED -> Color.Red
        NetworkStatus.ORANGE -> Color(0xFFFF9800)
        NetworkStatus.GREEN -> Color.Green
    }
    Box(
        modifier = Modifier
            .size(12.dp)
            .clip(CircleShape)
            .background(color)
            .clickable { showDialog = true }
    )
    if (showDialog) {
        when (status) {
            // All three dialogs are opened with isAppLocked false. RedStatusDialog also gets the
            // context so it can start its link.
            NetworkStatus.RED -> RedStatusDialog(onDismiss = { showDialog = false }, context = context, false)
            NetworkStatus.ORANGE -> OrangeStatusDialog(onDismiss = { showDialog = false }, isAppLocked = false)
            NetworkStatus.GREEN -> GreenStatusDialog(onDismiss = { showDialog = false }, false)
        }
    }
}

/**
 * Dialog for ORANGE: Wi-Fi Aware is on but no peer falls inside the 15-minute window.
 */
@Composable
fun OrangeStatusDialog(onDismiss: () -> Unit, isAppLocked: Boolean = false) {
    SecureAlertDialog(
        isAppLocked = isAppLocked,
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss
            ) { Text("OK") }
        },
        icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
        title = { Text("WiFi Aware Active - No Peers Detected") },
        text = { Text("WiFi Aware is on, but no peers have been discovered in the last 15 minutes.") }
    )
}

/**
 * Draws four bars whose lit count and single shared color come from signalStrength (0 to 4).
 * signalStrength is derived from the Wi-Fi Aware flag, the active peer count, and how recent the
 * last discovery was.
 */
@Composable
fun PeerHealthSignalBars(model: DralatoViewModel) {
    val lastPeerDiscoveryTime by model.lastPeerDiscoveryTime.collectAsState(initial = null)
    val isWiFiAwareActive by model.isWiFiAwareActive.collectAsState(initial = false)
    var peerCount by remember { mutableStateOf(0) }
    // Updated every 10 s together with the peer count, so the composable recomposes and the
    // two-minute window moves forward even without new discoveries.
    var refreshTime by remember { mutableStateOf(System.currentTimeMillis()) }
    
    // Re-read the active peer count whenever a new peer discovery is reported
    LaunchedEffect(lastPeerDiscoveryTime) {
        // Runs at start and on each new discovery time, so the count can lag a lost peer by up to
        // 10 s.
        peerCount = model.getActivePeerCount()
    }
    
    // Also re-read the active peer count periodically
    LaunchedEffect(Unit) {
        while (true) {
            delay(10000) // Refresh every 10 seconds to catch zero peers case
            peerCount = model.getActivePeerCount()
            refreshTime = System.currentTimeMillis()
        }
    }
    
    // Calculate signal strength based on time since last peer discovery AND active peer count
    val currentTime = maxOf(System.currentTimeMillis(), refreshTime)
    val twoMinutesAgo = currentTime - (2 * 60 * 1000)
    val lastDiscovery = lastPeerDiscoveryTime
    // Examples: Wi-Fi Aware off or 0 peers gives 0. Two peers with the last discovery 30 s ago
    // gives 3. Five peers with the last discovery 3 minutes ago gives 1.
    val signalStrength = if (!isWiFiAwareActive || peerCount == 0) {
        0 // No peers or WiFi Aware inactive = 0 bars
    } else if (lastDiscovery != null && lastDiscovery >= twoMinutesAgo) {
        // Recent discoveries: strength grows with the number of peers
        when (peerCount) {
            1 -> 2
            2 -> 3
            else -> 4
        }
    } else {
        1 // Has peers but no recent discoveries
    }
    
    Row(
        modifier = Modifier.height(12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Bars are 4, 7, 10 and 12 dp tall. Bar i is lit when i is at most signalStrength.
        for (index in 1..4) {
            val barHeight = when (index) {
                1 -> 4.dp
                2 -> 7.dp
                3 -> 10.dp
                4 -> 12.dp
                else -> 4.dp
            }
            
            // All lit bars take the color of the overall strength. At 3, bars 1 to 3 are yellow
            // and bar 4 stays faded grey.
            val barColor = if (index <= signalStrength) {
                when (signalStrength) {
                    0 -> Color.Gray.copy(alpha = 0.3f)
                    1 -> Color.Red // Peers but no recent discoveries: Red
                    2 -> Color(0xFFFF9800) // 1 peer: Orange
                    3 -> Color(0xFFFFEB3B) // 2 peers: Yellow
                    4 -> Color.Green // 3+ peers: Green
                    else -> Color.Gray
                }
            } else {
                Color.Gray.copy(alpha = 0.3f)
            }
            
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(barHeight)
                    .background(barColor)
            )
        }
    }
}

/**
 * Dialog for RED. Its link button starts an ACTION_VIEW intent through the given context.
 */
@Composable
fun RedStatusDialog(onDismiss: () -> Unit, context: Context, isAppLocked: Boolean = false) {
    SecureAlertDialog(
        isAppLocked = isAppLocked,
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("OK")
            }
        },
        icon = { Icon(Icons.Default.Warning, contentDescription = null) },
        title = { Text("Dralato Unavailable") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "WiFi Aware is not supported or not active on this device. Dralato requires WiFi Aware to function.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "For more information about device compatibility, please visit:",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(8.dp))
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                // Activity.
                TextButton(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://developer.android.com/develop/connectivity/wifi-aware"))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                ) {
                    Text(
                        "https://developer.android.com/develop/connectivity/wifi-aware",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}

// Asks for confirmation before an SOS alert is sent to the ICE contacts.
@Composable
fun SOSConfirmDialog(
    iceContactCount: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isAppLocked: Boolean = false
) {
    SecureAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Send SOS Alert?", color = MaterialTheme.colorScheme.error) },
        icon = {
            Icon(Icons.Default.Warning, contentDescription = "SOS Warning", tint = MaterialTheme.colorScheme.error)
        },
        text = {
            Column {
                // Plural example: a count of 1 reads "1 contact", while 0 or 3 read "0 contacts"
                // or "3 contacts". The dialog and its Send button appear for any count, including
                // 0.
                Text(
                    text = "This will send an emergency alert to $iceContactCount ${if (iceContactCount == 1) "contact" else "contacts"}:",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(12.dp))
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "An SOS message with your location will be sent to all your ICE contacts via the mesh network.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Are you sure you want to send this alert?",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
            ) {
                // The confirm button uses fixed red and white whatever the theme, while the title
                // and icon use the theme's error color.
                Text("Send SOS", color = Color.White)
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        isAppLocked = isAppLocked
    )
}

// Shown once the SOS alert has gone out.
@Composable
fun SOSSentDialog(
    sentCount: Int,
    onDismiss: () -> Unit,
    isAppLocked: Boolean = false
) {
    // A single OK button; both it and an outside dismissal call onDismiss.
    SecureAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("SOS Alert Sent") },
        icon = {
            Icon(Icons.Default.CheckCircle, contentDescription = "SOS Sent", tint = Color(0xFF4CAF50))
        },
        text = {
            Column {
                // sentCount is shown as passed. A value of 1 reads "contact", and any other value
                // reads "contacts".
                Text(
                    text = "Your SOS alert has been sent to $sentCount emergency ${if (sentCount == 1) "contact" else "contacts"}.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "The message will appear in your conversation with each contact and will be delivered through the mesh network.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("OK")
            }
        },
        isAppLocked = isAppLocked
    )
}
