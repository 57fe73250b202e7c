package com.dralato.app.game

import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GameResult
import com.dralato.app.database.GameSessionEntity
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import kotlinx.coroutines.flow.Flow
import java.util.UUID

class GameManager(
    private val repository: DralatoRepository,
    private val statsManager: StatsManager
) {

    /**
     * Keyed by game ID; each list holds moves already applied locally but not yet sent.
     */
    private val pendingBatchMoves = mutableMapOf<String, MutableList<String>>()

    companion object {
        private const val TAG = "GameManager"

        const val GAME_TTL_MS = 7L * 24 * 60 * 60 * 1000 // 7 days
        const val MSG_TYPE_GAME_CHALLENGE = "GAME-CHALLENGE"
        const val MSG_TYPE_GAME_ACCEPT = "GAME-ACCEPT"
        const val MSG_TYPE_GAME_DECLINE = "GAME-DECLINE"
        const val MSG_TYPE_GAME_MOVE = "GAME-MOVE"
        const val MSG_TYPE_GAME_FORFEIT = "GAME-FORFEIT"
        const val FIELD_SEP = "|"
        const val CANCEL_CHALLENGE_DELAY_MS = 60L * 60 * 1000 // 1 hour
    }

    /** Get the [GameLogic] instance for a game type. */
    private fun getGameLogic(gameType: String): GameLogic? = when (gameType) {
        "TIC_TAC_TOE" -> TicTacToeGame
        "DOTS_AND_LINES" -> DotsAndLinesGame.STANDARD
        "DOTS_AND_LINES_5X5" -> DotsAndLinesGame.LARGE
        else -> null
    }

    /** Get the initial game state for a game type. */
    private fun getInitialState(gameType: String): String = when (gameType) {
        "TIC_TAC_TOE" -> "---------"
        "DOTS_AND_LINES" -> DotsAndLinesGame.STANDARD.initialState
        "DOTS_AND_LINES_5X5" -> DotsAndLinesGame.LARGE.initialState
        else -> ""
    }

    /** Record game stats based on result. */
    private fun recordGameResult(result: GameResult) {
        statsManager.increment(StatKey.GAMES_PLAYED)

        when (result) {
            GameResult.WIN -> {
                statsManager.increment(StatKey.GAMES_WON)
                // The streak is read, incremented and written back in separate calls, so
                // concurrent results could lose an update.
                val newStreak = statsManager.get(StatKey.GAME_WIN_STREAK) + 1
                statsManager.set(StatKey.GAME_WIN_STREAK, newStreak)
                statsManager.setMax(StatKey.GAME_BEST_WIN_STREAK, newStreak)
            }
            GameResult.LOSS -> {
                statsManager.increment(StatKey.GAMES_LOST)
                statsManager.set(StatKey.GAME_WIN_STREAK, 0)
            }
            GameResult.DRAW -> {
                statsManager.increment(StatKey.GAMES_DRAWN)
                statsManager.set(StatKey.GAME_WIN_STREAK, 0)
            }
            GameResult.FORFEIT_WIN -> {
                statsManager.increment(StatKey.GAMES_WON)
                statsManager.increment(StatKey.GAMES_OPPONENT_FORFEITED)
                val newStreak = statsManager.get(StatKey.GAME_WIN_STREAK) + 1
                statsManager.set(StatKey.GAME_WIN_STREAK, newStreak)
                statsManager.setMax(StatKey.GAME_BEST_WIN_STREAK, newStreak)
            }
            GameResult.FORFEIT_LOSS -> {
                statsManager.increment(StatKey.GAMES_LOST)
                statsManager.increment(StatKey.GAMES_FORFEITED)
                statsManager.set(StatKey.GAME_WIN_STREAK, 0)
            }
            else -> { /* no stats */ }
        }
    }

    /** Whether [senderHash] is the opponent recorded for the game [gameId]. */
    private suspend fun isFromOpponent(gameId: String, senderHash: String): Boolean {
        val game = repository.getGame(gameId) ?: return false
        if (game.opponentPublicKey == senderHash) return true
        DebugLogger.w(TAG, "Ignoring game message for $gameId from non-participant ${senderHash.take(8)}")
        return false
    }

    /** Track unique opponent count. Called whenever a challenge becomes active. */
    private fun trackUniqueOpponent() {
        // Each accepted challenge counts as a potential unique opponent.
        // The stat is approximate - duplicates are possible.
        statsManager.increment(StatKey.GAME_UNIQUE_OPPONENTS)
    }

    // ==================== Challenge Flow ====================

    /**
     * Create and send a new game challenge.
     * Returns the session ID and the formatted protocol message to deliver to the opponent.
     */
    suspend fun createChallenge(gameType: String, opponent: String): Pair<String, String> {
        val gameId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        val entity = GameSessionEntity(
            sessionId = gameId,
            gameType = gameType,
            opponentPublicKey = opponent,
            isLocalPlayerChallenger = true,
            gameState = getInitialState(gameType),
            status = "PENDING",
            currentTurn = "REMOTE", // Waiting for opponent to accept
            createdAt = now,
            expiresAt = now + GAME_TTL_MS
        )
        repository.saveGame(entity)

        DebugLogger.i(TAG, "Created game challenge: $gameId ($gameType) vs ${opponent.take(8)}")

        val protocol = "$MSG_TYPE_GAME_CHALLENGE$FIELD_SEP$gameId$FIELD_SEP$gameType"
        return Pair(gameId, protocol)
    }

    /** Receive and save an incoming challenge. */
    suspend fun receiveChallenge(gameId: String, gameType: String, opponent: String) {
        // Prevent duplicate
        if (repository.getGame(gameId) != null) {
            DebugLogger.d(TAG, "Duplicate challenge received: $gameId")
            return
        }

        val now = System.currentTimeMillis()
        val entity = GameSessionEntity(
            sessionId = gameId,
            gameType = gameType,
            opponentPublicKey = opponent,
            isLocalPlayerChallenger = false,
            gameState = getInitialState(gameType),
            status = "PENDING",
            currentTurn = "LOCAL", // We need to respond
            createdAt = now,
            expiresAt = now + GAME_TTL_MS
        )
        repository.saveGame(entity)

        DebugLogger.i(TAG, "Received game challenge: $gameId ($gameType) from ${opponent.take(8)}")
    }

    /** Accept a pending challenge. Returns protocol message to send. */
    suspend fun acceptChallenge(gameId: String): String? {
        val game = repository.getGame(gameId) ?: return null
        // Only a pending challenge can be accepted; a repeated accept after the game became active
        // returns null and sends nothing.
        if (game.status != "PENDING") return null

        val updated = game.copy(
            status = "ACTIVE",
            currentTurn = "REMOTE", // Challenger moves first
            lastMoveAt = System.currentTimeMillis()
        )
        repository.updateGame(updated)

        trackUniqueOpponent()

        DebugLogger.i(TAG, "Accepted challenge: $gameId")

        return "$MSG_TYPE_GAME_ACCEPT$FIELD_SEP$gameId"
    }

    /** Handle an accept message from the opponent. */
    suspend fun handleChallengeAccepted(gameId: String) {
        val game = repository.getGame(gameId) ?: return
        // A repeated accept message is ignored once the game is no longer pending, so unique
        // opponents are not counted twice.
        if (game.status != "PENDING") return

        val updated = game.copy(
            status = "ACTIVE",
            currentTurn = "LOCAL", // We move first
            lastMoveAt = System.currentTimeMillis()
        )
        repository.updateGame(updated)

        trackUniqueOpponent()

        DebugLogger.i(TAG, "Challenge accepted by opponent: $gameId")
    }

    /** Decline a pending challenge. Returns protocol message to send. */
    suspend fun declineChallenge(gameId: String): String? {
        val game = repository.getGame(gameId) ?: return null
        if (game.status != "PENDING") return null

        val updated = game.copy(status = "DECLINED")
        repository.updateGame(updated)

        DebugLogger.i(TAG, "Declined challenge: $gameId")
        return "$MSG_TYPE_GAME_DECLINE$FIELD_SEP$gameId"
    }

    /** Handle a decline message from the opponent. */
    suspend fun handleChallengeDeclined(gameId: String) {
        val game = repository.getGame(gameId) ?: return
        if (game.status != "PENDING") return

        val updated = game.copy(status = "DECLINED")
        repository.updateGame(updated)

        DebugLogger.i(TAG, "Challenge declined by opponent: $gameId")
    }

    /**
     * Cancel a sent challenge (challenger side only, after 1 hour wait).
     * Returns protocol message to notify recipient.
     */
    suspend fun cancelChallenge(gameId: String): String? {
        val game = repository.getGame(gameId) ?: return null
        if (game.status != "PENDING") return null
        if (!game.isLocalPlayerChallenger) return null

        // The wait is measured from creation time. Example: created 50 minutes ago, elapsed is
        // below the one-hour limit and null is returned.
        val elapsed = System.currentTimeMillis() - game.createdAt
        if (elapsed < CANCEL_CHALLENGE_DELAY_MS) return null // Too early

        val updated = game.copy(status = "DECLINED")
        repository.updateGame(updated)

        DebugLogger.i(TAG, "Cancelled sent challenge: $gameId (after ${elapsed / 1000}s)")

        // Reuse the DECLINE protocol message to notify the recipient
        return "$MSG_TYPE_GAME_DECLINE$FIELD_SEP$gameId"
    }

    // ==================== Move Processing ====================

    /**
     * Make a move in an active game.
     * Returns the protocol message to send, or null if invalid/not our turn.
     * If the move triggers an extra turn, returns null (batching continues).
     */
    suspend fun makeMove(gameId: String, move: String): String? {
        val game = repository.getGame(gameId) ?: return null
        if (game.status != "ACTIVE") return null
        if (game.currentTurn != "LOCAL") return null

        val logic = getGameLogic(game.gameType) ?: return null
        val isChallenger = game.isLocalPlayerChallenger

        // Apply the move
        val newState = logic.applyMove(game.gameState, move, isChallenger) ?: return null
        val now = System.currentTimeMillis()
        val newMoveCount = game.moveCount + 1

        // Check if game ended
        val result = logic.checkResult(newState, isChallenger)

        // Check for extra turn
        val hasExtraTurn = result == null && logic.isExtraTurn(game.gameState, newState, isChallenger)

        // Accumulate moves in batch
        val batchMoves = pendingBatchMoves.getOrPut(gameId) { mutableListOf() }
        batchMoves.add(move)

        if (hasExtraTurn) {
            // Don't send yet - keep batching
            val updated = game.copy(
                gameState = newState,
                currentTurn = "LOCAL", // Still our turn!
                moveCount = newMoveCount,
                lastMoveAt = now
            )
            repository.updateGame(updated)

            DebugLogger.d(TAG, "Extra turn in $gameId: $move (move #$newMoveCount, batch: ${batchMoves.size})")
            return null
        }

        // Flush batched moves
        val batch = batchMoves.toList()
        // The batch is removed before saving so the next local turn starts a fresh list.
        pendingBatchMoves.remove(gameId)
        val movesField = batch.joinToString(",")

        val updated = if (result != null) {
            game.copy(
                gameState = newState,
                status = "COMPLETED",
                result = result.name,
                currentTurn = "REMOTE",
                moveCount = newMoveCount,
                lastMoveAt = now
            )
        } else {
            game.copy(
                gameState = newState,
                currentTurn = "REMOTE", // Not our turn anymore
                moveCount = newMoveCount,
                lastMoveAt = now
            )
        }
        repository.updateGame(updated)

        // Record stats if game ended
        if (result != null) {
            recordGameResult(result)
        }

        // The move number sent is the total after the whole batch, which the receiver stores as
        // its moveCount. Example: count 4 and a batch of three moves gives number 7 with three
        // moves in the last field.
        val message = "$MSG_TYPE_GAME_MOVE$FIELD_SEP$gameId$FIELD_SEP$newMoveCount$FIELD_SEP$movesField"

        DebugLogger.d(TAG, "Move sent in $gameId: $movesField (move #$newMoveCount)")

        return message
    }

    /**
     * Receive and process moves from the opponent.
     * Deduplicates using move count - ignores moves <= current count.
     */
    suspend fun receiveMove(gameId: String, moveNumber: Int, movesField: String) {
        val game = repository.getGame(gameId) ?: return
        if (game.status != "ACTIVE") return

        // Deduplicate - ignore already-applied moves
        if (moveNumber <= game.moveCount) {
            DebugLogger.d(TAG, "Duplicate move ignored: $gameId move $moveNumber (have ${game.moveCount})")
            return
        }

        val logic = getGameLogic(game.gameType) ?: return
        val opponentIsChallenger = !game.isLocalPlayerChallenger

        // Apply each move in the batch
        val individualMoves = movesField.split(",")
        var currentState = game.gameState
        var lastValidState = currentState
        for (move in individualMoves) {
            val newState = logic.applyMove(currentState, move, opponentIsChallenger)
            if (newState == null) {
                DebugLogger.w(TAG, "Invalid move in batch: $gameId move '$move'")
                return
            }
            // lastValidState trails currentState by one move, so after the loop it holds the state
            // before the final move of the batch; isExtraTurn below judges only that final move,
            // matching how makeMove decides whether to keep batching.
            lastValidState = currentState
            currentState = newState
        }

        val now = System.currentTimeMillis()
        // The result is evaluated from the local player's side (isLocalPlayerChallenger, not
        // opponentIsChallenger), so a WIN here means the local player won and feeds
        // recordGameResult directly.
        val result = logic.checkResult(currentState, game.isLocalPlayerChallenger)
        val opponentHasExtraTurn = result == null && logic.isExtraTurn(
            lastValidState, currentState, opponentIsChallenger
        )

        val updated = if (result != null) {
            game.copy(
                gameState = currentState,
                status = "COMPLETED",
                result = result.name,
                currentTurn = "LOCAL", // End state
                moveCount = moveNumber,
                lastMoveAt = now
            )
        } else {
            game.copy(
                gameState = currentState,
                currentTurn = if (opponentHasExtraTurn) "REMOTE" else "LOCAL",
                moveCount = moveNumber,
                lastMoveAt = now
            )
        }
        repository.updateGame(updated)

        // Record stats if game ended
        if (result != null) {
            recordGameResult(result)
        }

        DebugLogger.d(TAG, "Received ${individualMoves.size} move(s) in $gameId: $movesField (move #$moveNumber)")
    }

    // ==================== Forfeit ====================

    /** Forfeit an active game. Returns protocol message to send. */
    suspend fun forfeit(gameId: String): String? {
        // Cleared first so unsent extra-turn moves are dropped even when the game is missing or no
        // longer active.
        pendingBatchMoves.remove(gameId) // Discard any pending batch

        val game = repository.getGame(gameId) ?: return null
        if (game.status != "ACTIVE") return null

        val updated = game.copy(
            status = "FORFEIT",
            result = GameResult.FORFEIT_LOSS.name
        )
        repository.updateGame(updated)

        // Stats are updated here directly rather than through recordGameResult.
        statsManager.increment(StatKey.GAMES_PLAYED)
        statsManager.increment(StatKey.GAMES_LOST)
        statsManager.increment(StatKey.GAMES_FORFEITED)
        statsManager.set(StatKey.GAME_WIN_STREAK, 0)

        DebugLogger.i(TAG, "Forfeited game: $gameId")
        return "$MSG_TYPE_GAME_FORFEIT$FIELD_SEP$gameId"
    }

    /** Handle a forfeit message from the opponent. */
    suspend fun handleOpponentForfeit(gameId: String) {
        val game = repository.getGame(gameId) ?: return
        if (game.status != "ACTIVE") return

        val updated = game.copy(
            status = "FORFEIT",
            result = GameResult.FORFEIT_WIN.name
        )
        repository.updateGame(updated)

        // Like forfeit, this updates counters directly.
        statsManager.increment(StatKey.GAMES_PLAYED)
        statsManager.increment(StatKey.GAMES_WON)
        statsManager.increment(StatKey.GAMES_OPPONENT_FORFEITED)
        val newStreak = statsManager.get(StatKey.GAME_WIN_STREAK) + 1
        statsManager.set(StatKey.GAME_WIN_STREAK, newStreak)
        statsManager.setMax(StatKey.GAME_BEST_WIN_STREAK, newStreak)

        DebugLogger.i(TAG, "Opponent forfeited game: $gameId")
    }

    // ==================== Queries ====================

    fun getAllGames(): Flow<List<GameSessionEntity>> = repository.getAllGames()

    fun getActiveGames(): Flow<List<GameSessionEntity>> = repository.getActiveGames()

    fun getGameFlow(sessionId: String): Flow<GameSessionEntity?> = repository.getGameFlow(sessionId)

    fun getPendingMoveCount(): Flow<Int> = repository.getPendingGameMoveCount()

    /** Delete a game session */
    suspend fun deleteGame(gameId: String) {
        repository.deleteGame(gameId)
    }

    // ==================== Expiry ====================

    /** Expire timed-out games and count them in the stats. */
    suspend fun expireTimedOutGames() {
        // The repository returns how many sessions it expired; zero leaves the stats untouched.
        val expired = repository.expireTimedOutGames()
        if (expired > 0) {
            statsManager.increment(StatKey.GAMES_EXPIRED, expired.toLong())
            DebugLogger.i(TAG, "Expired $expired timed-out games")
        }
    }

    // ==================== Message Handling ====================

    /**
     * Handle a game protocol message from the opponent.
     * Returns true if the message was a game message and was handled.
     */
    suspend fun handleGameMessage(content: String, senderHash: String): Boolean {
        // The separator splits every field, so a game type or move containing "|" would shift the
        // fields after it.
        val parts = content.split(FIELD_SEP)
        if (parts.isEmpty()) return false

        return when (parts[0]) {
            MSG_TYPE_GAME_CHALLENGE -> {
                if (parts.size < 3) return false
                // The sender becomes the opponent of the new session, which is what later messages
                // for this game are checked against.
                receiveChallenge(parts[1], parts[2], senderHash)
                true
            }
            MSG_TYPE_GAME_ACCEPT -> {
                if (parts.size < 2) return false
                // Every message type except a challenge is applied only when the sender matches
                // the stored opponent; a message for an unknown game or from anyone else still
                // returns true, so it is treated as a handled game message and goes no further.
                if (isFromOpponent(parts[1], senderHash)) handleChallengeAccepted(parts[1])
                true
            }
            MSG_TYPE_GAME_DECLINE -> {
                if (parts.size < 2) return false
                if (isFromOpponent(parts[1], senderHash)) handleChallengeDeclined(parts[1])
                true
            }
            MSG_TYPE_GAME_MOVE -> {
                if (parts.size < 4) return false
                // A non-numeric move number makes the whole message count as not handled.
                val moveNumber = parts[2].toIntOrNull() ?: return false
                if (isFromOpponent(parts[1], senderHash)) receiveMove(parts[1], moveNumber, parts[3])
                true
            }
            MSG_TYPE_GAME_FORFEIT -> {
                if (parts.size < 2) return false
                if (isFromOpponent(parts[1], senderHash)) handleOpponentForfeit(parts[1])
                true
            }
            else -> false
        }
    }

    /** Check if a message is a game protocol message. */
    fun isGameMessage(content: String): Boolean {
        // Only the prefix is checked, so a message can pass here and still be rejected by
        // handleGameMessage for missing fields.
        return content.startsWith(MSG_TYPE_GAME_CHALLENGE) ||
                content.startsWith(MSG_TYPE_GAME_ACCEPT) ||
                content.startsWith(MSG_TYPE_GAME_DECLINE) ||
                content.startsWith(MSG_TYPE_GAME_MOVE) ||
                content.startsWith(MSG_TYPE_GAME_FORFEIT)
    }
}
