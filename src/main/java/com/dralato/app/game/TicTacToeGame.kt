/*
 * Plays tic-tac-toe on a nine-character string of 'X', 'O' and '-' laid out row by row. The local
 * player is always 'X' and the opponent is always 'O'. applyMove places one mark, and checkResult
 * then scans the eight winning lines of that same string.
 */
package com.dralato.app.game

import com.dralato.app.database.GameResult

object TicTacToeGame : GameLogic {

    const val GAME_TYPE = "TIC_TAC_TOE"
    const val INITIAL_STATE = "---------"
    const val BOARD_SIZE = 9

    /**
     * Cells run 0 to 8 row by row, so index 4 is the centre cell and sits on both diagonals.
     */
    private val WIN_LINES = listOf(
        intArrayOf(0, 1, 2), // rows
        intArrayOf(3, 4, 5),
        intArrayOf(6, 7, 8),
        intArrayOf(0, 3, 6), // columns
        intArrayOf(1, 4, 7),
        intArrayOf(2, 5, 8),
        intArrayOf(0, 4, 8), // diagonals
        intArrayOf(2, 4, 6),
    )

    private fun checkWinner(state: String, mark: Char): Boolean {
        return WIN_LINES.any { line -> line.all { state[it] == mark } }
    }

    fun getWinningLine(state: String): IntArray? {
        return WIN_LINES.firstOrNull { line ->
            val p = state[line[0]]
            // The '-' check keeps an empty line from counting as a win; the first filled line is
            // returned whichever mark fills it.
            p != '-' && p == state[line[1]] && p == state[line[2]]
        }
    }

    fun isBoardFull(state: String): Boolean = !state.contains('-')

    override fun applyMove(currentState: String, moveData: String, isLocal: Boolean): String? {
        val cellIndex = moveData.toIntOrNull() ?: return null
        if (cellIndex !in 0..8) return null
        if (currentState.length != BOARD_SIZE) return null
        if (currentState[cellIndex] != '-') return null

        val mark = if (isLocal) 'X' else 'O'
        // Because 'X' moves first, the counts decide whose turn it is. After X plays 4, xCount is
        // 1 and oCount is 0, so only O may move next.
        val xCount = currentState.count { it == 'X' }
        val oCount = currentState.count { it == 'O' }

        // Validate turn order
        if (isLocal && xCount > oCount) return null  // not our turn (we're X, opponent should move)
        if (!isLocal && oCount >= xCount) return null  // not their turn (they're O, we should move)

        val chars = currentState.toCharArray()
        chars[cellIndex] = mark
        return String(chars)
    }

    override fun checkResult(state: String, isLocal: Boolean): GameResult? {
        val xWins = checkWinner(state, 'X')
        val oWins = checkWinner(state, 'O')

        return when {
            // Results are reported from the caller's side, so an X line is a WIN when isLocal is
            // true and a LOSS otherwise.
            xWins -> if (isLocal) GameResult.WIN else GameResult.LOSS
            oWins -> if (isLocal) GameResult.LOSS else GameResult.WIN
            isBoardFull(state) -> GameResult.DRAW
            else -> null
        }
    }

    fun getLocalMark(isLocal: Boolean): Char = if (isLocal) 'X' else 'O'

    fun getOpponentMark(isLocal: Boolean): Char = if (isLocal) 'O' else 'X'
}
