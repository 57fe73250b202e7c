package com.dralato.app.ui

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TimePicker
import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AchievementState
import com.dralato.app.util.AppLockManager
import com.dralato.app.util.BiometricStatus
import com.dralato.app.util.StatKey
import com.dralato.app.util.UserPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One hit of the settings search: a card title and the page that holds it. */
data class SettingSearchResult(val title: String, val page: SettingsPage)

/** The titles of the cards on the settings pages, searched case-insensitively. */
private val settingsSearchIndex = listOf(
    SettingSearchResult("Username", SettingsPage.ACCOUNT),
    SettingSearchResult("All Time Stats", SettingsPage.ACCOUNT),
    SettingSearchResult("Showcase", SettingsPage.ACCOUNT),
    SettingSearchResult("Achievements", SettingsPage.ACHIEVEMENTS),
    SettingSearchResult("Theme", SettingsPage.UI),
    SettingSearchResult("Text Size", SettingsPage.UI),
    SettingSearchResult("Educational Tips", SettingsPage.UI),
    SettingSearchResult("Hide Achievements", SettingsPage.UI),
    SettingSearchResult("App Lock", SettingsPage.PRIVACY),
    SettingSearchResult("Fingerprint", SettingsPage.PRIVACY),
    SettingSearchResult("Two-Factor Unlock", SettingsPage.PRIVACY),
    SettingSearchResult("Settings Lock", SettingsPage.PRIVACY),
    SettingSearchResult("Duress PIN", SettingsPage.PRIVACY),
    SettingSearchResult("Auto-Lock", SettingsPage.PRIVACY),
    SettingSearchResult("Intruder Detection", SettingsPage.PRIVACY),
    SettingSearchResult("Screen Security", SettingsPage.PRIVACY),
    SettingSearchResult("Message Retention", SettingsPage.PRIVACY),
    SettingSearchResult("Background Reliability", SettingsPage.BACKGROUND),
    SettingSearchResult("Relay Hub Mode", SettingsPage.BACKGROUND),
    SettingSearchResult("Overnight Relay Hub", SettingsPage.BACKGROUND),
    SettingSearchResult("Persistent Notification", SettingsPage.BACKGROUND),
    SettingSearchResult("Backup & Restore", SettingsPage.BACKUP),
    SettingSearchResult("Send Mode", SettingsPage.ADVANCED),
    SettingSearchResult("Postman Mode", SettingsPage.ADVANCED),
    SettingSearchResult("SOS Messages", SettingsPage.ADVANCED),
    SettingSearchResult("Contact Throttle", SettingsPage.ADVANCED),
    SettingSearchResult("WiFi Aware Chunk Size", SettingsPage.ADVANCED),
    SettingSearchResult("Nuclear Option", SettingsPage.ADVANCED),
    SettingSearchResult("Network Performance", SettingsPage.ADVANCED),
    SettingSearchResult("Peer Reputation", SettingsPage.ADVANCED),
    SettingSearchResult("Debug Log", SettingsPage.ADVANCED),
    SettingSearchResult("Queue Stats", SettingsPage.ADVANCED),
    SettingSearchResult("Replay Onboarding", SettingsPage.ADVANCED),
)

/** The entries of [settingsSearchIndex] whose title contains [query], ignoring case. */
internal fun searchSettings(query: String): List<SettingSearchResult> =
    settingsSearchIndex.filter { it.title.contains(query.trim(), ignoreCase = true) }

/** Title of a settings page, as its header and the search results show it. */
fun settingsPageLabel(page: SettingsPage): String = when (page) {
    SettingsPage.MAIN -> "Settings"
    SettingsPage.ACCOUNT -> "Account"
    SettingsPage.ACHIEVEMENTS -> "Achievements"
    SettingsPage.UI -> "UI"
    SettingsPage.PRIVACY -> "Privacy"
    SettingsPage.BACKGROUND -> "Background Operation"
    SettingsPage.BACKUP -> "Backup & Restore"
    SettingsPage.ADVANCED -> "Advanced"
}

/** Start-time picker result: stores the overnight relay hub start and closes the picker. */
fun applyTimePickerSelection(
    prefs: UserPreferences,
    hourState: MutableState<Int>,
    minuteState: MutableState<Int>,
    showState: MutableState<Boolean>,
    picker: TimePicker,
    hour: Int,
    minute: Int
) {
    prefs.setOvernightRelayHubStartHour(hour)
    prefs.setOvernightRelayHubStartMinute(minute)
    hourState.value = hour
    minuteState.value = minute
    showState.value = false
}

/** End-time picker result: stores the overnight relay hub end and closes the picker. */
fun applyTimePickerChange(
    prefs: UserPreferences,
    hourState: MutableState<Int>,
    minuteState: MutableState<Int>,
    showState: MutableState<Boolean>,
    picker: TimePicker,
    hour: Int,
    minute: Int
) {
    prefs.setOvernightRelayHubEndHour(hour)
    prefs.setOvernightRelayHubEndMinute(minute)
    hourState.value = hour
    minuteState.value = minute
    showState.value = false
}

/** The start picker went away: clears its flag. */
fun onDialogCancel(callback: (Boolean) -> Unit, dialog: DialogInterface) {
    callback(false)
}

/** The end picker went away: clears its flag. */
fun onDialogDismiss(callback: (Boolean) -> Unit, dialog: DialogInterface) {
    callback(false)
}

/** What [BiometricManager] says about strong biometrics on this device. */
internal fun biometricStatusOf(context: Context): BiometricStatus =
    when (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
        BiometricManager.BIOMETRIC_SUCCESS -> BiometricStatus.AVAILABLE
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricStatus.NOT_ENROLLED
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> BiometricStatus.NO_HARDWARE
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> BiometricStatus.HARDWARE_UNAVAILABLE
        else -> BiometricStatus.UNAVAILABLE
    }

/** Index of the relay hub card in the Background page's list (after the header and reliability card). */
private const val RELAY_HUB_ITEM_INDEX = 2

