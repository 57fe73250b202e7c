/*
 * Declares the Room queries over game_sessions, where PENDING and ACTIVE count as open statuses
 * and FINISHED and EXPIRED as closed. Flow-returning reads re-emit whenever the table changes,
 * while suspend methods run once. An open game past its expiry is removed by cleanupOldGames only
 * after expireTimedOutGames has first switched it to EXPIRED, so the two are meant to run in that
 * order.
 */
package com.dralato.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GameDao {

    @Query("SELECT * FROM game_sessions WHERE status IN ('PENDING', 'ACTIVE') ORDER BY lastMoveAt DESC")
    fun getActiveGames(): Flow<List<GameSessionEntity>>

    /**
     * Only the 50 rows with the newest lastMoveAt are returned, whatever their status.
     */
    @Query("SELECT * FROM game_sessions ORDER BY lastMoveAt DESC LIMIT 50")
    fun getAllGames(): Flow<List<GameSessionEntity>>

    @Query("SELECT * FROM game_sessions WHERE sessionId = :sessionId")
    suspend fun getGame(sessionId: String): GameSessionEntity?

    @Query("SELECT * FROM game_sessions WHERE opponentPublicKey = :opponentPublicKey AND status IN ('PENDING', 'ACTIVE')")
    suspend fun getActiveGamesWithOpponent(opponentPublicKey: String): List<GameSessionEntity>

    /**
     * REPLACE means inserting an existing sessionId overwrites that whole row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGame(game: GameSessionEntity)

    /**
     * Matches on sessionId; if no row has that key, nothing is written.
     */
    @Update
    suspend fun updateGame(game: GameSessionEntity)

    @Query("DELETE FROM game_sessions WHERE sessionId = :sessionId")
    suspend fun deleteGame(sessionId: String)

    /**
     * Rows that are still PENDING or ACTIVE are never deleted here, however old their lastMoveAt
     * is.
     */
    @Query("DELETE FROM game_sessions WHERE status IN ('FINISHED', 'EXPIRED') AND lastMoveAt < :olderThan")
    suspend fun cleanupOldGames(olderThan: Long)

    /**
     * Counts only ACTIVE rows; PENDING rows are not included.
     */
    @Query("SELECT COUNT(*) FROM game_sessions WHERE status = 'ACTIVE'")
    fun getPendingMoveCount(): Flow<Int>

    /**
     * The default timestamp is taken at each call, and the Int result is the number of rows
     * changed. Example: with expiresAt 1000 and now 2000, an ACTIVE row becomes EXPIRED, while a
     * FINISHED row is left alone.
     */
    @Query("UPDATE game_sessions SET status = 'EXPIRED' WHERE expiresAt < :now AND status IN ('PENDING', 'ACTIVE')")
    suspend fun expireTimedOutGames(now: Long = System.currentTimeMillis()): Int

    @Query("DELETE FROM game_sessions")
    suspend fun deleteAllGames()

    @Query("SELECT * FROM game_sessions WHERE sessionId = :sessionId")
    fun getGameFlow(sessionId: String): Flow<GameSessionEntity?>
}
