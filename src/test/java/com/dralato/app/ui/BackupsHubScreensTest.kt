package com.dralato.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.provider.MediaStore
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.DralatoApplication
import com.dralato.app.backup.BackupResult
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.OutboxEntity
import com.dralato.app.network.TransmissionStats
import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.relay.RelayStats
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.util.AchievementId
import com.dralato.app.util.BackupFileManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The backup, gallery, reminder, peer-violation, queue-stats, debug-log and relay-hub display
 * pages composed with the merged view model over the app's database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [ShadowWifiAwareRadio::class])
class BackupsHubScreensTest {

    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private lateinit var context: Context
    private lateinit var vm: DralatoViewModel

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        DralatoApplication.clearServices()
        runBlocking(Dispatchers.IO) { DralatoDatabase.getDatabase(context).clearAllTables() }
        BackupFileManager(context).deleteAllBackups()
        val crypto = CryptographyManager(context)
        UserPreferences(context).setUsernameAndSignature("alice", crypto.signMessage("alice"))
        vm = DralatoViewModel.create(context)
        DralatoApplication.getServices()!!.outboxService.stop()
    }

    @After
    fun tearDown() = DralatoApplication.clearServices()

    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitForText(text: String, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun hasText(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private val password = "Correct1Horse"

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    // ── Backup ───────────────────────────────────────────────────────────────

    @Test
    fun backupIsCreatedSavedAndRestoredWithItsCode() {
        val content = mutableStateOf<String?>(null)
        var refreshed = 0
        compose.setContent { BackupScreen(vm, "small", {}, { refreshed++ }, {}, content.value, isAppLocked = false) }
        // A weak password is refused.
        compose.onNodeWithText("Password").performTextInput("Short1")
        compose.onNodeWithText("Confirm password").performTextInput("Short1")
        compose.onNodeWithText("Create Backup").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Confirm password").performTextClearance()

        val before = System.currentTimeMillis()
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Confirm password").performTextInput(password)
        compose.onNodeWithText("Create Backup").performClick()
        waitForText("Backup created", 60_000)
        val stored = BackupFileManager(context).getAllBackups()
        assertEquals(1, stored.size)
        assertTrue(UserPreferences(context).lastBackupTime >= before)
        assertTrue(vm.achievementManager.state.value[AchievementId.SAFE_KEEPER]?.earned == true)
        val code = texts().first { Regex("[0-9A-F]{4}(-[0-9A-F]{4}){7}").matches(it) }

        // Restore that file: a wrong code fails, the right one reports the counts.
        content.value = BackupFileManager(context).readBackupFile(stored.single())
        waitForText("Backup code")
        fun restore(withCode: String) {
            compose.onNodeWithText("Password").performTextClearance()
            compose.onNodeWithText("Password").performTextInput(password)
            compose.onNodeWithText("Backup code").performTextClearance()
            compose.onNodeWithText("Backup code").performTextInput(withCode)
            compose.onNodeWithText("Restore").performClick()
            compose.onAllNodesWithText("Restore")[1].performClick()
            waitFor(60_000) { !hasText("Working") }
        }
        restore("0000-0000-0000-0000-0000-0000-0000-0000")
        assertTrue(hasText("Failed to restore"))
        assertEquals(0, refreshed)
        restore(code)
        assertTrue(hasText("Backup restored"))
        assertTrue(hasText("Contacts: 0"))
        assertEquals(1, refreshed)
    }

    // ── Gallery ──────────────────────────────────────────────────────────────

    private fun storeBackup(): BackupFileManager.StoredBackup = runBlocking {
        val result = vm.createBackup(password, true, true) as BackupResult.Success
        BackupFileManager(context).saveBackup(result.encryptedData)
        BackupFileManager(context).getAllBackups().first()
    }

    @Test
    fun galleryListsRestoresSharesSavesAndDeletes() {
        val backup = storeBackup()
        var restored: String? = null
        compose.setContent { BackupsGalleryScreen({}, { restored = it }, isAppLocked = false) }
        compose.onNodeWithText(backup.fileName).performClick()
        compose.onNodeWithText("Restore This Backup").performClick()
        assertEquals(backup.file.readText(), restored)

        // Share from the sheet: a chooser around ACTION_SEND with a FileProvider URI.
        compose.onNodeWithText(backup.fileName).performTouchInput { longClick() }
        compose.onNodeWithText("Share").performClick()
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("${context.packageName}.fileprovider", uri.authority)

        // Save to Downloads through MediaStore.
        compose.onNodeWithText(backup.fileName).performTouchInput { longClick() }
        compose.onNodeWithText("Save to Downloads").performClick()
        waitFor { !hasText("Save to Downloads") }
        val insert = shadowOf(context.contentResolver).insertStatements.single()
        assertEquals(backup.fileName, insert.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))

        // Delete one after confirmation.
        compose.onNodeWithText(backup.fileName).performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor { !hasText(backup.fileName) }
        assertTrue(BackupFileManager(context).getAllBackups().isEmpty())
    }

    @Test
    fun deleteAllEmptiesTheGalleryAndImportAddsAFile() {
        val backup = storeBackup()
        val content = backup.file.readText()
        compose.setContent { BackupsGalleryScreen({}, {}, isAppLocked = false) }
        compose.onNodeWithText(backup.fileName).assertExists()
        // The delete-all icon is the one action without a label of its own.
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        compose.onNodeWithText("Delete All").performClick()
        waitFor { hasText("No backups yet") }
        assertTrue(BackupFileManager(context).getAllBackups().isEmpty())

        val picked = java.io.File(context.cacheDir, "picked.json").apply { writeText(content) }
        val state = mutableStateOf(emptyList<BackupFileManager.StoredBackup>())
        runBlocking { importBackupFromUri(BackupFileManager(context), context, android.net.Uri.fromFile(picked), state) }
        assertEquals(1, state.value.size)
    }

    // ── Reminder dialogs ─────────────────────────────────────────────────────

    @Test
    fun reminderDialogsCallTheirCallbacksAndStayHiddenWhileLocked() {
        val calls = mutableListOf<String>()
        val locked = mutableStateOf(true)
        compose.setContent {
            BackupReminderDialog("small", { calls += "snooze" }, { calls += "disable" }, {}, locked.value)
            RetentionWarningDialog(3, "small", { calls += "later" }, { calls += "ignore" }, {}, locked.value)
        }
        assertFalse(hasText("Remind me tomorrow"))
        locked.value = false
        compose.onNodeWithText("Remind me tomorrow").performClick()
        compose.onNodeWithText("Don't remind me").performClick()
        compose.onNodeWithText("Remind me later").performClick()
        compose.onNodeWithText("Don't warn me again").performClick()
        assertTrue(hasText("in 3 days"))
        assertEquals(listOf("snooze", "disable", "later", "ignore"), calls)
    }

    // ── Peer violations ──────────────────────────────────────────────────────

    @Test
    fun violationsAreListedUnbannedAndCleared() {
        runBlocking {
            vm.peerReputationManager.recordViolation("peer-banned-key", ViolationType.OVERSIZED_USERNAME, ViolationSeverity.CRITICAL)
            vm.peerReputationManager.recordViolation("peer-banned-key", ViolationType.OVERSIZED_USERNAME, ViolationSeverity.CRITICAL)
            vm.peerReputationManager.recordViolation("peer-warned-key", ViolationType.OVERSIZED_USERNAME, ViolationSeverity.SEVERE)
        }
        compose.setContent { PeerViolationsScreen(vm, {}, isAppLocked = false) }
        waitForText("Banned Peers (1)")
        compose.onNodeWithText("Other Violations (1)").assertExists()
        compose.onNodeWithText("Unban").performClick()
        compose.onAllNodesWithText("Unban Peer")[1].performClick()
        waitFor { !hasText("Banned Peers") }
        assertTrue(runBlocking { vm.getAllViolationRecords() }.none { it.peerPublicKey == "peer-banned-key" })

        compose.onNodeWithContentDescription("Clear All").performClick()
        compose.onNodeWithText("Clear All").performClick()
        waitFor { !hasText("Other Violations") }
        assertTrue(runBlocking { vm.getAllViolationRecords() }.isEmpty())
        assertTrue(hasText("Total violations:   0"))
    }

    // ── Queue stats ──────────────────────────────────────────────────────────

    @Test
    fun queueStatsShowTheStuckCardOnlyForStuckRows() {
        val dao = DralatoDatabase.getDatabase(context).outboxDao()
        val now = System.currentTimeMillis()
        fun row(due: Long, retries: Int) = OutboxEntity(recipientPublicKey = "key-bob", content = "hi", sequenceNumber = 1,
            priority = "NORMAL", createdAt = now, scheduledSendAt = due, fastRetryCount = retries)
        compose.setContent { DatabaseDebugScreen(vm, {}) }
        waitFor { hasText("Queued rows: 0") && hasText("Refresh Stats") }
        assertFalse(hasText("Attention Needed"))

        runBlocking {
            dao.insertOutboxMessage(row(now - 1000, 1))
            dao.insertOutboxMessage(row(now + 3_600_000, 0))
        }
        compose.onNodeWithText("Refresh Stats").performClick()
        waitFor { hasText("Queued rows: 2") }
        assertTrue(hasText("Attention Needed"))
        assertTrue(hasText("1 Stuck"))
    }

    // ── Debug log ────────────────────────────────────────────────────────────

    @Test
    fun debugLogFiltersCopiesAndClears() {
        DebugLogger.clearLog()
        DebugLogger.d("Test", "a debug line")
        DebugLogger.e("Test", "an error line")
        compose.mainClock.autoAdvance = false
        compose.setContent { DebugLogScreen(vm, {}) }
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithContentDescription("Copy device info").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Copied").assertExists()
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.isNotEmpty())
        assertTrue(vm.achievementManager.state.value[AchievementId.COPY_THAT]?.earned == true)
        compose.mainClock.advanceTimeBy(2_100)
        assertFalse(hasText("Copied"))

        compose.onNodeWithText("View Live Logs").performClick()
        compose.mainClock.advanceTimeByFrame()
        assertTrue(hasText("a debug line") && hasText("an error line"))
        compose.onNodeWithText("DEBUG").performClick()
        compose.mainClock.advanceTimeByFrame()
        assertFalse(hasText("a debug line"))
        assertTrue(hasText("an error line"))

        compose.onNodeWithContentDescription("Copy log").performClick()
        val full = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(full.contains("=== DEVICE INFO ===") && full.contains("an error line"))
        compose.onNodeWithContentDescription("Clear log").performClick()
        assertTrue(DebugLogger.entries.value.isEmpty())
    }

    // ── Relay-hub display ────────────────────────────────────────────────────

    @Test
    fun relayHubDisplayRendersEachModeAndRestoresTheWindow() {
        val prefs = UserPreferences(context)
        prefs.setOvernightKeepScreenOn(true)
        val mode = mutableStateOf<String?>(null)
        val activity = compose.activity
        // The clocks tick and the radar turns forever: frames are advanced by hand.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            mode.value?.let { current ->
                androidx.compose.runtime.key(current) {
                    OvernightDisplayScreen(RelayStats(messagesForwarded = 7), TransmissionStats(0.5, 0.75, 4, 8, 2),
                        3, setOf("k1", "k2", "k3"), {}, isAutoEnabled = true, statsManager = vm.statsManager)
                }
            }
        }
        for (m in listOf(UserPreferences.OVERNIGHT_DISPLAY_STATS, UserPreferences.OVERNIGHT_DISPLAY_DIGITAL_CLOCK,
                UserPreferences.OVERNIGHT_DISPLAY_ANALOG_CLOCK, UserPreferences.OVERNIGHT_DISPLAY_RADAR)) {
            prefs.overnightDisplayMode = m
            mode.value = m
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeBy(100)
            assertTrue(hasText("Relay Hub Active"))
            assertTrue(hasText("Started automatically (overnight)"))
        }
        assertTrue(hasText("Forwarded"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.requestedOrientation)
        mode.value = null
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(100)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }
}
