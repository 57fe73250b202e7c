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
        assertNull(TicTacToeGame.applyMove(afterX, "x", isLocal = false))
        assertNull(TicTacToeGame.applyMove(TicTacToeGame.INITIAL_STATE, "0", isLocal = false))
        assertEquals(GameResult.DRAW, TicTacToeGame.checkResult("XOXXOOOXX", isLocal = true))
    }

    @Test
    fun ticTacToeEveryLineWins() {
        val lines = listOf(listOf(0, 1, 2), listOf(3, 4, 5), listOf(6, 7, 8), listOf(0, 3, 6),
            listOf(1, 4, 7), listOf(2, 5, 8), listOf(0, 4, 8), listOf(2, 4, 6))
        for (line in lines) {
            val answers = (0..8).filter { it !in line }
            var state = TicTacToeGame.INITIAL_STATE
            for ((cell, isLocal) in listOf(line[0] to true, answers[0] to false, line[1] to true, answers[1] to false, line[2] to true)) {
                state = TicTacToeGame.applyMove(state, cell.toString(), isLocal)!!
            }
            assertEquals(GameResult.WIN, TicTacToeGame.checkResult(state, isLocal = true))
            assertEquals(line, TicTacToeGame.getWinningLine(state)!!.toList())
        }
    }

    @Test
    fun dotsAndLinesEndsOnlyWhenEveryBoxIsOwned() {
        for ((game, edges, boxes) in listOf(Triple(DotsAndLinesGame.forGameType(DotsAndLinesGame.GAME_TYPE), 24, 9),
            Triple(DotsAndLinesGame.forGameType(DotsAndLinesGame.GAME_TYPE_5X5), 40, 16))) {
            assertEquals(edges to boxes, game.totalEdges to game.totalBoxes)
            assertEquals(edges - 1, game.vEdgeIndex(game.boxRows - 1, game.dotCols - 1))
            var state = game.initialState
            for (edge in 0 until edges - 1) state = game.applyMove(state, edge.toString(), isLocal = true)!!
            assertNull(game.checkResult(state, isLocal = true))
            state = game.applyMove(state, (edges - 1).toString(), isLocal = false)!!
            assertEquals(boxes - 1 to 1, game.getScores(state))
            assertEquals(GameResult.WIN, game.checkResult(state, isLocal = true))
            assertEquals(GameResult.LOSS, game.checkResult(state, isLocal = false))
        }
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
