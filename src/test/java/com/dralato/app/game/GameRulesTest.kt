package com.dralato.app.game

import com.dralato.app.database.GameResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameRulesTest {

    @Test
    fun ticTacToeGameToAWin() {
        var state = TicTacToeGame.INITIAL_STATE
        // X (local) takes the top row while O answers in the middle row.
        for ((cell, isLocal) in listOf(0 to true, 3 to false, 1 to true, 4 to false, 2 to true)) {
            assertNull(TicTacToeGame.checkResult(state, isLocal = true))
            state = TicTacToeGame.applyMove(state, cell.toString(), isLocal)!!
        }
        assertEquals("XXXOO----", state)
        assertEquals(GameResult.WIN, TicTacToeGame.checkResult(state, isLocal = true))
        assertEquals(GameResult.LOSS, TicTacToeGame.checkResult(state, isLocal = false))
        assertTrue(TicTacToeGame.getWinningLine(state)!!.contentEquals(intArrayOf(0, 1, 2)))
    }

    @Test
    fun ticTacToeRejectsOutOfTurnAndOccupiedMoves() {
        val afterX = TicTacToeGame.applyMove(TicTacToeGame.INITIAL_STATE, "4", isLocal = true)!!
        assertNull(TicTacToeGame.applyMove(afterX, "0", isLocal = true))
        assertNull(TicTacToeGame.applyMove(afterX, "4", isLocal = false))
        assertNull(TicTacToeGame.applyMove(afterX, "9", isLocal = false))
        assertEquals(GameResult.DRAW, TicTacToeGame.checkResult("XOXXOOOXX", isLocal = true))
    }

    @Test
    fun dotsAndLinesBoxCompletionGivesAnExtraTurn() {
        val game = DotsAndLinesGame.forGameType(DotsAndLinesGame.GAME_TYPE)
        var state = game.initialState
        // Three sides of the top-left box: top, bottom and left.
        for (edge in listOf(game.hEdgeIndex(0, 0), game.hEdgeIndex(1, 0), game.vEdgeIndex(0, 0))) {
            val next = game.applyMove(state, edge.toString(), isLocal = false)!!
            assertFalse(game.isExtraTurn(state, next, isLocal = false))
            state = next
        }
        val closed = game.applyMove(state, game.vEdgeIndex(0, 1).toString(), isLocal = true)!!
        assertTrue(game.isExtraTurn(state, closed, isLocal = true))
        assertEquals('C', game.getBoxOwner(closed, 0, 0))
        assertEquals(1 to 0, game.getScores(closed))
        assertNull(game.checkResult(closed, isLocal = true))
        assertNull(game.applyMove(closed, game.vEdgeIndex(0, 1).toString(), isLocal = false))
    }

    @Test
    fun dotsAndLinesOneEdgeClosesTwoBoxesAndBoardSizesDoNotMix() {
        val game = DotsAndLinesGame.STANDARD
        var state = game.initialState
        val sides = listOf(game.hEdgeIndex(0, 0), game.hEdgeIndex(1, 0), game.vEdgeIndex(0, 0),
            game.hEdgeIndex(0, 1), game.hEdgeIndex(1, 1), game.vEdgeIndex(0, 2))
        for (edge in sides) state = game.applyMove(state, edge.toString(), isLocal = false)!!
        state = game.applyMove(state, game.vEdgeIndex(0, 1).toString(), isLocal = false)!!
        assertEquals(0 to 2, game.getScores(state))
        assertEquals(DotsAndLinesGame.LARGE, DotsAndLinesGame.forGameType(DotsAndLinesGame.GAME_TYPE_5X5))
        assertNull(DotsAndLinesGame.LARGE.applyMove(game.initialState, "0", isLocal = true))
    }
}
