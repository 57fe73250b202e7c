package com.dralato.app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.dralato.app.database.GameSessionEntity
import com.dralato.app.database.OutboxEntity
import com.dralato.app.game.DotsAndLinesGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class OutboxGamesRulesTest {

    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private fun outboxRow(createdAt: Long, scheduledSendAt: Long, fastRetryCount: Int, sentTo: String) = OutboxEntity(
        recipientPublicKey = "bob", content = "hi", sequenceNumber = 1, priority = "NORMAL",
        createdAt = createdAt, scheduledSendAt = scheduledSendAt, sentToPeerHandles = sentTo, fastRetryCount = fastRetryCount
    )

    @Test
    fun messageStatsFollowAgeDecayGroupThresholdAndStuckRule() {
        val now = System.currentTimeMillis()
        // Fresh direct message: the contact baseline of 5, no decay, 2 of 5 peers.
        val fresh = messageStatsInfo(outboxRow(now, now + 60_000, 0, "p1,p2"), null, 0)
        assertEquals(5, fresh.baseThreshold)
        assertEquals(5, fresh.currentThreshold)
        assertEquals(1.0, fresh.decayMultiplier, 1e-9)
        assertEquals(0.4f, fresh.progress, 1e-6f)
        assertEquals(0, fresh.ageDays)
        assertFalse(fresh.isStuck)

        // Three days old: 5 * 0.3 rounds down to 1 and is lifted to the floor of 2; two peers complete it.
        val old = messageStatsInfo(outboxRow(now - 3 * 86_400_000L, now - 1, 1, "p1,p2,p3"), null, 0)
        assertEquals(5, old.baseThreshold)
        assertEquals(2, old.currentThreshold)
        assertEquals(0.4, old.decayMultiplier, 1e-9)
        assertEquals(1f, old.progress, 0f)
        assertEquals(3, old.ageDays)
        assertTrue(old.isStuck)

        // A due row without a fast retry is not stuck; a group of 10 needs 7 members.
        val group = messageStatsInfo(outboxRow(now, now - 1, 0, ""), 10, 0)
        assertFalse(group.isStuck)
        assertEquals(7, group.currentThreshold)
        assertEquals(10, group.groupSize)
    }

    @Test
    fun winRateRingDrawsNoProgressArcAtZero() {
        fun arcsDrawn(progress: Float): Int {
            var arcs = 0
            val canvas = object : android.graphics.Canvas() {
                override fun drawArc(l: Float, t: Float, r: Float, b: Float, start: Float, sweep: Float, useCenter: Boolean, paint: android.graphics.Paint) {
                    arcs++
                }
            }
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(canvas), Size(100f, 100f)) {
                WinRateCardDrawScope(Color.Gray, Color.Green, mutableStateOf(progress))(this)
            }
            return arcs
        }
        assertEquals(1, arcsDrawn(0f))
        assertEquals(2, arcsDrawn(0.5f))
    }

    private fun session(gameType: String, state: String) = GameSessionEntity(
        sessionId = "s1", gameType = gameType, opponentPublicKey = "bob", gameState = state,
        status = "ACTIVE", currentTurn = "LOCAL", createdAt = 0L, expiresAt = Long.MAX_VALUE
    )

    @Test
    fun ticTacToeConfirmSendsTheCellIndexString() {
        val moves = mutableListOf<String>()
        compose.setContent {
            TicTacToeScreen(game = session("TIC_TAC_TOE", "---------"), opponentName = "Bob", onMakeMove = { moves.add(it) }, onBack = {})
        }
        // The clickable nodes are the back button, then the nine cells in row-major order.
        compose.onAllNodes(hasClickAction())[1 + 4].performClick()
        compose.onNodeWithText("Confirm move").performClick()
        compose.waitForIdle()
        assertEquals(listOf("4"), moves)
        // The selection is cleared after the move, so the button is gone.
        compose.onAllNodesWithText("Confirm move").assertCountEquals(0)
    }

    @Test
    fun dotsAndLinesConfirmSendsTheEdgeString() {
        val logic = DotsAndLinesGame.STANDARD
        val moves = mutableListOf<String>()
        compose.setContent {
            DotsAndLinesScreen(game = session("DOTS_AND_LINES", logic.initialState), opponentName = "Bob", onMakeMove = { moves.add(it) }, onBack = {})
        }
        // The board is a canvas without semantics: it sits 20dp under the status line, centred, at
        // most 320dp wide within the 24dp side padding; edges lie on a grid inset by 10%.
        val status = compose.onNodeWithText("Tap a line, then confirm").fetchSemanticsNode().boundsInRoot
        val rootWidth = compose.onRoot().fetchSemanticsNode().size.width.toFloat()
        val density = compose.density.density
        val board = minOf(320f * density, rootWidth - 48f * density)
        val left = (rootWidth - board) / 2
        val top = status.bottom + 20f * density
        val cell = board * 0.8f / logic.boxCols
        // Midpoint of the horizontal edge in dot row 1, box column 1.
        val tap = Offset(left + board * 0.1f + 1.5f * cell, top + board * 0.1f + cell)
        compose.onRoot().performTouchInput { click(tap) }
        compose.onNodeWithText("Confirm Move").performClick()
        compose.waitForIdle()
        assertEquals(listOf(logic.hEdgeIndex(1, 1).toString()), moves)
    }
}
