package com.dralato.app.game

import com.dralato.app.database.GameResult

/**
 * Moves and states are plain strings so each game defines its own encoding.
 */
interface GameLogic {
    /** Returns the new game state string after applying a move, or null if the move is invalid. */
    fun applyMove(currentState: String, moveData: String, isLocal: Boolean): String?

    /** Returns WIN/LOSS/DRAW result or null if the game is still in progress. */
    fun checkResult(state: String, isLocal: Boolean): GameResult?

    /** Whether the player who just moved gets another turn (default: false). */
    fun isExtraTurn(previousState: String, newState: String, isLocal: Boolean): Boolean = false
}
