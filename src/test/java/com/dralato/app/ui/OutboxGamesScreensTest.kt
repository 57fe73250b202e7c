package com.dralato.app.ui

import android.content.Context
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.DralatoApplication
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GameSessionEntity
import com.dralato.app.database.OutboxEntity
import com.dralato.app.game.DotsAndLinesGame
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.util.StatKey
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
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
 * The Outbox tab, the Games tab and the game history composed with the merged view model, built as the
 * app builds it (signed username, then DralatoViewModel.create) over the app's database.
 * Needs the back end (the Wi-Fi Aware radio stand-in, work-testing for the relay).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [ShadowWifiAwareRadio::class])
class OutboxGamesScreensTest {

    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private lateinit var context: Context
    private lateinit var vm: DralatoViewModel
    private lateinit var repo: DralatoRepository

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        DralatoApplication.clearServices()
        runBlocking(Dispatchers.IO) { DralatoDatabase.getDatabase(context).clearAllTables() }
        val crypto = CryptographyManager(context)
        UserPreferences(context).setUsernameAndSignature("alice", crypto.signMessage("alice"))
        vm = DralatoViewModel.create(context)
        repo = DralatoApplication.getServices()!!.repository
        // The outbox timer stays off so queued rows can be read back as they were queued.
        DralatoApplication.getServices()!!.outboxService.stop()
    }

    @After
    fun tearDown() = DralatoApplication.clearServices()

    private fun contact(name: String): ContactEntity = runBlocking {
        val now = System.currentTimeMillis()
        ContactEntity("key-$name", name, "sig-$name", now, now).also { repo.saveContact(it) }
    }

    private fun queued(): List<OutboxEntity> = runBlocking { repo.getQueuedMessages().first() }

    /** Every row waiting to be sent; the Outbox list (queued()) shows only plain messages. */
    private fun toSend(): List<OutboxEntity> = runBlocking { repo.getMessagesToSend() }

    private fun insertOutbox(row: OutboxEntity): Long = runBlocking { DralatoDatabase.getDatabase(context).outboxDao().insertOutboxMessage(row) }

    private fun outboxRow(recipient: String, text: String, status: String = "QUEUED", expiresAt: Long = 0L): OutboxEntity {
        val now = System.currentTimeMillis()
        return OutboxEntity(recipientPublicKey = recipient, content = text, sequenceNumber = 1, priority = "NORMAL",
            createdAt = now, scheduledSendAt = now + 3_600_000L, status = status, expiresAt = expiresAt)
    }

    /** Waits for work the view model launched; the test runs on the main thread, so the main looper is run while waiting. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // ── Outbox ───────────────────────────────────────────────────────────────

    @Test
    fun queuedMessageShowsItsRecipientAndDeleteRemovesIt() {
        val bob = contact("bob")
        insertOutbox(outboxRow(bob.publicKey, "hello"))
        compose.setContent { OutboxScreen(vm, tipsEnabled = false, isAppLocked = false) }
        waitForText("bob")
        compose.onNodeWithText("hello").assertExists()
        compose.onNodeWithContentDescription("Delete").performClick()
        waitFor { queued().isEmpty() }
        waitFor { compose.onAllNodesWithText("hello").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun expiredMessageIsListedAndRetryQueuesItAgain() {
        val bob = contact("bob")
        insertOutbox(outboxRow(bob.publicKey, "lost", status = "EXPIRED"))
        compose.setContent { OutboxScreen(vm, tipsEnabled = false, isAppLocked = false) }
        waitForText("LOST IN THE VOID — 1")
        compose.onNodeWithText("Retry").performClick()
        waitFor { queued().any { it.content == "lost" } }
        waitFor { compose.onAllNodesWithText("LOST IN THE VOID — 1").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun stopAsksFirstAndStartResumes() {
        vm.startQueue()
        compose.setContent { OutboxScreen(vm, tipsEnabled = false, isAppLocked = false) }
        compose.onNodeWithText("Stop queue").performClick()
        compose.onNodeWithText("Stop queue?").assertExists()
        assertTrue(vm.isQueueRunning.value)
        compose.onNodeWithText("Stop").performClick()
        compose.waitForIdle()
        assertFalse(vm.isQueueRunning.value)
        compose.onNodeWithText("Start queue").performClick()
        compose.waitForIdle()
        assertTrue(vm.isQueueRunning.value)
    }

    @Test
    fun sendAllNowRunsABatch() {
        // A batch takes every row and turns one whose expiry has passed into an expired one.
        insertOutbox(outboxRow("key-nobody", "late", expiresAt = System.currentTimeMillis() - 1))
        compose.setContent { OutboxScreen(vm, tipsEnabled = false, isAppLocked = false) }
        waitForText("late")
        compose.onNodeWithText("Send all now").performClick()
        waitForText("LOST IN THE VOID — 1")
    }

    // ── Games ────────────────────────────────────────────────────────────────

    @Test
    fun challengingAContactCreatesAPendingGameAndQueuesIt() {
        val bob = contact("bob")
        compose.setContent { GamesScreen(vm) }
        compose.onNodeWithText("New Game").performClick()
        compose.onNodeWithText("Tic-Tac-Toe").performClick()
        waitForText("bob")
        compose.onNodeWithText("bob").performClick()
        waitFor { toSend().any { it.messageType == "GAME" } }
        val game = runBlocking { repo.getActiveGamesWithOpponent(bob.publicKey) }.single()
        assertEquals("PENDING", game.status)
        assertEquals("TIC_TAC_TOE", game.gameType)
    }

    private fun activeGame(gameType: String, state: String) = runBlocking {
        val now = System.currentTimeMillis()
        GameSessionEntity(sessionId = "g1", gameType = gameType, opponentPublicKey = contact("bob").publicKey,
            gameState = state, status = "ACTIVE", currentTurn = "LOCAL", createdAt = now, expiresAt = now + 86_400_000L)
            .also { repo.saveGame(it) }
    }

    @Test
    fun confirmedCellIsPlayedAndSent() {
        activeGame("TIC_TAC_TOE", "---------")
        compose.setContent { GamesScreen(vm) }
        waitForText("Your turn")
        compose.onNodeWithText("Your turn").performClick()
        waitForText("Tap a cell, then confirm")
        // The clickable nodes are the back button, then the nine cells in row-major order.
        compose.onAllNodes(hasClickAction())[1 + 4].performClick()
        compose.onNodeWithText("Confirm move").performClick()
        waitFor { runBlocking { repo.getGame("g1")!!.gameState[4] != '-' } }
        waitFor { toSend().any { it.messageType == "GAME" } }
        compose.onAllNodesWithText("Confirm move").assertCountEquals(0)
    }

    @Test
    fun confirmedEdgeIsPlayedAndSent() {
        val logic = DotsAndLinesGame.STANDARD
        activeGame("DOTS_AND_LINES", logic.initialState)
        compose.setContent { GamesScreen(vm) }
        waitForText("Your turn")
        compose.onNodeWithText("Your turn").performClick()
        waitForText("Tap a line, then confirm")
        val status = compose.onNodeWithText("Tap a line, then confirm").fetchSemanticsNode().boundsInRoot
        val rootWidth = compose.onRoot().fetchSemanticsNode().size.width.toFloat()
        val density = compose.density.density
        val board = minOf(320f * density, rootWidth - 48f * density)
        val cell = board * 0.8f / logic.boxCols
        val left = (rootWidth - board) / 2
        val top = status.bottom + 20f * density
        compose.onRoot().performTouchInput { click(Offset(left + board * 0.1f + 1.5f * cell, top + board * 0.1f + cell)) }
        compose.onNodeWithText("Confirm Move").performClick()
        waitFor { runBlocking { logic.isEdgeDrawn(repo.getGame("g1")!!.gameState, logic.hEdgeIndex(1, 1)) } }
        waitFor { toSend().any { it.messageType == "GAME" } }
    }

    // ── History ──────────────────────────────────────────────────────────────

    private fun finished(id: String, type: String, result: String) = runBlocking {
        val now = System.currentTimeMillis()
        repo.saveGame(GameSessionEntity(sessionId = id, gameType = type, opponentPublicKey = "key-bob", status = "COMPLETED",
            result = result, createdAt = now, expiresAt = now, lastMoveAt = now))
    }

    @Test
    fun historyFiltersByTypeAndShowsTheRecord() {
        contact("bob")
        finished("h1", "TIC_TAC_TOE", "WIN")
        finished("h2", "DOTS_AND_LINES", "LOSS")
        mapOf(StatKey.GAMES_PLAYED to 4L, StatKey.GAMES_WON to 3L, StatKey.GAMES_LOST to 1L, StatKey.GAMES_DRAWN to 0L,
            StatKey.GAME_WIN_STREAK to 2L, StatKey.GAME_BEST_WIN_STREAK to 5L).forEach { (k, v) -> vm.statsManager.set(k, v) }
        compose.setContent { GameHistoryScreen(vm, onBack = {}) }
        waitForText("Won")
        compose.onNodeWithText("Lost").assertExists()
        compose.onNodeWithText("75%").assertExists()
        compose.onNodeWithText("4 games played").assertExists()
        compose.onNodeWithText("Current streak: 2").assertExists()
        compose.onNodeWithText("Best streak: 5").assertExists()
        compose.onNodeWithText("Wins").assertExists()
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("Dots & Lines").performClick()
        waitFor { compose.onAllNodesWithText("Won").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Lost").assertExists()
        compose.onNodeWithText("All Games").performClick()
        waitForText("Won")
    }

    @Test
    fun historyWithoutFinishedGamesShowsTheEmptyLine() {
        compose.setContent { GameHistoryScreen(vm, onBack = {}) }
        waitForText("No finished games yet")
        compose.onNodeWithText("0%").assertExists()
    }
}
