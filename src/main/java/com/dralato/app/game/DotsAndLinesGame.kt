/*
 * Implements dots and boxes as a pure state machine over strings. Each move names one edge index,
 * and applyMove draws that edge and stamps every box it closes with the mover's mark. The other
 * methods read the same string back, so parseState, boxEdges and the readers must agree on the
 * index layout below. No state is kept between calls: the caller passes the previous string each
 * time, asks isExtraTurn after applyMove to decide who moves next, and asks checkResult to see
 * whether the game is over.
 */
package com.dralato.app.game

import com.dralato.app.database.GameResult

class DotsAndLinesGame(
    val dotRows: Int,
    val dotCols: Int,
) : GameLogic {

    companion object {
        const val GAME_TYPE = "DOTS_AND_LINES"
        const val GAME_TYPE_5X5 = "DOTS_AND_LINES_5X5"

        /**
         * Any type string other than the 5x5 one, GAME_TYPE included, falls back to the 4x4 board.
         */
        fun forGameType(gameType: String): DotsAndLinesGame = when (gameType) {
            GAME_TYPE_5X5 -> LARGE
            else -> STANDARD
        }

        /**
         * Sizes count dots, so the 4x4 board has 3x3 = 9 boxes and the 5x5 board has 16.
         */
        val STANDARD = DotsAndLinesGame(4, 4)
        val LARGE = DotsAndLinesGame(5, 5)
    }

    val boxRows = dotRows - 1
    val boxCols = dotCols - 1

    /**
     * Encoding:
     * Horizontal edges: index = row * boxCols + col
     *   - row in 0..dotRows-1, col in 0..boxCols-1
     *   - Edge between dots (row, col) and (row, col+1)
     *   - Total horizontal edges = dotRows * boxCols
     * Vertical edges: index = hCount + row * dotCols + col
     *   - row in 0..boxRows-1, col in 0..dotCols-1
     *   - Edge between dots (row, col) and (row+1, col)
     *   - Total vertical edges = boxRows * dotCols
     * Box index: row * boxCols + col
     *
     * State format: "<edges: '0'+ or '1'+, length totalEdges>|<boxes: '-','A','C', length totalBoxes>"
     */
    val hEdgeCount = dotRows * boxCols
    /**
     * On the 4x4 board this is 4*3 + 12 = 24 edges, which gives a state string of 24 + 1 + 9 = 34
     * characters.
     */
    val totalEdges = dotCols * boxRows + hEdgeCount
    val totalBoxes = boxRows * boxCols

    fun hEdgeIndex(row: Int, col: Int): Int = row * boxCols + col

    /**
     * Vertical edges follow all horizontal ones. On the 4x4 board hEdgeCount is 12, so
     * vEdgeIndex(0, 0) is 12 and vEdgeIndex(2, 3) is 23, the last of 24 edges.
     */
    fun vEdgeIndex(row: Int, col: Int): Int = row * dotCols + hEdgeCount + col

    /**
     * A box's bottom edge is the top edge of the box below it, and its right edge is the left edge
     * of the box to its right, so neighbouring boxes share edge indices.
     */
    private fun boxEdges(row: Int, col: Int): IntArray = intArrayOf(
        hEdgeIndex(row, col),       // top
        hEdgeIndex(row + 1, col),   // bottom
        vEdgeIndex(row, col),       // left
        vEdgeIndex(row, col + 1),   // right
    )

    val initialState: String =
        "0".repeat(totalEdges) + "|" + "-".repeat(totalBoxes)

    /**
     * Rejects the string unless the separator sits exactly at totalEdges and the box section is
     * exactly totalBoxes long; the characters themselves are not checked.
     */
    private fun parseState(state: String): Pair<CharArray, CharArray>? {
        val sepIdx = state.indexOf('|')
        if (sepIdx != totalEdges) return null
        if (state.length != totalEdges + 1 + totalBoxes) return null
        val edges = state.substring(0, sepIdx).toCharArray()
        val boxes = state.substring(sepIdx + 1).toCharArray()
        return edges to boxes
    }

    private fun encodeState(edges: CharArray, boxes: CharArray): String {
        return String(edges) + "|" + String(boxes)
    }

    /**
     * Reads the edge straight from the string; an out-of-range index or a misplaced separator
     * reads as not drawn.
     */
    fun isEdgeDrawn(state: String, edgeIdx: Int): Boolean {
        val sepIdx = state.indexOf('|')
        if (sepIdx != totalEdges || edgeIdx !in 0 until totalEdges) return false
        return state[edgeIdx] == '1'
    }

    fun getBoxOwner(state: String, row: Int, col: Int): Char {
        // A state that fails to parse reports the box as unclaimed.
        val parsed = parseState(state) ?: return '-'
        return parsed.second[row * boxCols + col]
    }

    override fun applyMove(currentState: String, moveData: String, isLocal: Boolean): String? {
        val edgeIdx = moveData.toIntOrNull() ?: return null
        if (edgeIdx !in 0 until totalEdges) return null
        val parsed = parseState(currentState) ?: return null
        val edges = parsed.first
        val boxes = parsed.second
        // Drawing an edge that is already drawn is rejected, so each accepted move adds exactly
        // one edge.
        if (edges[edgeIdx] != '0') return null
        edges[edgeIdx] = '1'
        val mark = if (isLocal) 'C' else 'A'
        for (row in 0 until boxRows) {
            for (col in 0 until boxCols) {
                val boxIdx = row * boxCols + col
                // Claimed boxes keep their owner. Each unclaimed box whose four edges are now all
                // drawn takes the mark, which can be two boxes at once when both share the new
                // edge.
                if (boxes[boxIdx] != '-') continue
                val epe = boxEdges(row, col)
                if (epe.all { edges[it] == '1' }) {
                    boxes[boxIdx] = mark
                }
            }
        }
        return encodeState(edges, boxes)
    }

    /**
     * Counts the mover's boxes before and after the move, so closing one or two boxes grants
     * another turn and closing none does not.
     */
    override fun isExtraTurn(previousState: String, newState: String, isLocal: Boolean): Boolean {
        val prevParsed = parseState(previousState) ?: return false
        val prevBoxes = prevParsed.second
        val newParsed = parseState(newState) ?: return false
        val newBoxes = newParsed.second
        val localMark = if (isLocal) 'C' else 'A'
        val newLocalCount = newBoxes.count { it == localMark }
        val prevLocalCount = prevBoxes.count { it == localMark }
        return newLocalCount > prevLocalCount
    }

    override fun checkResult(state: String, isLocal: Boolean): GameResult? {
        val parsed = parseState(state) ?: return null
        val boxes = parsed.second
        // The game ends only when no box is unclaimed. On the 4x4 board the 9 boxes cannot split
        // evenly, while on the 5x5 board 8 to 8 is a draw.
        if (boxes.any { it == '-' }) return null
        val cCount = boxes.count { it == 'C' }
        val aCount = boxes.count { it == 'A' }
        return when {
            cCount > aCount -> if (isLocal) GameResult.WIN else GameResult.LOSS
            aCount > cCount -> if (isLocal) GameResult.LOSS else GameResult.WIN
            else -> GameResult.DRAW
        }
    }

    /**
     * Returns the local count first and the opponent's second, or 0 to 0 for a state that does not
     * parse.
     */
    fun getScores(state: String): Pair<Int, Int> {
        val parsed = parseState(state) ?: return 0 to 0
        val boxes = parsed.second
        return boxes.count { it == 'C' } to boxes.count { it == 'A' }
    }
}
