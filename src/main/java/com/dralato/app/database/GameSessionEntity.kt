/*
 * Defines the Room row for one game in game_sessions, keyed by sessionId. Status, turn and
 * counters start at their defaults, but the caller must always supply createdAt and expiresAt.
 */
package com.dralato.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "game_sessions")
data class GameSessionEntity(
    @PrimaryKey
    val sessionId: String,
    val gameType: String,
    val opponentPublicKey: String,
    val isLocalPlayerChallenger: Boolean = true,
    val gameState: String = "",
    val status: String = "PENDING",
    val result: String? = null,
    val currentTurn: String = "LOCAL",
    val moveCount: Int = 0,
    val lastMoveAt: Long = 0L,
    val createdAt: Long,
    val expiresAt: Long,
    val lastSyncedMoveCount: Int = 0
)