/**
 * The Settings tab: the main menu (with search) and one list per page, chosen by
 * [settingsCurrentPage]. Each control writes its [UserPreferences] entry (or view-model call).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: DralatoViewModel,
    currentUsername: String,
    onUsernameChange: (String) -> Unit,
    onReplayOnboarding: () -> Unit = SettingsNoOpOnReplayOnboarding,
    onShowDebugLog: () -> Unit = SettingsNoOpOnShowDebugLog,
    onShowDatabaseDebug: () -> Unit = SettingsNoOpOnShowDatabaseDebug,
    onShowPeerViolations: () -> Unit = SettingsNoOpOnShowPeerViolations,
    onShowBackupScreen: () -> Unit = SettingsNoOpOnShowBackupScreen,
    currentThemeMode: String,
    onThemeChange: (String) -> Unit = SettingsScreenNoOpString,
    settingsCurrentPage: SettingsPage,
    onPageChange: (SettingsPage) -> Unit = NoOpSettingsPageHandler,
    tipsEnabled: Boolean,
    onTipsEnabledChange: (Boolean) -> Unit = SettingsNoOpOnTipsEnabledChange,
    achievementsHidden: Boolean,
    onAchievementsHiddenChange: (Boolean) -> Unit = SettingsScreenNoOpBoolean,
    currentFontSize: String,
    onFontSizeChange: (String) -> Unit,
    onScreenshotBlockingChange: (Boolean) -> Unit = NoOpToggleHandler,
    onRequestCameraPermission: ((Boolean) -> Unit) -> Unit = SettingsNoOpOnRequestCameraPermission,
    onShowIntruderPhotos: () -> Unit = SettingsNoOpOnShowIntruderPhotos,
    scrollToSetting: String?,
    onScrollConsumed: () -> Unit = SettingsNoOpOnScrollConsumed,
    onRelayHubModeChanged: () -> Unit = SettingsNoOpOnRelayHubModeChanged,
    isAppLocked: Boolean
) {
    val context = LocalContext.current
    val userPrefs = remember { UserPreferences(context) }
    val scope = rememberCoroutineScope()
    val hasActiveViolations = viewModel.hasActiveViolations.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val appLockManager = remember { AppLockManager(context, viewModel.statsManager, viewModel.achievementManager) }

    // Main page
    val settingsSearchQuery = remember { mutableStateOf("") }

    // Account page
    val showUsernameDialog = remember { mutableStateOf(false) }
    val showSecondWarning = remember { mutableStateOf(false) }
    val newUsername = remember { mutableStateOf("") }
    val selectedStat = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showShowcaseSharePicker = remember { mutableStateOf(false) }

    // Achievements (also the showcase of the account page)
    val achievementState = viewModel.achievementState.collectAsState()
    val showcaseSlotIds = viewModel.showcaseSlotIds.collectAsState()
    val contacts = viewModel.contacts.collectAsState(initial = emptyList())
    val groupChats = viewModel.groupChats.collectAsState()
    val selectedBadge = remember { mutableStateOf<BadgeData?>(null) }
    val selectedBadgeSlotIndex = remember { mutableStateOf<Int?>(null) }
    val showSlotPicker = remember { mutableStateOf(false) }
    val showSharePicker = remember { mutableStateOf(false) }
    val showShareDialog = remember { mutableStateOf(false) }
    val includeUsername = remember { mutableStateOf(false) }
    val achievementSort = remember { mutableStateOf(AchievementSort.DEFAULT) }
    val showFilter = remember { mutableStateOf(AchievementShowFilter.ALL) }
    val rarityFilter = remember { mutableStateOf<BadgeRarity?>(null) }
    val showSortMenu = remember { mutableStateOf(false) }
    val showFilterMenu = remember { mutableStateOf(false) }

    // Privacy page
    val appLockEnabled = remember { mutableStateOf(userPrefs.isAppLockEnabled) }
    val appLockType = remember { mutableStateOf(userPrefs.getAppLockType()) }
    val biometricEnabled = remember { mutableStateOf(userPrefs.isBiometricEnabled) }
    val biometricStatus = remember { mutableStateOf(biometricStatusOf(context)) }
    val settingsLockEnabled = remember { mutableStateOf(userPrefs.isSettingsLockEnabled) }
    val twoFactorUnlockEnabled = remember { mutableStateOf(userPrefs.isTwoFactorUnlockEnabled) }
    val showLockTypeChoice = remember { mutableStateOf(false) }
    val showPinSetup = remember { mutableStateOf(false) }
    val showAuthenticatorSetup = remember { mutableStateOf(false) }
    val showDisableConfirmDialog = remember { mutableStateOf(false) }
    val showEnableBiometricPrompt = remember { mutableStateOf(false) }
    val showDuressSetup = remember { mutableStateOf(false) }
    val lockOnScreenOff = remember { mutableStateOf(userPrefs.isLockOnScreenOffEnabled) }
    val lockWhenLeavingApp = remember { mutableStateOf(userPrefs.isLockWhenLeavingAppEnabled) }
    val autoLockTimeout = remember { mutableStateOf(userPrefs.autoLockTimeout) }
    val intruderPhotoEnabled = remember { mutableStateOf(userPrefs.isIntruderPhotoEnabled()) }
    val intruderPhotoCount = remember { mutableStateOf(userPrefs.getIntruderPhotosCount()) }
    val blockScreenshots = remember { mutableStateOf(userPrefs.isBlockScreenshotsEnabled) }
    val hideSender = remember { mutableStateOf(userPrefs.isHideSenderInNotificationsEnabled) }
    val messagePreviews = remember { mutableStateOf(userPrefs.isMessagePreviewsEnabled()) }
    val inChatSounds = remember { mutableStateOf(userPrefs.isInChatSoundsEnabled()) }
    val incognitoKeyboard = remember { mutableStateOf(userPrefs.isIncognitoKeyboardEnabled()) }
    val breakLinks = remember { mutableStateOf(userPrefs.isBreakLinksEnabled()) }

    // Background page
    val backgroundListState = rememberLazyListState()
    val highlightRelayHub = remember { mutableStateOf(false) }
    val backgroundReliability = remember { mutableStateOf(userPrefs.backgroundReliability) }
    val showBackgroundReliabilityLearnMore = remember { mutableStateOf(false) }
    val relayHubMode = remember { mutableStateOf(userPrefs.isRelayHubModeEnabled()) }
    val showRelayHubLearnMore = remember { mutableStateOf(false) }
    val showOvernightLearnMore = remember { mutableStateOf(false) }
    val overnightRelayHubEnabled = remember { mutableStateOf(userPrefs.isOvernightRelayHubEnabled()) }
    val showStartTimePicker = remember { mutableStateOf(false) }
    val overnightStartHour = remember { mutableStateOf(userPrefs.getOvernightRelayHubStartHour()) }
    val overnightStartMinute = remember { mutableStateOf(userPrefs.getOvernightRelayHubStartMinute()) }
    val showEndTimePicker = remember { mutableStateOf(false) }
    val overnightEndHour = remember { mutableStateOf(userPrefs.getOvernightRelayHubEndHour()) }
    val overnightEndMinute = remember { mutableStateOf(userPrefs.getOvernightRelayHubEndMinute()) }
    val overnightDisplayMode = remember { mutableStateOf(userPrefs.overnightDisplayMode) }
    val keepScreenOn = remember { mutableStateOf(userPrefs.getOvernightKeepScreenOn()) }
    val persistentNotification = remember { mutableStateOf(userPrefs.isPersistentNotificationEnabled()) }

    // Advanced page
    val showSendModeLearnMore = remember { mutableStateOf(false) }
    val sendMode = remember { mutableStateOf(userPrefs.getSendMode()) }
    val postmanMode = remember { mutableStateOf(userPrefs.isPostmanModeEnabled()) }
    val sosEnabled = remember { mutableStateOf(userPrefs.isSosEnabled()) }
    val showSOSEnableConfirmDialog = remember { mutableStateOf(false) }
    val contactThrottleLimit = remember { mutableStateOf(userPrefs.contactThrottleLimit.toFloat()) }
    val chunkSizeText = remember { mutableStateOf(userPrefs.wifiAwareChunkSize.toString()) }
    val relayStatsState = viewModel.relayStats.collectAsState()

    // Values the user changes outside the app: fingerprint enrolment (device settings) and the
    // intruder photos (taken by the lock screen).
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                biometricStatus.value = biometricStatusOf(context)
                intruderPhotoCount.value = userPrefs.getIntruderPhotosCount()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        SettingsScreenDisposable(lifecycleOwner, observer)
    }

    // The shell's "close hub" action sends the user to the relay hub card.
    LaunchedEffect(scrollToSetting) {
        if (scrollToSetting == "relay_hub") {
            onPageChange(SettingsPage.BACKGROUND)
            highlightRelayHub.value = true
            backgroundListState.scrollToItem(RELAY_HUB_ITEM_INDEX)
            onScrollConsumed()
        }
    }

    // Time pickers of the overnight relay hub window
    DisposableEffect(showStartTimePicker.value) {
        if (showStartTimePicker.value) {
            val dialog = TimePickerDialog(
                context,
                SettingsTimeSetListener(userPrefs, overnightStartHour, overnightStartMinute, showStartTimePicker, 0),
                overnightStartHour.value, overnightStartMinute.value, true
            ).apply {
                setOnDismissListener(SettingsDismissListener({ showStartTimePicker.value = it }, 0))
                show()
            }
            TimePickerDisposableFirst(dialog)
        } else {
            onDispose { }
        }
    }
    DisposableEffect(showEndTimePicker.value) {
        if (showEndTimePicker.value) {
            val dialog = TimePickerDialog(
                context,
                SettingsTimeSetListener(userPrefs, overnightEndHour, overnightEndMinute, showEndTimePicker, 1),
                overnightEndHour.value, overnightEndMinute.value, true
            ).apply {
                setOnDismissListener(SettingsDismissListener({ showEndTimePicker.value = it }, 1))
                show()
            }
            TimePickerDisposableSecond(dialog)
        } else {
            onDispose { }
        }
    }

    // Badges of every achievement, with the earned state
    val allBadges = AchievementId.entries.map { id -> badgeFor(id, achievementState.value[id]) to id }
    val showcaseSlots = showcaseSlotIds.value.map { id -> id?.let { badgeFor(it, achievementState.value[it]) } }
    val emptySlotBadge = BadgeData(name = "Empty", icon = Icons.Filled.Lock, color = Color.Gray, earned = false)

    val listModifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)
    val spacing = Arrangement.spacedBy(12.dp)
    val header: LazyListScope.() -> Unit = {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onPageChange(SettingsPage.MAIN) }, content = SettingsPageBackIcon.content)
                Text(
                    text = settingsPageLabel(settingsCurrentPage),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    when (settingsCurrentPage) {
        SettingsPage.MAIN -> LazyColumn(modifier = listModifier, verticalArrangement = spacing) {
            item {
                OutlinedTextField(
                    value = settingsSearchQuery.value,
                    onValueChange = { settingsSearchQuery.value = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    placeholder = { Text("Search settings") },
                    leadingIcon = SettingsSearchIcon.content,
                    trailingIcon = if (settingsSearchQuery.value.isNotEmpty()) {
                        { IconButton(onClick = ClearSearchQueryAction(settingsSearchQuery), content = SettingsSearchClearIcon) }
                    } else {
                        null
                    },
                    singleLine = true
                )
            }
            if (settingsSearchQuery.value.isNotBlank()) {
                val results = searchSettings(settingsSearchQuery.value)
                items(
                    results.size,
                    key = SettingsSearchResultsKeyFactory({ it.title }, results),
                    contentType = SettingsSearchResultsContentTypeFactory(SettingsSearchResultsNullKey, results)
                ) { i -> SettingsSearchResultsItem(results, onPageChange, currentFontSize)(this, i) }
            } else {
                item { AccountMenuItem(currentFontSize, onPageChange)(this) }
                item { UiMenuItem(currentFontSize, onPageChange)(this) }
                item { PrivacyMenuItem(currentFontSize, onPageChange) }
                item { BackgroundOperationMenuItem(currentFontSize, onPageChange) }
                item { BackupMenuItem(currentFontSize, onPageChange) }
                item { AdvancedMenuItem(currentFontSize, onPageChange, hasActiveViolations) }
                item { AboutSettingsItem(currentFontSize, viewModel, context) }
            }
        }

        SettingsPage.ACCOUNT -> LazyColumn(modifier = listModifier, verticalArrangement = spacing) {
            header()
            accountUsernameItem(currentUsername, currentFontSize, onChangeUsernameClick = ShowUsernameDialogAction(showUsernameDialog))(this)
            item { allTimeStatsItem(viewModel, currentFontSize, selectedStat)(this) }
            if (!achievementsHidden) {
                item {
                    AccountSettingsShowcaseItem(
                        showcaseSlots,
                        currentFontSize,
                        onShareShowcaseToContact = { c -> viewModel.shareShowcaseToContact(c.publicKey) },
                        showShowcaseSharePicker,
                        emptySlotBadge,
                        selectedBadge,
                        selectedBadgeSlotIndex,
                        onNavigateToAchievements = { onPageChange(SettingsPage.ACHIEVEMENTS) }
                    )(this)
                }
                item { AccountSettingsAchievementsItem(currentFontSize, { onPageChange(SettingsPage.ACHIEVEMENTS) })(this) }
            }
        }

        SettingsPage.ACHIEVEMENTS -> {
            val shown = sortBadges(filterBadges(allBadges, showFilter.value, rarityFilter.value), achievementSort.value)
            val rows = shown.chunked(3).map { row -> row + List(3 - row.size) { null } }
            LazyColumn(modifier = listModifier, verticalArrangement = spacing) {
                header()
                item {
                    Column {
                        Text(
                            "${allBadges.count { it.first.earned }} / ${allBadges.size} earned",
                            fontSize = getBodyFontSize(currentFontSize),
                            fontWeight = FontWeight.Bold
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column {
                                TextButton(onClick = { showSortMenu.value = true }) { Text("Sort", fontSize = getBodyFontSize(currentFontSize)) }
                                DropdownMenu(expanded = showSortMenu.value, onDismissRequest = { showSortMenu.value = false }) {
                                    val onSortChanged: (AchievementSort) -> Unit = { achievementSort.value = it; showSortMenu.value = false }
                                    DropdownMenuItem(text = { Text("Default") }, onClick = DefaultSortAction(onSortChanged))
                                    DropdownMenuItem(text = { Text("A-Z") }, onClick = AzSortAction(onSortChanged))
                                    DropdownMenuItem(text = { Text("Z-A") }, onClick = ZaSortAction(onSortChanged))
                                    DropdownMenuItem(text = { Text("Newest first") }, onClick = DateNewestSortAction(onSortChanged))
                                    DropdownMenuItem(text = { Text("Oldest first") }, onClick = DateOldestSortAction(onSortChanged))
                                    DropdownMenuItem(text = { Text("Rarest first") }, onClick = RarityHighSortAction(onSortChanged))
                                    DropdownMenuItem(text = { Text("Most common first") }, onClick = RarityLowSortAction(onSortChanged))
                                }
                            }
                            Column {
                                TextButton(onClick = { showFilterMenu.value = true }) { Text("Show", fontSize = getBodyFontSize(currentFontSize)) }
                                DropdownMenu(expanded = showFilterMenu.value, onDismissRequest = { showFilterMenu.value = false }) {
                                    val onShowFilterChanged: (AchievementShowFilter) -> Unit = { showFilter.value = it; showFilterMenu.value = false }
                                    DropdownMenuItem(text = { Text("All") }, onClick = ShowAllFilterAction(onShowFilterChanged))
                                    DropdownMenuItem(text = { Text("Earned") }, onClick = ShowEarnedFilterAction(onShowFilterChanged))
                                    DropdownMenuItem(text = { Text("Unearned") }, onClick = ShowUnearnedFilterAction(onShowFilterChanged))
                                }
                            }
                            TextButton(onClick = { showShareDialog.value = true }) { Text("Share all", fontSize = getBodyFontSize(currentFontSize)) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            val onRarityFilterChanged: (BadgeRarity?) -> Unit = { rarityFilter.value = it }
                            FilterChip(selected = rarityFilter.value == null, onClick = ClearRarityFilterAction(onRarityFilterChanged), label = { Text("All") })
                            BadgeRarity.entries.forEach { rarity ->
                                FilterChip(
                                    selected = rarityFilter.value == rarity,
                                    onClick = RarityFilterAction(onRarityFilterChanged, rarity),
                                    label = { RarityLabelContent(rarity)() }
                                )
                            }
                        }
                    }
                }
                items(rows.size) { i -> ItemsContentBlock(rows, currentFontSize, selectedBadge)(this, i) }
            }
        }

        SettingsPage.UI -> LazyColumn(modifier = listModifier, verticalArrangement = spacing) {
            header()
            item { ThemeSettingsItem(currentFontSize, currentThemeMode, onThemeChange, userPrefs, viewModel) }
            item { TextSizeSettingsItem(currentFontSize, onFontSizeChange, userPrefs) }
            itemEducationalTips(currentFontSize, tipsEnabled, onTipsEnabledChange, userPrefs, viewModel)
            itemAchievements(currentFontSize, achievementsHidden, viewModel, scope, onAchievementsHiddenChange, userPrefs)
        }

        SettingsPage.PRIVACY -> LazyColumn(modifier = listModifier, verticalArrangement = spacing) {
            header()
            item {
                AppLockSettingsItem(
                    currentFontSize,
                    appLockEnabled.value,
                    appLockType.value,
                    onAppLockEnabledChange = { on ->
                        if (on) showLockTypeChoice.value = true else ShowDisableConfirmDialogAction(showDisableConfirmDialog)()
                    },
                    biometricEnabled.value,
                    onBiometricEnabledChange = { on ->
                        if (on) {
                            EnableFingerprintAction(context, userPrefs, biometricEnabled)()
                        } else {
                            userPrefs.isBiometricEnabled = false
                            biometricEnabled.value = false
                            userPrefs.isTwoFactorUnlockEnabled = false
                            twoFactorUnlockEnabled.value = false
                        }
                    },
                    biometricStatus.value == BiometricStatus.AVAILABLE,
                    biometricStatus.value,
                    settingsLockEnabled.value,
                    onSettingsLockEnabledChange = { on ->
                        userPrefs.isSettingsLockEnabled = on
                        settingsLockEnabled.value = on
                    },
                    twoFactorUnlockEnabled.value,
                    onTwoFactorUnlockEnabledChange = { on ->
                        if (biometricEnabled.value) {
                            userPrefs.isTwoFactorUnlockEnabled = on
                            twoFactorUnlockEnabled.value = on
                        } else {
                            showEnableBiometricPrompt.value = true
                        }
                    },
                    onShowDuressSetup = { showDuressSetup.value = true },
                    userPrefs
                )
            }
            item {
                SettingsCard("Auto-Lock", currentFontSize) {
                    PrivacySettingsContent(
                        lockOnScreenOff.value,
                        { userPrefs.isLockOnScreenOffEnabled = it; lockOnScreenOff.value = it },
                        currentFontSize,
                        lockWhenLeavingApp.value,
                        { userPrefs.isLockWhenLeavingAppEnabled = it; lockWhenLeavingApp.value = it },
                        autoLockTimeout.value,
                        { userPrefs.autoLockTimeout = it; autoLockTimeout.value = it }
                    )
                }
            }
            item {
                IntruderDetectionItem(
                    currentFontSize,
                    intruderPhotoEnabled.value,
                    intruderPhotoCount.value,
                    onShowIntruderPhotos,
                    onRequestCameraPermission,
                    onIntruderPhotoEnabledChange = { userPrefs.setIntruderPhotoEnabled(it); intruderPhotoEnabled.value = it }
                )(this)
            }
            item {
                SettingsCard("Screen Security", currentFontSize) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        SettingsSwitchRow("Block Screenshots", "Prevent screenshots and screen recording of the app", blockScreenshots.value, currentFontSize) {
                            userPrefs.isBlockScreenshotsEnabled = it
                            blockScreenshots.value = it
                            onScreenshotBlockingChange(it)
                        }
                        SettingsSwitchRow("Hide Sender in Notifications", "Notifications don't show who sent a message", hideSender.value, currentFontSize) {
                            userPrefs.isHideSenderInNotificationsEnabled = it
                            hideSender.value = it
                        }
                        SettingsSwitchRow("Message Previews", "Show message text in notifications", messagePreviews.value, currentFontSize) {
                            userPrefs.setMessagePreviewsEnabled(it)
                            messagePreviews.value = it
                        }
                        SettingsSwitchRow("In-Chat Sounds", "Play a sound for messages in the open chat", inChatSounds.value, currentFontSize) {
                            userPrefs.setInChatSoundsEnabled(it)
                            inChatSounds.value = it
                        }
                        SettingsSwitchRow("Incognito Keyboard", "Ask the keyboard not to learn what you type", incognitoKeyboard.value, currentFontSize) {
                            userPrefs.setIncognitoKeyboardEnabled(it)
                            incognitoKeyboard.value = it
                        }
                        SettingsSwitchRow("Break Links", "Send links as plain text that can't be tapped", breakLinks.value, currentFontSize) {
                            userPrefs.setBreakLinksEnabled(it)
                            breakLinks.value = it
                        }
                    }
                }
            }
            item { PrivacyRetentionItem(currentFontSize, userPrefs, viewModel)(this) }
        }

        SettingsPage.BACKGROUND -> LazyColumn(state = backgroundListState, modifier = listModifier, verticalArrangement = spacing) {
            header()
            item {
                SettingsCard("Background Reliability", currentFontSize) {
                    Column {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            listOf(
                                UserPreferences.BACKGROUND_RELIABILITY_BATTERY_SAVER to "Battery Saver",
                                UserPreferences.BACKGROUND_RELIABILITY_HYBRID to "Hybrid",
                                UserPreferences.BACKGROUND_RELIABILITY_BALANCED to "Medium",
                                UserPreferences.BACKGROUND_RELIABILITY_MAXIMUM to "Maximum"
                            ).forEach { (mode, label) ->
                                FilterChip(
                                    selected = backgroundReliability.value == mode,
                                    onClick = { userPrefs.setBackgroundReliability(mode); backgroundReliability.value = mode },
                                    label = { Text(label, fontSize = getSmallFontSize(currentFontSize)) }
                                )
                            }
                        }
                        TextButton(onClick = { showBackgroundReliabilityLearnMore.value = true }, content = { LearnMoreLabel(currentFontSize)(this) })
                    }
                }
            }
            item {
                BackgroundSettingsRelayHubItem(
                    currentFontSize, highlightRelayHub.value, showRelayHubLearnMore, relayHubMode,
                    viewModel.statsManager, userPrefs, onRelayHubModeChanged
                )(this)
            }
            item {
                OvernightRelayHubItem(
                    currentFontSize, showOvernightLearnMore, overnightRelayHubEnabled, userPrefs,
                    showStartTimePicker, overnightStartHour, overnightStartMinute,
                    showEndTimePicker, overnightEndHour, overnightEndMinute, overnightDisplayMode, keepScreenOn
                )(this)
            }
            item { PersistentNotificationItem(currentFontSize, persistentNotification, userPrefs)(this) }
        }

        SettingsPage.BACKUP -> LazyColumn(modifier = listModifier, verticalArrangement = spacing) {
            header()
            item { MenuCard("Create or restore a backup", currentFontSize, onClick = onShowBackupScreen) }
            item {
                val last = userPrefs.lastBackupTime
                Text(
                    text = "Last backup: " + if (last == 0L) "Never" else SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault()).format(Date(last)),
                    fontSize = getBodyFontSize(currentFontSize),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        SettingsPage.ADVANCED -> LazyColumn(modifier = listModifier, verticalArrangement = spacing) {
            header()
            item { SendModeCardItem(currentFontSize, showSendModeLearnMore, sendMode, userPrefs)(this) }
            item { with(PostmanModeItem(currentFontSize, postmanMode, userPrefs)) { invoke() } }
            item(content = SosMessagesItem(currentFontSize, sosEnabled, userPrefs, showSOSEnableConfirmDialog))
            item { SettingsCard("Contact Throttle", currentFontSize) { ContactThrottleContent(currentFontSize, contactThrottleLimit, userPrefs)() } }
            item { WifiAwareChunkSizeItem(currentFontSize, chunkSizeText, userPrefs)(this) }
            item { NuclearOptionItem(currentFontSize, userPrefs) }
            item { NetworkRadarItem(currentFontSize, viewModel, relayStatsState)(this) }
            item { PeerReputationItem(currentFontSize, hasActiveViolations.value, onShowPeerViolations)(this) }
            item { DebugLogItem(currentFontSize, onShowDebugLog)(this) }
            item { QueueStatsItem(currentFontSize, onShowDatabaseDebug)(this) }
            item { ReplayOnboardingItem(currentFontSize, onReplayOnboarding)(this) }
        }
    }

    // ---- Dialogs ----

    if (showUsernameDialog.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = { showUsernameDialog.value = false },
            title = { Text("Change Username", fontSize = getTitleFontSize(currentFontSize)) },
            text = {
                Column {
                    Text(
                        "Your contacts know you by your current username. After a change they will see the new name only once they receive a message from you.",
                        fontSize = getBodyFontSize(currentFontSize)
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newUsername.value,
                        onValueChange = UsernameLengthLimit(newUsername),
                        label = NewUsernameLabel(currentFontSize),
                        supportingText = CharacterCountText(newUsername),
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = UsernameChangeCheckAction(currentUsername, newUsername, showUsernameDialog, showSecondWarning),
                    content = ContinueButtonText(currentFontSize)
                )
            },
            dismissButton = {
                TextButton(onClick = { showUsernameDialog.value = false }, content = CancelButtonText(currentFontSize))
            }
        )
    }

    if (showSecondWarning.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = { showSecondWarning.value = false },
            title = { Text("Are you sure?", fontSize = getTitleFontSize(currentFontSize)) },
            text = {
                Text(
                    "Change your username from \"$currentUsername\" to \"${newUsername.value.trim()}\"?",
                    fontSize = getBodyFontSize(currentFontSize)
                )
            },
            confirmButton = {
                TextButton(
                    onClick = ConfirmUsernameAction(
                        onConfirm = {
                            onUsernameChange(it.trim())
                            showSecondWarning.value = false
                            newUsername.value = ""
                        },
                        newUsername
                    )
                ) { UsernameChangeDialogConfirmText(currentFontSize)(this) }
            },
            dismissButton = {
                TextButton(onClick = { showSecondWarning.value = false }) { UsernameChangeDialogCancelText(currentFontSize)(this) }
            }
        )
    }

    selectedStat.value?.let { (label, value) ->
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = { selectedStat.value = null },
            title = { Text(label) },
            text = { Text(value, fontSize = getBodyFontSize(currentFontSize)) },
            confirmButton = { TextButton(onClick = { selectedStat.value = null }) { Text("OK") } }
        )
    }

    if (showShowcaseSharePicker.value) {
        ContactPickerDialog(
            title = "Share showcase with",
            contacts = contacts.value,
            isAppLocked = isAppLocked,
            onDismiss = { showShowcaseSharePicker.value = false }
        ) { contact ->
            ShareShowcaseAction({ c -> viewModel.shareShowcaseToContact(c.publicKey) }, contact, showShowcaseSharePicker)
        }
    }

    selectedBadge.value?.let { badge ->
        val badgeId = allBadges.firstOrNull { it.first.name == badge.name && it.first.icon == badge.icon }?.second
        val onDismiss = {
            selectedBadge.value = null
            selectedBadgeSlotIndex.value = null
        }
        val isHiddenLocked = badge.hidden && !badge.earned
        ModalBottomSheet(onDismissRequest = onDismiss) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ShieldBadge(badge, "large")
                RarityLabelContent(badge.rarity)()
                BadgeStatusText(badge, senderName = null, isHiddenLocked)()
                if (!isHiddenLocked) {
                    Text(badge.description, fontSize = getBodyFontSize(currentFontSize))
                }
                BadgeHowToEarn(badge)()
                Spacer(Modifier.height(8.dp))
                if (selectedBadgeSlotIndex.value != null) {
                    OutlinedButton(onClick = RemoveShowcaseSlotAction({ viewModel.saveShowcaseSlot(it!!, null) }, selectedBadgeSlotIndex.value, onDismiss)) {
                        Text("Remove from showcase")
                    }
                } else if (badge.earned && badgeId != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = OpenSlotPickerAction(showSlotPicker)) { Text("Add to showcase") }
                        OutlinedButton(onClick = OpenSharePickerAction(showSharePicker), content = ShareBadgeButtonLabel.content)
                    }
                }
            }
        }
        if (showSlotPicker.value && badgeId != null) {
            SecureAlertDialog(
                isAppLocked = isAppLocked,
                onDismissRequest = { showSlotPicker.value = false },
                title = { Text("Add to showcase") },
                text = {
                    Column {
                        showcaseSlotIds.value.indices.forEach { i ->
                            TextButton(
                                onClick = SlotBadgeAction({ slot, _ -> viewModel.saveShowcaseSlot(slot, badgeId) }, i, badge, { showSlotPicker.value = false; onDismiss() }),
                                content = { SlotLabelText("Slot ${i + 1}")(this) }
                            )
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { showSlotPicker.value = false }) { Text("Cancel") } }
            )
        }
        if (showSharePicker.value && badgeId != null) {
            val onShareToContact: (ContactEntity, BadgeData) -> Unit = { c, _ -> viewModel.shareAchievementToContact(c.publicKey, badgeId, badge.earnedDate) }
            val onShareToGroup: (GroupEntity, BadgeData) -> Unit = { g, _ -> viewModel.shareAchievementToGroup(g.groupPublicKey, badgeId, badge.earnedDate) }
            SecureAlertDialog(
                isAppLocked = isAppLocked,
                onDismissRequest = { showSharePicker.value = false },
                title = { Text("Share with") },
                text = {
                    LazyColumn {
                        items(contacts.value.size) { i ->
                            val contact = contacts.value[i]
                            TextButton(onClick = BadgeInfoSheetShareToContact(onShareToContact, contact, badge, showSharePicker)) { BadgeInfoLabel(contact.name) }
                        }
                        val groups = groupChats.value.orEmpty()
                        items(groups.size) { i ->
                            val group = groups[i]
                            TextButton(onClick = BadgeInfoSheetShareToGroup(onShareToGroup, group, badge, showSharePicker)) { BadgeInfoLabel(group.groupName) }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { showSharePicker.value = false }) { Text("Cancel") } }
            )
        }
    }

    if (showShareDialog.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = DismissShareDialogAction(showShareDialog),
            title = { Text("Share achievements") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = includeUsername.value, onCheckedChange = IncludeUsernameChangeCallback(includeUsername))
                    Text("Include my username", fontSize = getBodyFontSize(currentFontSize))
                }
            },
            confirmButton = {
                TextButton(onClick = ShareAchievementsAction(currentUsername, context, showShareDialog, includeUsername, achievementState)) { Text("Share") }
            },
            dismissButton = { TextButton(onClick = DismissShareDialogAction(showShareDialog)) { Text("Cancel") } }
        )
    }

    if (showLockTypeChoice.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = { showLockTypeChoice.value = false },
            title = { Text("Choose lock type") },
            text = { Text("Unlock the app with a PIN or with a code from an authenticator app.", fontSize = getBodyFontSize(currentFontSize)) },
            confirmButton = {
                TextButton(onClick = { showLockTypeChoice.value = false; showPinSetup.value = true }) { Text("PIN") }
            },
            dismissButton = {
                TextButton(onClick = { showLockTypeChoice.value = false; showAuthenticatorSetup.value = true }) { Text("Authenticator app") }
            }
        )
    }

    if (showPinSetup.value) {
        PinSetupDialog(
            isAppLocked = isAppLocked,
            onDismiss = { showPinSetup.value = false },
            onSetupComplete = { pin ->
                userPrefs.setupPinLock(appLockManager.hashPin(pin))
                viewModel.statsManager.onAppLockEnabled()
                appLockEnabled.value = true
                appLockType.value = userPrefs.getAppLockType()
                showPinSetup.value = false
            }
        )
    }

    if (showAuthenticatorSetup.value) {
        AuthenticatorSetupDialog(
            isAppLocked = isAppLocked,
            appLockManager = appLockManager,
            onDismiss = { showAuthenticatorSetup.value = false },
            onVerified = { secret ->
                userPrefs.setupAuthenticatorLock(secret)
                viewModel.statsManager.onAppLockEnabled()
                appLockEnabled.value = true
                appLockType.value = userPrefs.getAppLockType()
                showAuthenticatorSetup.value = false
            }
        )
    }

    if (showDisableConfirmDialog.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = { showDisableConfirmDialog.value = false },
            icon = DisableAppLockWarningIcon.content,
            title = { Text("Disable App Lock?") },
            text = { Text("Anyone with your phone will be able to open the app.", fontSize = getBodyFontSize(currentFontSize)) },
            confirmButton = {
                TextButton(onClick = {
                    userPrefs.disableAppLock()
                    appLockEnabled.value = false
                    appLockType.value = userPrefs.getAppLockType()
                    biometricEnabled.value = userPrefs.isBiometricEnabled
                    twoFactorUnlockEnabled.value = userPrefs.isTwoFactorUnlockEnabled
                    showDisableConfirmDialog.value = false
                }) { Text("Disable") }
            },
            dismissButton = {
                TextButton(onClick = { showDisableConfirmDialog.value = false }, content = DisableAppLockCancelButtonLabel.content)
            }
        )
    }

    if (showEnableBiometricPrompt.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = { showEnableBiometricPrompt.value = false },
            title = { Text("Enable Fingerprint?") },
            text = { EnableFingerprintPromptText.invoke() },
            confirmButton = {
                TextButton(
                    onClick = EnableBiometricConfirmAction(context, showEnableBiometricPrompt, userPrefs, biometricEnabled, twoFactorUnlockEnabled),
                    content = enableFingerprintPromptConfirmButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = SettingsScreenBiometricPromptDismiss(showEnableBiometricPrompt), content = enableFingerprintPromptCancelButtonLabel)
            }
        )
    }

    if (showDuressSetup.value) {
        DuressSetupDialog(
            isAppLocked = isAppLocked,
            duressEnabled = userPrefs.isDuressEnabled(),
            onDuressSet = { pin ->
                if (appLockManager.matchesPin(pin)) {
                    "The Duress PIN must be different from your App Lock PIN"
                } else {
                    userPrefs.setupDuressPin(appLockManager.hashPin(pin))
                    showDuressSetup.value = false
                    null
                }
            },
            onRemove = {
                userPrefs.clearDuressPin()
                showDuressSetup.value = false
            },
            onDismiss = { showDuressSetup.value = false }
        )
    }

    if (showBackgroundReliabilityLearnMore.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = { showBackgroundReliabilityLearnMore.value = false },
            icon = backgroundReliabilityDialogIcon,
            title = { Text("Background Reliability") },
            text = backgroundReliabilityDialogText,
            confirmButton = {
                TextButton(onClick = BackgroundSettingsPageCloseReliabilityLearnMore(showBackgroundReliabilityLearnMore)) {
                    BackgroundSettingsPageGotItButton(currentFontSize)
                }
            }
        )
    }

    if (showRelayHubLearnMore.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = { showRelayHubLearnMore.value = false },
            icon = relayHubModeDialogIcon,
            title = { Text("Relay Hub Mode") },
            text = { LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), content = BackgroundSettingsLazyColumnContent(currentFontSize)) },
            confirmButton = {
                TextButton(onClick = BackgroundSettingsPageCloseRelayHubLearnMore(showRelayHubLearnMore)) { GotItButtonLabel(currentFontSize)(this) }
            }
        )
    }

    if (showOvernightLearnMore.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = DismissOvernightLearnMore(showOvernightLearnMore),
            icon = overnightRelayHubDialogIcon,
            title = { Text("Overnight Relay Hub") },
            text = { LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), content = OvernightLearnMoreLazyColumnContent(currentFontSize)) },
            confirmButton = {
                TextButton(onClick = DismissOvernightLearnMore(showOvernightLearnMore)) { GotItButtonLabel(currentFontSize)(this) }
            }
        )
    }

    if (showSendModeLearnMore.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = SendModeLearnMoreDismiss(showSendModeLearnMore),
            title = { Text("Send Mode") },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { SendModeMeshOnlyHeading.invoke(this) }
                    item { SendModeMeshOnlySummary.invoke(this) }
                    item { SendModeMeshOnlyBenefits.invoke(this) }
                    item { SendModeMeshOnlyTradeOffs.invoke(this) }
                    item { SendModeMeshOnlyEndSpacer.invoke(this) }
                    item { SendModeBothHeading.invoke(this) }
                    item { SendModeBothSummary.invoke(this) }
                    item { SendModeBothBenefits.invoke(this) }
                }
            },
            confirmButton = {
                TextButton(onClick = SendModeLearnMoreDismiss(showSendModeLearnMore)) { GotItButtonLabel(currentFontSize)(this) }
            }
        )
    }

    if (showSOSEnableConfirmDialog.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = DismissSosDialogAction(showSOSEnableConfirmDialog),
            icon = enableSosDialogIcon,
            title = { Text("Enable SOS Messages?") },
            text = {
                Text(
                    "An SOS message goes to your emergency contacts through every phone of the mesh in reach. Use it only in a real emergency.",
                    fontSize = getBodyFontSize(currentFontSize)
                )
            },
            confirmButton = {
                TextButton(onClick = EnableSosAction(userPrefs, sosEnabled, showSOSEnableConfirmDialog), content = SettingsScreenLambdas.enableSosAcceptButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = DismissSosDialogAction(showSOSEnableConfirmDialog)) { Text("Cancel") }
            }
        )
    }
}

/** A switch row of the Screen Security card: bold title, small description, switch at the end. */
@Composable
private fun SettingsSwitchRow(title: String, description: String, checked: Boolean, currentFontSize: String, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = getBodyFontSize(currentFontSize), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = getSmallFontSize(currentFontSize),
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A dialog listing [contacts]; tapping one runs the action [onPick] builds for it. */
@Composable
private fun ContactPickerDialog(
    title: String,
    contacts: List<ContactEntity>,
    isAppLocked: Boolean,
    onDismiss: () -> Unit,
    onPick: (ContactEntity) -> () -> Unit
) {
    SecureAlertDialog(
        isAppLocked = isAppLocked,
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            LazyColumn {
                items(contacts.size) { i -> TextButton(onClick = onPick(contacts[i])) { Text(contacts[i].name) } }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** Two-step PIN set-up: enter, then confirm; [onSetupComplete] gets the confirmed PIN. */
@Composable
private fun PinSetupDialog(isAppLocked: Boolean, onDismiss: () -> Unit, onSetupComplete: (String) -> Unit) {
    val step = remember { mutableStateOf(1) }
    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    SecureAlertDialog(
        isAppLocked = isAppLocked,
        onDismissRequest = onDismiss,
        title = { Text(if (step.value == 1) "Set PIN" else "Confirm PIN") },
        text = {
            Column {
                OutlinedTextField(
                    value = if (step.value == 1) pin.value else confirmPin.value,
                    onValueChange = PinDigitsInput(error, step, pin, confirmPin),
                    label = { Text(if (step.value == 1) "PIN (4-8 digits)" else "Enter the PIN again") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                error.value?.let { PinSetupErrorText(it)() }
            }
        },
        confirmButton = {
            TextButton(onClick = PinSetupConfirmAction(onSetupComplete, step, pin, error, confirmPin)) { PinSetupButtonLabel(step) }
        },
        dismissButton = {
            TextButton(onClick = PinSetupBackAction(onDismiss, step, confirmPin, error), content = { PinSetupCancelLabel(step)(this) })
        }
    )
}

/**
 * Authenticator set-up: shows a new secret (and its otpauth:// URI) to add to an authenticator
 * app; [onVerified] gets the secret once a code from the app checks out.
 */
@Composable
private fun AuthenticatorSetupDialog(
    isAppLocked: Boolean,
    appLockManager: AppLockManager,
    onDismiss: () -> Unit,
    onVerified: (String) -> Unit
) {
    val secret = remember { appLockManager.generateTotpSecret() }
    val verificationCode = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    SecureAlertDialog(
        isAppLocked = isAppLocked,
        onDismissRequest = onDismiss,
        title = { Text("Set up authenticator") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Add this key to your authenticator app, then enter the 6-digit code it shows.")
                Text(secret, fontWeight = FontWeight.Bold)
                Text("otpauth://totp/Dralato?secret=$secret&issuer=Dralato", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = verificationCode.value,
                    onValueChange = AuthenticatorCodeChangeHandler(error, verificationCode),
                    label = { Text("Code") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                error.value?.let { AuthenticatorSetupDialogErrorText(it)() }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (appLockManager.verifyTotpCode(secret, verificationCode.value)) {
                    onVerified(secret)
                } else {
                    error.value = "Invalid code"
                }
            }) { Text("Verify") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** Duress PIN set-up, with the remove confirmation when one is set. */
@Composable
private fun DuressSetupDialog(
    isAppLocked: Boolean,
    duressEnabled: Boolean,
    onDuressSet: (String) -> String?,
    onRemove: () -> Unit,
    onDismiss: () -> Unit
) {
    val duressPin = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val confirmationText = remember { mutableStateOf("") }
    val showRemoveConfirmation = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Duress PIN") },
        text = {
            Column {
                DuressSetupDialogContent(duressPin, errorMessage, confirmPin, confirmationText, onDuressSet, duressEnabled, showRemoveConfirmation, onDismiss)
            }
        },
        confirmButton = {}
    )
    if (showRemoveConfirmation.value) {
        SecureAlertDialog(
            isAppLocked = isAppLocked,
            onDismissRequest = DuressRemoveCancelHandler(showRemoveConfirmation),
            title = { Text("Remove Duress PIN?") },
            confirmButton = { TextButton(onClick = DuressRemoveConfirmHandler(onRemove, showRemoveConfirmation)) { Text("Remove") } },
            dismissButton = { TextButton(onClick = DuressRemoveCancelHandler(showRemoveConfirmation)) { Text("Cancel") } }
        )
    }
}

/** The badge of achievement [id] in [state]; a hidden badge not earned yet is shown as "Hidden". */
internal fun badgeFor(id: AchievementId, state: AchievementState?): BadgeData {
    val info = badgePopupInfo(id)
    val earned = state?.earned == true
    return BadgeData(
        name = if (info.hidden && !earned) "Hidden" else info.name,
        icon = info.icon,
        color = info.color,
        earned = earned,
        description = info.description,
        hidden = info.hidden,
        earnedDate = state?.earnedTimestamp ?: 0L,
        rarity = info.rarity
    )
}

/** The badges [filter] and [rarity] (null = any) let through. */
internal fun filterBadges(
    badges: List<Pair<BadgeData, AchievementId>>,
    filter: AchievementShowFilter,
    rarity: BadgeRarity?
): List<Pair<BadgeData, AchievementId>> = badges.filter { (badge, _) ->
    val shownByState = when (filter) {
        AchievementShowFilter.ALL -> true
        AchievementShowFilter.EARNED -> badge.earned
        AchievementShowFilter.UNEARNED -> !badge.earned
    }
    shownByState && (rarity == null || badge.rarity == rarity)
}

/** [badges] in [sort] order; by date, badges not earned come last. */
internal fun sortBadges(badges: List<Pair<BadgeData, AchievementId>>, sort: AchievementSort): List<Pair<BadgeData, AchievementId>> =
    when (sort) {
        AchievementSort.DEFAULT -> badges
        AchievementSort.A_Z -> badges.sortedBy { it.first.name.lowercase() }
        AchievementSort.Z_A -> badges.sortedByDescending { it.first.name.lowercase() }
        AchievementSort.DATE_NEWEST -> badges.sortedWith(compareBy({ !it.first.earned }, { -it.first.earnedDate }))
        AchievementSort.DATE_OLDEST -> badges.sortedWith(compareBy({ !it.first.earned }, { it.first.earnedDate }))
        AchievementSort.RARITY_HIGH -> badges.sortedByDescending { it.first.rarity.ordinal }
        AchievementSort.RARITY_LOW -> badges.sortedBy { it.first.rarity.ordinal }
    }

/** The All Time Stats card, its values formatted from the stats manager. */
@Composable
private fun allTimeStatsItem(
    viewModel: DralatoViewModel,
    currentFontSize: String,
    selectedStat: MutableState<Pair<String, String>?>
): AccountSettingsAllTimeStats {
    val stats = viewModel.statsManager.stats.collectAsState().value
    val stringStats = viewModel.statsManager.stringStats.collectAsState().value
    fun stat(key: StatKey): Long = stats[key] ?: 0L
    val installDay = stat(StatKey.INSTALL_EPOCH_DAY)
    val today = System.currentTimeMillis() / DAY_MS
    val rank = viewModel.statsManager.getRank()
    val toNext = viewModel.statsManager.pointsToNextRank()
    val firstMessage = stat(StatKey.FIRST_MESSAGE_TIMESTAMP)
    return AccountSettingsAllTimeStats(
        currentFontSize,
        installDate = if (installDay == 0L) "—" else formatDate(installDay * DAY_MS),
        daysActive = if (installDay == 0L) "0" else (today - installDay + 1).toString(),
        currentRank = rankName(rank.name),
        nextRank = if (toNext == null) "Max rank" else "$toNext points to go",
        meshScore = stat(StatKey.MESH_SCORE).toString(),
        totalAppSessions = stat(StatKey.TOTAL_APP_SESSIONS).toString(),
        avgSessionLength = formatDuration(ratio(stat(StatKey.TOTAL_SESSION_SECONDS), stat(StatKey.SESSION_COUNT_FOR_AVG))),
        messagesSent = stat(StatKey.MESSAGES_SENT).toString(),
        messagesReceived = stat(StatKey.MESSAGES_RECEIVED).toString(),
        burnMessagesSent = stat(StatKey.BURN_MESSAGES_SENT).toString(),
        burnMessagesReceived = stat(StatKey.BURN_MESSAGES_RECEIVED).toString(),
        messagesRelayed = stat(StatKey.MESSAGES_RELAYED).toString(),
        postmanModeMessages = stat(StatKey.POSTMAN_MODE_MESSAGES_SENT).toString(),
        invalidPeersRejected = stat(StatKey.INVALID_PEERS_REJECTED).toString(),
        totalDataRelayed = formatBytes(stat(StatKey.TOTAL_DATA_RELAYED_BYTES)),
        relaySuccessRate = percent(stat(StatKey.RELAY_SUCCESS_COUNT), stat(StatKey.RELAY_TOTAL_COUNT)),
        uniquePeersEver = stat(StatKey.UNIQUE_PEERS_EVER).toString(),
        highestActivePeers = stat(StatKey.HIGHEST_ACTIVE_PEERS).toString(),
        contributionRatio = ratioText(stat(StatKey.MESSAGES_RELAYED), stat(StatKey.MESSAGES_SENT)),
        totalRelayUptime = formatDuration(stat(StatKey.TOTAL_RELAY_UPTIME_SECONDS)),
        longestRelayChain = "${stat(StatKey.LONGEST_RELAY_CHAIN_HOPS)} hops",
        longestActiveStreak = "${stat(StatKey.LONGEST_ACTIVE_STREAK_DAYS)} days",
        mostMessagesInADay = stat(StatKey.MOST_MESSAGES_IN_A_DAY).toString(),
        fastestReply = if (stat(StatKey.FASTEST_REPLY_MS) == 0L) "—" else formatDuration(stat(StatKey.FASTEST_REPLY_MS) / 1000),
        longestMessageSent = "${stat(StatKey.LONGEST_MESSAGE_CHARS)} chars",
        totalCharsSent = stat(StatKey.TOTAL_CHARS_SENT).toString(),
        ghostModeRecord = "${stat(StatKey.GHOST_MODE_RECORD_DAYS)} days",
        firstMessageSent = if (firstMessage == 0L) "—" else formatDate(firstMessage),
        conversationsStarted = stat(StatKey.CONVERSATIONS_STARTED).toString(),
        avgResponseTime = formatDuration(ratio(stat(StatKey.TOTAL_RESPONSE_TIME_MS), stat(StatKey.RESPONSE_COUNT)) / 1000),
        talkerRatio = ratioText(stat(StatKey.MESSAGES_SENT), stat(StatKey.MESSAGES_RECEIVED)),
        mostActiveContact = stringStats[StatKey.MOST_ACTIVE_CONTACT] ?: "—",
        mostEverContacts = stat(StatKey.MOST_EVER_CONTACTS).toString(),
        mostEverGroupsJoined = stat(StatKey.MOST_EVER_GROUPS_JOINED).toString(),
        groupsCreated = stat(StatKey.GROUPS_CREATED).toString(),
        lateNightMessages = stat(StatKey.LATE_NIGHT_MESSAGES).toString(),
        selectedStat = selectedStat
    )
}

private const val DAY_MS = 24L * 60 * 60 * 1000

private fun formatDate(millis: Long): String = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(millis))

private fun ratio(total: Long, count: Long): Long = if (count == 0L) 0L else total / count

private fun ratioText(a: Long, b: Long): String = if (b == 0L) "—" else "%.2f".format(a.toDouble() / b)

private fun percent(part: Long, whole: Long): String = if (whole == 0L) "—" else "${part * 100 / whole}%"

private fun rankName(name: String): String =
    name.lowercase().split('_').joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }

private fun formatDuration(seconds: Long): String = when {
    seconds < 60 -> "${seconds}s"
    seconds < 3600 -> "${seconds / 60}m ${seconds % 60}s"
    else -> "${seconds / 3600}h ${seconds % 3600 / 60}m"
}

private fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
