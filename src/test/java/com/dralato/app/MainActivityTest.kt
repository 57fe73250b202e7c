package com.dralato.app

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.backup.EncryptedBackup
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.notifications.MessageNotificationManager
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.relay.OvernightRelayHubMonitor
import com.dralato.app.relay.Phone
import com.dralato.app.relay.settle
import com.dralato.app.service.RelayForegroundService
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.stubs.WifiAwareAir
import com.dralato.app.ui.DralatoViewModel
import com.dralato.app.ui.IntruderPhotosScreen
import com.dralato.app.ui.theme.ColorKt
import com.dralato.app.ui.theme.DralatoTheme
import com.dralato.app.util.AchievementManager
import com.dralato.app.util.AppLockManager
import com.dralato.app.util.BackupFileManager
import com.dralato.app.util.IntruderPhotoManager
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * The app's start as a user meets it: MainActivity through DralatoApplication, onboarding, the
 * shell, app lock, screenshot blocking and theme.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiAwareRadio::class])
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = UserPreferences(context)
    private val tabs = listOf("Messages", "Contacts", "Outbox", "Games", "Settings")

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        DralatoApplication.clearServices()
        WifiAwareAir.reset()
        runBlocking(Dispatchers.IO) { DralatoDatabase.getDatabase(context).clearAllTables() }
    }

    @After
    fun tearDown() = DralatoApplication.clearServices()

    private fun wifiAware(supported: Boolean) =
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, supported)

    private fun onboarded(name: String = "alice") {
        prefs.setUsernameAndSignature(name, CryptographyManager(context).signMessage(name))
        prefs.setOnboardingComplete(true)
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent)

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls the settings list to [t] and clicks it through its semantics action. */
    private fun tap(t: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t))
        compose.onNodeWithText(t).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Toggles the switch whose row holds [label]. */
    private fun toggle(label: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText(label)))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun hashPin(pin: String) =
        AchievementManager(context).let { AppLockManager(context, StatsManager(context, it), it).hashPin(pin) }

    private fun lockWithPin(pin: String) = prefs.setupPinLock(hashPin(pin))

    private fun enterPin(pin: String) {
        compose.onNodeWithText("PIN").performTextInput(pin)
        compose.onNodeWithText("Unlock").performClick()
        compose.waitForIdle()
    }

    @Test
    fun firstStartRunsOnboardingIntoTheTabs() {
        wifiAware(true)
        launch().use { scenario ->
            compose.onNodeWithText("Username").performTextInput("alice")
            compose.onNodeWithText("Next").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Grant Permissions").performClick()
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
                assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS)))
            }
            shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            compose.onNodeWithText("Finish").performClick()
            waitFor("Settings")
            val reached = tabs.filter { shown(it) }
            println("Reached the main tabs: ${reached.joinToString()}")
            assertEquals(tabs, reached)
        }
        val crypto = CryptographyManager(context)
        assertEquals("alice", prefs.getUsername())
        assertTrue(crypto.verifySignature("alice", prefs.getUsernameSignature()!!, crypto.getPublicKeyString()))
        assertNotNull(DralatoApplication.getServices())
    }

    @Test
    fun onboardingBranches() {
        wifiAware(false)
        launch().use {
            // Without Wi-Fi Aware the unsupported page comes first.
            compose.onNodeWithText("Continue Anyway").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Next").performClick()
            compose.waitForIdle()
            // A blank name does not finish.
            compose.onNodeWithText("Finish").performClick()
            compose.waitForIdle()
            assertTrue(shown("Finish"))
            assertFalse(prefs.isOnboardingComplete())
        }
    }

    @Test
    fun replayOnboardingKeepsTheName() {
        onboarded("bob")
        launch().use {
            waitFor("Settings")
            compose.onNodeWithText("Settings").performClick()
            tap("Advanced")
            tap("Replay Onboarding")
            waitFor("Next")
            compose.onNodeWithText("Next").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Finish").performClick()
            waitFor("Messages")
        }
        assertEquals("bob", prefs.getUsername())
    }

    @Test
    fun backOnAPageOpenedFromASettingsPageReturnsToThatPage() {
        onboarded()
        launch().use { scenario ->
            waitFor("Settings")
            compose.onNodeWithText("Settings").performClick()
            tap("Backup & Restore")
            tap("Create or restore a backup")
            assertFalse(shown("Create or restore a backup"))
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Create or restore a backup")
        }
    }

    @Test
    fun laterStartGoesStraightToTheTabsAndCountsTheSession() {
        onboarded()
        launch().use { scenario ->
            waitFor("Messages")
            assertFalse(shown("Username"))
            assertTrue(StatsManager(context, AchievementManager(context)).get(StatKey.INSTALL_EPOCH_DAY) > 0)
            // The paused looper moves SystemClock along with it.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        }
        assertTrue(StatsManager(context, AchievementManager(context)).get(StatKey.TOTAL_SESSION_SECONDS) > 0)
    }

    @Test
    fun launchIntentsOpenHubDisplayTurnOffAutoHubAndConsumeNotificationKeys() {
        onboarded()
        val fromNotification = Intent(context, MainActivity::class.java)
            .putExtra(OvernightRelayHubMonitor.ACTION_FROM_NOTIFICATION, true)
        launch(fromNotification).use { waitFor("Relay Hub") }

        prefs.setRelayHubModeEnabled(true)
        prefs.setRelayHubAutoEnabled(true)
        val fromLauncher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(context, MainActivity::class.java)
        launch(fromLauncher).use { waitFor("Messages") }
        assertFalse(prefs.isRelayHubModeEnabled())

        val fromMessage = Intent(context, MainActivity::class.java)
            .putExtra(MessageNotificationManager.EXTRA_CONTACT_PUBLIC_KEY, "peer-key")
        launch(fromMessage).use { scenario ->
            waitFor("Messages")
            compose.waitUntil(10_000) {
                var consumed = false
                scenario.onActivity { consumed = it.intent.getStringExtra(MessageNotificationManager.EXTRA_CONTACT_PUBLIC_KEY) == null }
                consumed
            }
        }
    }

    @Test
    fun pinLockCountsFailuresLocksOutAndNotifiesOnce() {
        onboarded()
        lockWithPin("1234")
        launch().use {
            waitFor("Unlock")
            enterPin("0000")
            assertTrue(shown("Incorrect PIN"))
            assertEquals(1, prefs.getFailedUnlockAttempts())
            repeat(4) { enterPin("0000") }
            assertTrue(prefs.isLockedOut())
            compose.onNodeWithText("Unlock").assertIsNotEnabled()
            prefs.resetFailedUnlockAttempts()
            it.recreate()
            enterPin("1234")
            waitFor("Failed Unlock Attempts")
            compose.onNodeWithText("OK").performClick()
            compose.waitForIdle()
            assertFalse(prefs.hasFailedAttemptsToNotify())
            assertFalse(shown("Unlock"))
        }
    }

    @Test
    fun lockRules() {
        onboarded()
        lockWithPin("1234")
        prefs.isLockWhenLeavingAppEnabled = true
        launch().use { scenario ->
            waitFor("Unlock")
            enterPin("1234")
            // Rotation neither locks nor unlocks.
            scenario.recreate()
            assertFalse(shown("Unlock"))
            // Leaving the app locks.
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
            waitFor("Unlock")
            enterPin("1234")
            // The LOCK_APP broadcast locks.
            context.sendBroadcast(Intent("com.dralato.app.LOCK_APP").setPackage(context.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            waitFor("Unlock")
            // Back on the lock screen sends the task back and never reaches the shell.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            assertTrue(shown("Unlock"))
        }
    }

    @Test
    fun duressPinEmptiesTheAppAndBecomesTheLockPin() {
        onboarded()
        lockWithPin("1234")
        prefs.setupDuressPin(hashPin("9999"))
        prefs.isBlockScreenshotsEnabled = true
        launch().use {
            waitFor("Unlock")
            val services = DralatoApplication.getServices()!!
            kotlinx.coroutines.runBlocking {
                services.repository.saveContact(
                    ContactEntity(publicKey = "k", name = "carol", usernameSignature = "", dateAdded = 0L, lastSeen = 0L)
                )
            }
            BackupFileManager(context).saveBackup(EncryptedBackup(salt = "s", iv = "i", encryptedData = "d", authTag = "t"))
            enterPin("9999")
            waitFor("Messages")
            kotlinx.coroutines.runBlocking { assertTrue(services.repository.getAllContacts().first().isEmpty()) }
            assertTrue(BackupFileManager(context).getAllBackups().isEmpty())
            assertEquals("alice", prefs.getUsername())
            it.onActivity { activity ->
                assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        lockWithPinKeptAfterDuress()
    }

    private fun lockWithPinKeptAfterDuress() {
        launch().use {
            waitFor("Unlock")
            // The lock stays; the duress PIN is now the lock PIN and the old one fails.
            enterPin("1234")
            assertTrue(shown("Incorrect PIN"))
            enterPin("9999")
            waitFor("Messages")
        }
    }

    @Test
    fun screenshotBlockingFollowsTheSetting() {
        onboarded()
        prefs.isBlockScreenshotsEnabled = true
        launch().use { scenario ->
            scenario.onActivity {
                assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
            }
            waitFor("Settings")
            compose.onNodeWithText("Settings").performClick()
            tap("Privacy")
            toggle("Block Screenshots")
            scenario.onActivity {
                assertEquals(0, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        assertFalse(prefs.isBlockScreenshotsEnabled)
    }

    @Test
    fun chargingInTheOvernightWindowShowsTheCountdownAndCancelDismissesTheHub() {
        onboarded()
        prefs.setOvernightRelayHubEnabled(true)
        prefs.setOvernightRelayHubEndHour(prefs.getOvernightRelayHubStartHour()) // the window spans the day
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val foreground = ActivityManager.RunningAppProcessInfo().apply {
            processName = context.packageName
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(foreground))
        launch().use {
            shadowOf(Looper.getMainLooper()).idle()
            waitFor("Overnight Relay Hub Starting...")
            compose.onNodeWithText("Cancel").performClick()
            // A countdown broadcast still queued closes at once: nothing counts down any more.
            compose.waitUntil(10_000) { !shown("Overnight Relay Hub Starting...") }
        }
        assertTrue(prefs.isRelayHubUserDismissed())
    }

    @Test
    fun themeFollowsTheChosenMode() {
        onboarded()
        launch().use { scenario ->
            waitFor("Settings")
            compose.onNodeWithText("Settings").performClick()
            tap("UI")
            compose.onNodeWithText("Dark").performClick()
            compose.waitForIdle()
            assertEquals("dark", prefs.getThemeMode())
            val primaries = mutableMapOf<String, Color>()
            RuntimeEnvironment.setQualifiers("+night")
            scenario.onActivity {
                it.setContent {
                    listOf("dark", "light", "system").forEach { mode ->
                        DralatoTheme(mode) { primaries[mode] = MaterialTheme.colorScheme.primary }
                    }
                }
            }
            compose.waitForIdle()
            assertEquals(Color(ColorKt.getPurple80().toULong()), primaries["dark"])
            assertEquals(Color(ColorKt.getPurple40().toULong()), primaries["light"])
            assertEquals(primaries["dark"], primaries["system"])
        }
    }

    @Test
    fun intruderPhotoSwitchAsksForTheCameraAndTheGalleryDeletes() {
        onboarded()
        val dir = File(context.filesDir, "intruder_photos").apply { mkdirs() }
        listOf("1", "2", "3").forEach { File(dir, "intruder_$it.jpg").writeBytes(ByteArray(4)) }
        launch().use { scenario ->
            waitFor("Settings")
            compose.onNodeWithText("Settings").performClick()
            tap("Privacy")
            toggle("Intruder Photo Capture")
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
                shadowOf(it).grantPermissions(Manifest.permission.CAMERA)
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            compose.waitForIdle()
            assertTrue(prefs.isIntruderPhotoEnabled())
        }
        val manager = IntruderPhotoManager(context)
        launch().use { scenario ->
            scenario.onActivity { it.setContent { IntruderPhotosScreen(manager) {} } }
            compose.onAllNodes(hasContentDescription("Delete photo"))[0].performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.waitForIdle()
            assertEquals(2, manager.getAllPhotos().size)
            compose.onNodeWithContentDescription("Delete all").performClick()
            compose.onNodeWithText("Delete All").performClick()
            compose.waitForIdle()
            assertTrue(manager.getAllPhotos().isEmpty())
            assertEquals(0, prefs.getIntruderPhotosCount())
        }
    }

    @Test
    fun openingTheAppRecreatesTheServiceNotificationOnlyWhileTheSettingIsOn() {
        onboarded()
        val service = Robolectric.buildService(RelayForegroundService::class.java,
            Intent(context, RelayForegroundService::class.java).setAction(RelayForegroundService.ACTION_START)).create().startCommand(0, 1)
        val app = shadowOf(context as android.app.Application)
        listOf(true, false).forEach { on ->
            prefs.setPersistentNotificationEnabled(on)
            app.clearStartedServices()
            launch().use { waitFor("Messages") }
            val actions = generateSequence { app.nextStartedService }.map { it.action }.toList()
            assertEquals(on, RelayForegroundService.ACTION_RECREATE_NOTIFICATION in actions)
        }
        service.destroy()
    }

    @Test
    fun theBackupReminderShowsOnStartOnlyOnceThereIsAContact() {
        onboarded()
        context.getSharedPreferences("dralato_prefs", Context.MODE_PRIVATE).edit()
            .putLong("account_created_at", System.currentTimeMillis() - 10 * 86_400_000L).apply()
        launch().use {
            waitFor("Messages")
            assertFalse(shown("Back up your account"))
        }
        runBlocking {
            DralatoApplication.getServices()!!.repository.saveContact(
                ContactEntity(publicKey = "k", name = "carol", usernameSignature = "", dateAdded = 0L, lastSeen = 0L))
        }
        launch().use { waitFor("Back up your account") }
    }

    @Test
    fun refreshNowOnAddContactListsThePhoneInRangeAgain() {
        onboarded()
        launch().use {
            waitFor("Contacts")
            WifiAwareAir.publishTestPeer(DralatoProtocol.WIFI_AWARE_SERVICE_NAME, "dave\ndave\nsig-dave\n0\nnonce".toByteArray())
            compose.onNodeWithText("Contacts").performClick()
            compose.onNodeWithContentDescription("Add Contact").performClick()
            waitFor("dave")
            compose.onNodeWithText("Refresh Now").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("dave")
        }
    }

    @Test
    fun aContactWaitingToJoinIsListedAfterRefreshInvitedAndAcceptsOnTheirPhone() {
        onboarded()
        launch().use {
            waitFor("Contacts")
            val repo = DralatoApplication.getServices()!!.repository
            val bob = Phone("bob").apply { up() }
            val bobSignature = bob.crypto.signMessage("bob")
            bob.aware.setUsernameAndSignature("bob", bobSignature)
            val bobVm = DralatoViewModel(bob.ctx, bob.repo, bob.crypto, bob.aware, bob.outbox, bob.relay, bob.prefs,
                MessageNotificationManager(bob.ctx), bob.reputation)
            val me = CryptographyManager(context).getPublicKeyString()
            runBlocking {
                bob.repo.saveContact(ContactEntity(publicKey = me, name = "alice", usernameSignature = "", dateAdded = 0L, lastSeen = 0L))
                repo.saveContact(ContactEntity(publicKey = bob.key, name = "Bob", usernameSignature = bobSignature, dateAdded = 0L, lastSeen = 0L))
                repo.saveContact(ContactEntity(publicKey = "dan-key", name = "Dan", usernameSignature = "sig-dan", dateAdded = 0L, lastSeen = 0L))
            }
            // Bob chooses Join Group on his phone.
            check(settle { bob.aware.getAllActivePeerPublicKeys().contains(me) })
            bobVm.startWaitingForGroupInvite()

            compose.onNodeWithText("Contacts").performClick()
            compose.onNodeWithContentDescription("New Group").performClick()
            compose.onNodeWithText("Create Group").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Hikers")
            compose.onNodeWithText("Create").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
            waitFor("Hikers")
            compose.onNodeWithText("Hikers").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("Add member")
            compose.onNodeWithText("Add member").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("Refresh")
            compose.onNodeWithText("Refresh").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("Bob")
            assertFalse(shown("Dan"))
            compose.onNodeWithText("Bob").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("Group invite sent to Bob")
            assertFalse(shown("Add Member"))

            assertTrue(settle { bobVm.pendingGroupInvite.value != null })
            runBlocking { bobVm.acceptGroupInvite() }
            val group = runBlocking { repo.getAllGroupChatsSync() }.single().groupPublicKey
            runBlocking {
                assertNotNull(repo.getGroupMembership(group, bob.key))
                assertEquals(setOf(me, bob.key), bob.repo.getGroupChatMembers(group).map { m -> m.memberPublicKey }.toSet())
            }
        }
    }
}
