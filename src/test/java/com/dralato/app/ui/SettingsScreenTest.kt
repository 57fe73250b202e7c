package com.dralato.app.ui

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dralato.app.DralatoApplication
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AppLockManager
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.dralato.app.stubs.ShadowWifiAwareRadio

/**
 * The Settings tab composed with the view model the app builds and a real UserPreferences: each
 * control writes its preference (or view-model call) and calls its callback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiAwareRadio::class])
class SettingsScreenTest {

    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private lateinit var context: Application
    private lateinit var viewModel: DralatoViewModel
    private lateinit var prefs: UserPreferences
    private val page = mutableStateOf(SettingsPage.MAIN)
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        DralatoApplication.clearServices()
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        runBlocking(Dispatchers.IO) { DralatoDatabase.getDatabase(context).clearAllTables() }
        UserPreferences(context).setUsernameAndSignature("me", CryptographyManager(context).signMessage("me"))
        viewModel = DralatoViewModel.create(context)
        prefs = UserPreferences(context)
    }

    private fun show(start: SettingsPage, achievementsHidden: Boolean = false) {
        page.value = start
        compose.setContent {
            SettingsScreen(
                viewModel, "me", { calls += "username:$it" }, {}, {}, {}, {}, {},
                "light", { calls += "theme:$it" }, page.value, { page.value = it },
                true, { calls += "tips:$it" }, achievementsHidden, { calls += "hidden:$it" },
                "small", { calls += "font:$it" }, { calls += "shots:$it" }, { answer -> answer(true) }, {},
                null, {}, { calls += "hub" }, false
            )
        }
    }

    private fun text(t: String): SemanticsNodeInteraction {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(t))
        return compose.onNodeWithText(t)
    }

    /** Clicks through the semantics action, so a control below the visible part of a tall card is reached too. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** The switch whose row holds [label]. */
    private fun switchOf(label: String, index: Int = 0): SemanticsNodeInteraction {
        text(label)
        return compose.onAllNodes(isToggleable() and hasAnySibling(hasText(label)))[index]
    }

    @Test
    fun pagesOpenFromTheMenuAndSearchFindsTheme() {
        show(SettingsPage.MAIN)
        for ((menu, target) in listOf("Account" to SettingsPage.ACCOUNT, "UI" to SettingsPage.UI, "Privacy" to SettingsPage.PRIVACY,
            "Background Operation" to SettingsPage.BACKGROUND, "Backup & Restore" to SettingsPage.BACKUP, "Advanced" to SettingsPage.ADVANCED)) {
            text(menu).tap()
            assertEquals(target, page.value)
            compose.onNodeWithContentDescription("Back").tap()
            assertEquals(SettingsPage.MAIN, page.value)
        }
        compose.onNode(hasSetTextAction()).performTextInput("theme")
        compose.onNodeWithText("Theme").tap()
        assertEquals(SettingsPage.UI, page.value)
        assertEquals(listOf("Settings", "Account", "Achievements", "UI", "Privacy", "Background Operation", "Backup & Restore", "Advanced"),
            SettingsPage.entries.map { settingsPageLabel(it) })
        assertEquals(listOf("Common", "Uncommon", "Rare", "Epic", "Legendary"), BadgeRarity.entries.map { getDisplayLabel(it) })
    }

    @Test
    fun usernameChangesAfterTwoWarningsAndStopsAtThirtyCharacters() {
        show(SettingsPage.ACCOUNT)
        compose.onNodeWithText("Change Username").tap()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("x".repeat(31))
        compose.onNodeWithText("0/30 characters").assertExists()
        field.performTextInput("  newname ")
        compose.onNodeWithText("Continue").tap()
        compose.onNodeWithText("Yes, Change Username").tap()
        assertEquals(listOf("username:newname"), calls)
    }

    @Test
    fun uiSettingsWritePreferencesAndCallBack() {
        show(SettingsPage.UI)
        compose.onNodeWithText("Dark").tap()
        compose.onNodeWithText("Large").tap()
        assertEquals("dark", prefs.getThemeMode())
        assertEquals("large", prefs.getFontSize())
        assertTrue(viewModel.achievementManager.isEarned(AchievementId.THE_DARK_SIDE))
        switchOf("Show helpful tips throughout the app").tap()
        assertFalse(prefs.getTipsEnabled())
        switchOf("Hide achievement badges and popups").tap()
        assertTrue(viewModel.achievementManager.isEarned(AchievementId.THE_LAST_ONE))
        assertFalse(prefs.isAchievementsHidden())
        compose.mainClock.advanceTimeBy(7_000)
        compose.waitForIdle()
        assertTrue(prefs.isAchievementsHidden())
        assertEquals(listOf("theme:dark", "font:large", "tips:false", "hidden:true"), calls)
    }

    @Test
    fun pinLockDuressPinAndAutoLock() {
        show(SettingsPage.PRIVACY)
        switchOf("App Lock").tap()
        compose.onNodeWithText("PIN").tap()
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("Next").tap()
        compose.onNode(hasSetTextAction()).performTextInput("9999")
        compose.onNodeWithText("Confirm").tap()
        compose.onNodeWithText("PINs do not match").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("1234")
        compose.onNodeWithText("Confirm").tap()
        assertEquals(UserPreferences.APP_LOCK_PIN, prefs.getAppLockType())
        assertNotEquals("1234", prefs.getPinHash())

        text("Set Duress PIN").tap()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("1234"); fields[1].performTextInput("1234"); fields[2].performTextInput("DELETE ALL DATA")
        compose.onNodeWithText("I Accept the Risks - Set Duress PIN").tap()
        compose.onNodeWithText("The Duress PIN must be different from your App Lock PIN").assertExists()
        fields[0].performTextReplacement("5678"); fields[1].performTextReplacement("5678"); fields[2].performTextReplacement("delete")
        compose.onNodeWithText("I Accept the Risks - Set Duress PIN").tap()
        assertFalse(prefs.isDuressEnabled())
        fields[2].performTextReplacement("DELETE ALL DATA")
        compose.onNodeWithText("I Accept the Risks - Set Duress PIN").tap()
        assertTrue(prefs.isDuressEnabled())
        text("Set Duress PIN").tap()
        compose.onNodeWithText("Remove").tap()
        compose.onAllNodesWithText("Remove")[1].tap()
        assertFalse(prefs.isDuressEnabled())

        for ((chip, timeout) in listOf("1m" to 60_000L, "5m" to 300_000L, "15m" to 900_000L, "30m" to 1_800_000L, "Never" to -1L)) {
            text(chip).tap()
            assertEquals(timeout, prefs.autoLockTimeout)
        }

        switchOf("App Lock").tap()
        compose.onNodeWithText("Disable").tap()
        assertFalse(prefs.isAppLockEnabled)
        assertNull(prefs.getPinHash())
    }

    @Test
    fun retentionValueUnitAndKeepForever() {
        show(SettingsPage.PRIVACY)
        text("Keep Forever")
        compose.onNode(hasSetTextAction() and hasText("30")).performTextReplacement("12")
        compose.onNodeWithText("Days").tap()
        compose.onNodeWithText("Months").tap()
        assertEquals(12, prefs.getMessageRetentionValue())
        assertEquals(UserPreferences.RETENTION_UNIT_MONTHS, prefs.getMessageRetentionUnit())
        switchOf("Keep Forever").tap()
        assertTrue(prefs.getRetentionKeepForever())
        assertTrue(viewModel.achievementManager.isEarned(AchievementId.THE_ARCHIVIST))
    }

    @Test
    fun backgroundRelayHubOvernightAndReliability() {
        show(SettingsPage.BACKGROUND)
        for ((chip, mode) in listOf("Battery Saver" to UserPreferences.BACKGROUND_RELIABILITY_BATTERY_SAVER, "Hybrid" to UserPreferences.BACKGROUND_RELIABILITY_HYBRID,
            "Medium" to UserPreferences.BACKGROUND_RELIABILITY_BALANCED, "Maximum" to UserPreferences.BACKGROUND_RELIABILITY_MAXIMUM)) {
            text(chip).tap()
            assertEquals(mode, prefs.backgroundReliability)
        }
        switchOf("Act as Relay Hub").tap()
        assertTrue(prefs.isRelayHubModeEnabled())
        switchOf("Act as Relay Hub").tap()
        assertFalse(prefs.isRelayHubModeEnabled())
        assertEquals(listOf("hub", "hub"), calls)

        switchOf("Enable During Charging").tap()
        assertTrue(prefs.isOvernightRelayHubEnabled())
        text("Radar").tap()
        assertEquals(UserPreferences.OVERNIGHT_DISPLAY_RADAR, prefs.overnightDisplayMode)
        switchOf("Keep Screen On", 1).tap()
        assertTrue(prefs.getOvernightKeepScreenOn())

        val hour = mutableStateOf(0)
        val minute = mutableStateOf(0)
        val picker = mutableStateOf(true)
        val timePicker = android.widget.TimePicker(context)
        applyTimePickerSelection(prefs, hour, minute, picker, timePicker, 22, 30)
        applyTimePickerChange(prefs, hour, minute, picker, timePicker, 6, 15)
        assertEquals(listOf(22, 30, 6, 15), listOf(prefs.getOvernightRelayHubStartHour(), prefs.getOvernightRelayHubStartMinute(),
            prefs.getOvernightRelayHubEndHour(), prefs.getOvernightRelayHubEndMinute()))
        assertFalse(picker.value)
    }

    @Test
    fun advancedSettingsWriteTheirPreferences() {
        show(SettingsPage.ADVANCED)
        text("Mesh Only").tap()
        assertEquals("mesh_only", prefs.getSendMode())
        switchOf("Enable SOS Messages").tap()
        assertFalse(prefs.isSosEnabled())
        compose.onNodeWithText("Enable SOS Messages?").assertExists()
        compose.onNodeWithText("Cancel").tap()
        assertFalse(prefs.isSosEnabled())
        text("WiFi Aware Chunk Size")
        val chunk = compose.onNode(hasSetTextAction() and hasText(UserPreferences.DEFAULT_WIFI_AWARE_CHUNK_SIZE.toString()))
        chunk.performTextReplacement("50")
        assertEquals(UserPreferences.DEFAULT_WIFI_AWARE_CHUNK_SIZE, prefs.wifiAwareChunkSize)
        compose.onNode(hasSetTextAction() and hasText("50")).performTextReplacement("500")
        assertEquals(500, prefs.wifiAwareChunkSize)
    }

    @Test
    fun achievementsSortFilterAndShowcase() {
        viewModel.achievementManager.award(AchievementId.FIRST_CONTACT)
        show(SettingsPage.ACHIEVEMENTS)
        compose.onNodeWithText("Show").tap()
        compose.onNodeWithText("Earned").tap()
        compose.onNodeWithText("Hidden").assertDoesNotExist()
        compose.onNodeWithText("First Contact").tap()
        compose.onNodeWithText("Add to showcase").tap()
        compose.onNodeWithText("Slot 2").tap()
        assertEquals(AchievementId.FIRST_CONTACT, viewModel.showcaseSlotIds.value[1])
        val earned = sortBadges(filterBadges(AchievementId.entries.map { badgeFor(it, viewModel.achievementState.value[it]) to it }, AchievementShowFilter.EARNED, null), AchievementSort.A_Z)
        assertTrue(earned.all { it.first.earned } && earned.any { it.second == AchievementId.FIRST_CONTACT })
        assertEquals(earned.map { it.first.name }.sorted(), earned.map { it.first.name })
        val byRarity = sortBadges(AchievementId.entries.map { badgeFor(it, null) to it }, AchievementSort.RARITY_HIGH)
        assertEquals(BadgeRarity.LEGENDARY, byRarity.first().first.rarity)
    }

    @Test
    fun tenQuickVersionTapsAwardDeveloperMode() {
        show(SettingsPage.MAIN)
        repeat(10) { text("Version 1.1.21").tap() }
        assertTrue(viewModel.achievementManager.isEarned(AchievementId.DEVELOPER_MODE))
    }

    @Test
    fun shareAchievementsIncludesTheUsernameOnlyWhenAsked() {
        show(SettingsPage.ACHIEVEMENTS)
        compose.onNodeWithText("Share all").tap()
        compose.onNodeWithText("Share").tap()
        val plain = shadowOf(context).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        compose.onNodeWithText("Share all").tap()
        compose.onNode(isToggleable()).tap()
        compose.onNodeWithText("Share").tap()
        val named = shadowOf(context).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val state = viewModel.achievementState.value
        assertEquals(com.dralato.app.util.AchievementShareCode.generateUrl(state, null), plain)
        assertEquals(com.dralato.app.util.AchievementShareCode.generateUrl(state, "me"), named)
        assertNotEquals(plain, named)
    }

    @Test
    fun totpSecretAndPinChecks() {
        val manager = AppLockManager(context, viewModel.statsManager, viewModel.achievementManager)
        val secret = manager.generateTotpSecret()
        val step = System.currentTimeMillis() / 1000 / 30
        assertTrue(manager.verifyTotpCode(secret, AppLockManager.totpCode(secret, step)))
        assertFalse(manager.verifyTotpCode(secret, AppLockManager.totpCode(secret, step - 10)))
        prefs.setupPinLock(manager.hashPin("1234"))
        prefs.setupDuressPin(manager.hashPin("5678"))
        assertTrue(manager.matchesPin("1234"))
        assertFalse(manager.matchesPin("5678"))
        assertFalse(manager.wasDuressTriggered())
        assertNotNull(prefs.getDuressHash())
    }

    @Test
    fun biometricStatusFollowsTheBiometricManager() {
        val shadow = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
            context.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        shadow.setCanAuthenticate(true)
        assertEquals(com.dralato.app.util.BiometricStatus.AVAILABLE, biometricStatusOf(context))
        shadow.setCanAuthenticate(false)
        assertNotEquals(com.dralato.app.util.BiometricStatus.AVAILABLE, biometricStatusOf(context))
    }
}
