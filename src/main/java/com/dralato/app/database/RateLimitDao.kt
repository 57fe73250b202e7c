/*
 * Room data access for the rate_limit_tracking table, where each recorded message adds one row.
 * Counts, row lists and the oldest timestamp all look at a trailing window that defaults to the
 * last 24 hours. Cleanup defaults to a 25-hour cutoff, so rows still inside the counting window
 * are never pruned.
 */
package com.dralato.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RateLimitDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun recordMessage(entity: RateLimitEntity)

    @Query("""
        SELECT COUNT(*) FROM rate_limit_tracking
        WHERE sender_public_key = :senderPublicKey
        AND recipient_public_key = :recipientPublicKey
        AND timestamp > :since
    """)
    /**
     * The default is computed at each call as now minus 86,400,000 ms; the strict > excludes a row
     * stamped exactly at that boundary.
     */
    suspend fun getMessageCountToRecipient(
        senderPublicKey: String,
        recipientPublicKey: String,
        since: Long = System.currentTimeMillis() - 24 * 60 * 60 * 1000
    ): Int

    @Query("""
        SELECT * FROM rate_limit_tracking
        WHERE sender_public_key = :senderPublicKey
        AND timestamp > :since
    """)
    suspend fun getRecordsForSender(
        senderPublicKey: String,
        since: Long = System.currentTimeMillis() - 24 * 60 * 60 * 1000
    ): List<RateLimitEntity>

    @Query("""
        SELECT MIN(timestamp) FROM rate_limit_tracking
        WHERE sender_public_key = :senderPublicKey
        AND recipient_public_key = :recipientPublicKey
        AND timestamp > :since
    """)
    /**
     * MIN over no matching rows yields SQL NULL, hence the nullable return when the pair has
     * nothing in the window.
     */
    suspend fun getOldestMessageTimestamp(
        senderPublicKey: String,
        recipientPublicKey: String,
        since: Long = System.currentTimeMillis() - 24 * 60 * 60 * 1000
    ): Long?

    // Removes entries older than 25 hours by default
    @Query("DELETE FROM rate_limit_tracking WHERE timestamp < :cutoff")
    suspend fun cleanupOldEntries(cutoff: Long = System.currentTimeMillis() - 25 * 60 * 60 * 1000): Int

    @Query("SELECT EXISTS(SELECT 1 FROM rate_limit_tracking WHERE message_id = :messageId)")
    suspend fun hasSeenMessage(messageId: String): Boolean

    @Query("DELETE FROM rate_limit_tracking")
    suspend fun deleteAll()
}
