package com.dralato.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.relay.RelayStats
import com.dralato.app.util.AchievementId
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DralatoApp(
    viewModel: DralatoViewModel,
    currentUsername: String,
    onUsernameChange: (String) -> Unit,
    onUsernameRefresh: () -> Unit = {},
    onReplayOnboarding: () -> Unit = {},
    currentThemeMode: String,
    onThemeChange: (String) -> Unit,
    tipsEnabled: Boolean = true,
    onTipsEnabledChange: (Boolean) -> Unit = {},
    achievementsHidden: Boolean = false,
    onAchievementsHiddenChange: (Boolean) -> Unit = {},
    currentFontSize: String = "small",
    onFontSizeChange: (String) -> Unit = {},
    onScreenshotBlockingChange: (Boolean) -> Unit = {},
    onRequestCameraPermission: (isFrontCamera: Boolean) -> Unit = {},
    onShowIntruderPhotos: () -> Unit = {},
    initialShowRelayHubStats: Boolean = false,
    notificationContactKey: String? = null,
    notificationGroupKey: String? = null,
    onNotificationConsumed: () -> Unit = {},
    onStartOvernightRelayHub: () -> Unit = {},
    isAppLocked: Boolean = false
) {
    val context    = LocalContext.current
    val userPrefs         = remember { UserPreferences(context) }
    val contacts          by viewModel.contacts.collectAsState(initial = emptyList())
    val iceContactCount   by viewModel.iceContactCount.collectAsState(initial = 0)
    val scope             = rememberCoroutineScope()
    var showSOSConfirmDialog       by remember { mutableStateOf(false) }
    var showSOSSentDialog          by remember { mutableStateOf(false) }
    var sosSentCount               by remember { mutableStateOf(0) }
    var selectedTab       by remember { mutableStateOf(0) }
    var showDebugLog         by remember { mutableStateOf(false) }
    var showDatabaseDebug    by remember { mutableStateOf(false) }
    var showPeerViolations         by remember { mutableStateOf(false) }

    // BMC / backup reminder state
    var showBackupReminder        by remember { mutableStateOf(false) }
    var showBmcSheet              by remember { mutableStateOf(false) }

    // Retention warning
    var showRetentionWarning      by remember { mutableStateOf(false) }
    var retentionWarningDaysRemaining by remember { mutableStateOf(0L) }

    // Backup screen navigation
    var showBackupScreen          by remember { mutableStateOf(false) }
    var showBackupsGallery        by remember { mutableStateOf(false) }
    var showContactProfile   by remember { mutableStateOf(false) }
    var contactProfileTarget by remember { mutableStateOf<ContactEntity?>(null) }
    var showAddContact       by remember { mutableStateOf(false) }
    var showRelayHubStats    by remember { mutableStateOf(initialShowRelayHubStats) }
    // The active hub overlay starts open if hub mode is already on at launch.
    var showRelayHubActivePage     by remember { mutableStateOf(userPrefs.isRelayHubModeEnabled()) }
    var backupRestoreContent      by remember { mutableStateOf<String?>(null) }
    var scrollToSetting            by remember { mutableStateOf<String?>(null) }
    var settingsCurrentPage        by remember { mutableStateOf(SettingsPage.MAIN) }

    val tabs = listOf("Messages", "Contacts", "Outbox", "Games", "Settings")

    // Reactive group state
    val selectedGroup     by viewModel.selectedGroup.collectAsState()
    var showGroupChat        by remember { mutableStateOf(false) }
    var showGroupManagement  by remember { mutableStateOf(false) }

    // Open the conversation a notification was tapped for
    LaunchedEffect(notificationContactKey, notificationGroupKey) {
        if (notificationContactKey != null) {
            selectedTab = 0
            viewModel.openConversation(notificationContactKey)
            onNotificationConsumed()
        } else if (notificationGroupKey != null) {
            selectedTab = 0
            viewModel.openGroupConversation(notificationGroupKey)
            showGroupChat = true
            onNotificationConsumed()
        }
    }

    // ── Wi-Fi state observer ──────────────────────────────────────────────────
    val wifiManager = remember {
        // Using the application context keeps the activity from being held by the system service.
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }
    var isWifiEnabled by remember { mutableStateOf(wifiManager.isWifiEnabled) }
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                // WIFI_STATE_UNKNOWN and the enabling and disabling states all count as off, so
                // the banner shows until Wi-Fi is fully enabled.
                isWifiEnabled = state == WifiManager.WIFI_STATE_ENABLED
            }
        }
        context.registerReceiver(receiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
        onDispose { context.unregisterReceiver(receiver) }
    }

    val hasActiveViolations by viewModel.hasActiveViolations.collectAsState()
    val pendingGameMoveCount by viewModel.pendingGameMoveCount.collectAsState(initial = 0)
    val hasGamesPendingAction = pendingGameMoveCount > 0

    var isRelayHubMode             by remember { mutableStateOf(userPrefs.isRelayHubModeEnabled()) }
    var overnightRelayHubEnabled   by remember { mutableStateOf(userPrefs.isOvernightRelayHubEnabled()) }
    var sosEnabled                 by remember { mutableStateOf(userPrefs.isSosEnabled()) }

    // Re-read the relay hub toggles from prefs when the Relay Hub stats page is closed.
    LaunchedEffect(showRelayHubStats) {
        if (!showRelayHubStats) {
            isRelayHubMode           = userPrefs.isRelayHubModeEnabled()
            overnightRelayHubEnabled = userPrefs.isOvernightRelayHubEnabled()
        }
    }

    // Listen for preference changes so the panel stays in sync
    DisposableEffect(Unit) {
        // SharedPreferences holds change listeners only weakly. The onDispose lambda below refers
        // to this listener, which keeps it alive while the effect is active.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "relay_hub_mode" -> {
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
        // Changes are only heard if UserPreferences writes to this same file name. The when keys
        // above must also match the keys it writes.
        val sp = context.getSharedPreferences("dralato_prefs", Context.MODE_PRIVATE)
        sp.registerOnSharedPreferenceChangeListener(listener)
        onDispose { sp.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Close the Hub active overlay whenever Relay Hub mode turns off
    LaunchedEffect(isRelayHubMode) {
        // Opening the overlay is never automatic here. Turning hub mode off only ever closes it.
        if (!isRelayHubMode) showRelayHubActivePage = false
    }

    // Track whether the clock is currently within the overnight window.
    // Recomputed every minute.
    var isWithinOvernightWindow by remember {
        val now = Calendar.getInstance()
        val cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val s = userPrefs.overnightRelayHubStartHour * 60 + userPrefs.overnightRelayHubStartMinute
        val e = userPrefs.overnightRelayHubEndHour   * 60 + userPrefs.overnightRelayHubEndMinute
        // Minutes since midnight are compared against a start and end window. When start < end the
        // window lies within one day, [s, e). Otherwise it wraps past midnight. For example,
        // 22:00–06:00 gives s = 1320 and e = 360, so 23:30 (1410) and 05:00 (300) are both inside.
        // When start equals end, the else branch is true for every minute.
        mutableStateOf(if (s < e) cur in s until e else cur >= s || cur < e)
    }
    LaunchedEffect(Unit) {
        while (true) {
            val now = Calendar.getInstance()
            val cur = now.get(Calendar.HOUR_OF_DAY) * 60 +
                      now.get(Calendar.MINUTE)
            val s = userPrefs.overnightRelayHubStartHour * 60 + userPrefs.overnightRelayHubStartMinute
            val e = userPrefs.overnightRelayHubEndHour   * 60 + userPrefs.overnightRelayHubEndMinute
            isWithinOvernightWindow = if (s < e) cur in s until e
                                      else cur >= s || cur < e
            // The window is re-read from prefs on each pass, so a changed schedule or crossing a
            // boundary is picked up within at most a minute.
            delay(60_000L)
        }
    }

    // ── Charging state ────────────────────────────────────────────────────────
    var isCharging                 by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A null receiver registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED intent. That intent gives the state at launch, before any connect
        // or disconnect broadcast arrives.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = intent?.getIntExtra("status", -1) ?: -1
        // A full battery still on the charger counts as charging. A missing intent or status (-1)
        // counts as not charging.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        DebugLogger.i("DralatoApp", "Initial charging state: isCharging=$isCharging (status=$status)")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    // After the initial read, only plug and unplug events change the flag, and
                    // plugging in sets it to true straight away.
                    Intent.ACTION_POWER_CONNECTED -> isCharging = true
                    Intent.ACTION_POWER_DISCONNECTED -> isCharging = false
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_POWER_CONNECTED)
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        context.registerReceiver(receiver, filter)
        DebugLogger.i("DralatoApp", "Battery broadcast receiver registered")
        try {
            // This keeps the receiver registered for as long as the effect stays in composition.
            // The finally block unregisters it when the effect is cancelled.
            awaitCancellation()
        } finally {
            DebugLogger.i("DralatoApp", "Unregistering battery broadcast receiver")
            context.unregisterReceiver(receiver)
        }
    }

    // ── Daily periodic checks — backup reminder, BMC prompt, retention warning ─
    LaunchedEffect(Unit) {
        while (true) {
            // contacts is a delegated State, so each pass reads its current value rather than the
            // value at launch.
            val hasContact = contacts.isNotEmpty()
            if (userPrefs.shouldShowBackupReminder(hasContact)) showBackupReminder = true

            // ── BMC prompt — at least one contact, more than 10 messages sent,
            // installed at least 8 days ago.
            if (userPrefs.shouldShowBmcPrompt() && hasContact) {
                val messagesSent = viewModel.statsManager.get(StatKey.MESSAGES_SENT)
                val installDay   = viewModel.statsManager.get(StatKey.INSTALL_EPOCH_DAY)
                // This is the epoch day, counted in whole 86,400,000 ms days.
                val today        = System.currentTimeMillis() / (24 * 60 * 60 * 1000L)
                // An install day of 0 or below gives 0 days, so the prompt never shows until the
                // install day is recorded. For example, installDay 19000 and today 19008 gives 8
                // days, which qualifies.
                val daysOnDevice = if (installDay > 0L) today - installDay else 0L
                // "More than 10" means at least 11 messages sent.
                if (messagesSent > 10L && daysOnDevice >= 8L) {
                    showBmcSheet = true
                }
            }

            // ── Retention warning ──
            if (userPrefs.shouldShowRetentionWarning()) {
                val days      = userPrefs.getRetentionInDays()
                val changedAt = userPrefs.getRetentionSettingChangedAt()
                // Whole days are rounded down. The remaining count can be 0 or negative once the
                // period has already elapsed.
                val daysPassed = (System.currentTimeMillis() - changedAt) / (24 * 60 * 60 * 1000L)
                retentionWarningDaysRemaining = days - daysPassed
                showRetentionWarning = true
            }

            // The next check runs 24 h after this one finishes, and only while this composable
            // stays in composition.
            delay(24 * 60 * 60 * 1000L)  // wait 24h before the next check
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Achievement badge popup queue — badges appear one at a time as they're unlocked
    val badgeQueue = remember { mutableStateListOf<AchievementId>() }
    var currentBadgePopup by remember { mutableStateOf<AchievementId?>(null) }
    var lastShownBadge    by remember { mutableStateOf<AchievementId?>(null) }

    // Keep the last badge around so the popup can animate out after it is dismissed
    LaunchedEffect(currentBadgePopup) {
        val badge = currentBadgePopup
        if (badge != null) lastShownBadge = badge
    }

    // ── Screen on/off observer ────────────────────────────────────────────────
    val powerManager = remember { context.getSystemService(Context.POWER_SERVICE) as PowerManager }
    var isScreenOn by remember { mutableStateOf(powerManager.isInteractive) }
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                isScreenOn = powerManager.isInteractive
            }
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        context.registerReceiver(receiver, filter)
        onDispose { context.unregisterReceiver(receiver) }
    }

    // This starts as true. When an observer is added, the lifecycle replays events up to its
    // current state, so ON_START arrives at once if the app is already started.
    var isAppInForeground by remember { mutableStateOf(true) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> isAppInForeground = true
                Lifecycle.Event.ON_STOP -> isAppInForeground = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Collect newly-awarded badges — enqueue each one for sequential popup display
    LaunchedEffect(Unit) {
        // Collection runs for as long as this composable is in composition, and every award is
        // queued, with no limit and no removal of duplicates.
        viewModel.newlyAwardedBadges
            .collect { badge -> badgeQueue.add(badge) }
    }

    var showGroupRemovalDialog by remember { mutableStateOf(false) }
    var removedGroupName       by remember { mutableStateOf("") }

    // Badge popups wait while the app is locked, hidden, or another dialog is open
    val badgeSuppressed = isAppLocked || !isScreenOn || !isAppInForeground || showBackupReminder ||
        showSOSConfirmDialog || showSOSSentDialog || showGroupRemovalDialog || achievementsHidden

    // Sequential badge popup: show one badge at a time then move to the next.
    LaunchedEffect(badgeSuppressed, badgeQueue.size, currentBadgePopup) {
        // The effect is keyed on suppression, queue size and the current popup, so any change to
        // these cancels the pending delay and re-evaluates.
        if (currentBadgePopup != null || badgeSuppressed || badgeQueue.isEmpty()) return@LaunchedEffect
        // This gives a 500 ms gap between consecutive badges, and between suppression lifting and
        // the next badge.
        delay(500L)
        // The state is checked again after the delay, because it may have changed while waiting.
        if (currentBadgePopup == null && !badgeSuppressed && badgeQueue.isNotEmpty()) {
            // The queue is first in, first out: badges show in the order they were awarded.
            currentBadgePopup = badgeQueue.removeAt(0)
        }
    }

    LaunchedEffect(Unit) {
        viewModel.groupRemovalEvent.collect { groupName ->
            removedGroupName       = groupName
            showGroupRemovalDialog = true
            // Any removal event closes the open group chat, whichever group the event names.
            if (selectedGroup != null) {
                showGroupChat = false
                viewModel.selectGroup(null, null)
            }
        }
    }

    // This dialog is declared before the full-screen early returns, so it can show over those
    // pages. The dialogs at the end of the function do not.
    if (showGroupRemovalDialog) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = { showGroupRemovalDialog = false },
            confirmButton = {
                TextButton(onClick = { showGroupRemovalDialog = false }) { Text("OK") }
            },
            title = { Text("Removed from Group") },
            text = {
                Text("You have been removed from \"$removedGroupName\" or the group was deleted.")
            }
        )
    }

    // Back handlers composed later take priority. The settings sub-page handler, and the group
    // handlers inside the Scaffold, are therefore called before the ones above.
    BackHandler(enabled = showRelayHubStats) { showRelayHubStats = false }
    BackHandler(enabled = showBackupScreen) {
        showBackupScreen = false
        backupRestoreContent = null
    }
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
    // The sub-page only stays away from MAIN while the Settings tab is selected, because switching
    // to any other tab resets it.
    BackHandler(enabled = settingsCurrentPage != SettingsPage.MAIN) { settingsCurrentPage = SettingsPage.MAIN }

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
                // A backup picked from the gallery opens the backup screen with that content
                // preloaded.
                showBackupsGallery = false
                showBackupScreen = true
            },
            isAppLocked
        )
        return
    }
    // Without a target, the profile flag has no effect and composition falls through to the next
    // check.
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
        // Relay stats are collected only while this page is shown.
        val relayStats by viewModel.relayStats.collectAsState(initial = RelayStats())
        var peerRefreshTick by remember { mutableStateOf(0L) }
        // Tick every 2s so the peer count and keys are re-read
        LaunchedEffect(Unit) {
            while (true) {
                delay(2000L)
                peerRefreshTick++
            }
        }
        // Keying remember on the tick re-queries the peers every 2 s without re-querying on every
        // recomposition.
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

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Dralato") },
                    actions = {
                        if (overnightRelayHubEnabled && isCharging && isWithinOvernightWindow && !isRelayHubMode) {
                            TextButton(onClick = onStartOvernightRelayHub) { Text("Start") }
                        }
                        if (isRelayHubMode) {
                            TextButton(onClick = { showRelayHubStats = true }) { Text("Hub") }
                        }
                        if (sosEnabled && iceContactCount > 0) {
                            TextButton(onClick = { showSOSConfirmDialog = true }) { Text("SOS") }
                        }
                    }
                )
            },
            bottomBar = {
                Column {
                    if (!isWifiEnabled) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFFF6D00)
                        ) {
                            Text("Wi-Fi is off", modifier = Modifier.padding(8.dp))
                        }
                    }
                    NavigationBar {
                        // Index 3 is Games and index 4 is Settings, following the order of tabs.
                        // Reordering that list also changes which tabs get badges and which screen
                        // each one opens.
                        tabs.forEachIndexed { index, title ->
                            val showBadge = (index == 3 && hasGamesPendingAction) ||
                                (index == 4 && hasActiveViolations)
                            NavigationBarItem(
                                selected = selectedTab == index && !showRelayHubActivePage,
                                onClick = {
                                    selectedTab            = index
                                    showGroupChat          = false
                                    showGroupManagement    = false
                                    showRelayHubActivePage = false
                                    if (index != 4) {
                                        settingsCurrentPage = SettingsPage.MAIN
                                        scrollToSetting     = null
                                    }
                                },
                                icon = { if (showBadge) Badge() },
                                label = { Text(title) }
                            )
                        }
                    }
                }
            }
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                BackHandler(enabled = showGroupManagement) { showGroupManagement = false }
                BackHandler(enabled = showGroupChat) { showGroupChat = false }
                when {
                    // Group Management screen
                    showGroupManagement && selectedGroup != null -> {
                        val groupMembers by viewModel.getGroupMembersFlow(selectedGroup!!.groupPublicKey)
                            .collectAsState(initial = emptyList())
                        GroupManagementScreen(
                            selectedGroup!!,
                            groupMembers,
                            contacts,
                            viewModel,
                            { showGroupManagement = false },
                            isAppLocked,
                            achievementsHidden
                        )
                    }
                    // Group chat as full screen
                    showGroupChat && selectedGroup != null -> {
                        // Number of messages loaded; grows when older messages are requested
                        var messageLimit by remember(selectedGroup) { mutableStateOf(100) }
                        // Remembering the flow stops every recomposition from creating a new query
                        // and restarting collection.
                        val groupMessagesFlow = remember(selectedGroup, messageLimit) {
                            viewModel.getGroupMessages(selectedGroup!!.groupPublicKey, messageLimit)
                        }
                        val groupMessages by groupMessagesFlow.collectAsState(initial = emptyList())
                        // This runs again each time a different group is selected while the chat
                        // stays open.
                        LaunchedEffect(selectedGroup) {
                            val group = selectedGroup
                            if (group != null) {
                                scope.launch { viewModel.openGroupConversation(group.groupPublicKey) }
                            }
                        }
                        GroupChatScreen(
                            selectedGroup!!.groupPublicKey,
                            selectedGroup,
                            groupMessages,
                            { text: String ->
                                scope.launch { viewModel.sendGroupMessage(selectedGroup!!.groupPublicKey, text) }
                            },
                            {
                                showGroupChat = false
                                viewModel.selectGroup(null, null)
                            },
                            {
                                showGroupChat = false
                                viewModel.selectGroup(null, null)
                                // This variant also returns to the Messages tab.
                                selectedTab = 0
                            },
                            {
                                showGroupChat = false
                                showGroupManagement = true
                            },
                            { messageLimit += 100 },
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
                            { group: GroupEntity ->
                                viewModel.selectGroup(group, null)
                                showGroupChat = true
                            },
                            { contact: ContactEntity ->
                                contactProfileTarget = contact
                                showContactProfile = true
                            },
                            false,
                            isAppLocked
                        )
                        1 -> ContactsScreen(
                            viewModel,
                            tipsEnabled,
                            { group: GroupEntity ->
                                viewModel.selectGroup(group, null)
                                showGroupManagement = true
                            },
                            { contact: ContactEntity ->
                                contactProfileTarget = contact
                                showContactProfile = true
                            },
                            { showAddContact = true },
                            isAppLocked
                        )
                        2 -> OutboxScreen(viewModel, tipsEnabled, isAppLocked)
                        3 -> GamesScreen(viewModel, isAppLocked)
                        4 -> SettingsScreen(
                            viewModel,
                            currentUsername,
                            onUsernameChange,
                            onReplayOnboarding,
                            { showDebugLog = true },
                            { showDatabaseDebug = true },
                            { showPeerViolations = true },
                            { showBackupScreen = true },
                            currentThemeMode,
                            onThemeChange,
                            settingsCurrentPage,
                            { page: SettingsPage -> settingsCurrentPage = page },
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
                            { scrollToSetting = null },
                            { isRelayHubMode = userPrefs.isRelayHubModeEnabled() },
                            isAppLocked
                        )
                        else -> Unit
                    }
                }
            }
        }

        val badge = lastShownBadge
        if (badge != null) {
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

    if (showBackupReminder) {
        BackupReminderDialog(
            currentFontSize,
            {
                // Snooze and disable write to prefs, but plain dismissal writes nothing, so the
                // daily check can show the reminder again.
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

    if (showRetentionWarning) {
        RetentionWarningDialog(
            retentionWarningDaysRemaining,
            currentFontSize,
            {
                // As with the backup reminder, only snooze and ignore are stored, and plain
                // dismissal stores nothing.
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
        SOSConfirmDialog(
            iceContactCount,
            {
                // The confirm dialog closes before sending, and the result dialog shows only after
                // sendSos returns its count. Leaving composition cancels the send coroutine.
                showSOSConfirmDialog = false
                scope.launch {
                    sosSentCount = viewModel.sendSos()
                    showSOSSentDialog = true
                }
            },
            { showSOSConfirmDialog = false },
            isAppLocked
        )
    }

    // ── SOS send-result dialog ─────────────────────────────────────────────
    if (showSOSSentDialog) {
        SOSSentDialog(sosSentCount, { showSOSSentDialog = false }, isAppLocked)
    }

    // Only "never ask" and snooze are written to prefs. Plain dismissal lets the next daily check
    // offer the sheet again.
    if (showBmcSheet) {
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
