/*
 * Room data access for relay_messages, whose rows are looked up by messageId and carry an
 * expiresAt time. Inserts silently skip conflicting rows, and sentToPeers accumulates as a
 * comma-joined text list. Most reads count only rows whose expiresAt is later than the current
 * time. Two deletes bound the table: one by expiry and one by oldest createdAt.
 */
package com.dralato.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RelayQueueDao {

    @Query("SELECT * FROM relay_messages WHERE messageId = :messageId")
    suspend fun getRelayMessage(messageId: String): RelayQueueEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM relay_messages WHERE messageId = :messageId)")
    suspend fun messageExists(messageId: String): Boolean

    /**
     * When IGNORE skips a conflicting row, Room returns -1 instead of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRelayMessage(message: RelayQueueEntity): Long

    @Update
    suspend fun updateRelayMessage(message: RelayQueueEntity)

    @Query("DELETE FROM relay_messages WHERE messageId = :messageId")
    suspend fun deleteRelayMessage(messageId: String)

    /**
     * Returns the number of rows changed, which is 0 when the messageId exists but its recipient
     * key differs.
     */
    @Query("UPDATE relay_messages SET deliveryConfirmed = 1 WHERE messageId = :messageId AND recipientPublicKey = :recipientPublicKey")
    suspend fun markDeliveryConfirmed(messageId: String, recipientPublicKey: String): Int

    /**
     * Starting from '', adding A gives 'A' and then adding B gives 'A,B'; there is no duplicate
     * check, so adding A again gives 'A,B,A'.
     */
    @Query("UPDATE relay_messages SET sentToPeers = CASE WHEN sentToPeers = '' THEN :peerPublicKey ELSE sentToPeers || ',' || :peerPublicKey END, updatedAt = :timestamp WHERE messageId = :messageId")
    suspend fun updateSentToPeers(messageId: String, peerPublicKey: String, timestamp: Long = System.currentTimeMillis())

    @Query("SELECT * FROM relay_messages WHERE expiresAt > :now ORDER BY priority DESC, createdAt ASC")
    suspend fun getActiveRelayMessages(now: Long = System.currentTimeMillis()): List<RelayQueueEntity>

    @Query("SELECT COUNT(*) FROM relay_messages WHERE expiresAt > :now")
    suspend fun getActiveRelayCount(now: Long = System.currentTimeMillis()): Int

    /**
     * The default now is fixed when the Flow is created, so each re-query after a table change
     * compares against that same instant.
     */
    @Query("SELECT COUNT(*) FROM relay_messages WHERE expiresAt > :now")
    fun getActiveRelayCountFlow(now: Long = System.currentTimeMillis()): Flow<Int>

    /**
     * The strict < keeps a row whose expiresAt equals the cutoff, even though the active queries
     * (> now) already leave it out.
     */
    @Query("DELETE FROM relay_messages WHERE expiresAt < :cutoff")
    suspend fun deleteExpiredMessages(cutoff: Long = System.currentTimeMillis()): Int

    /**
     * Deletes at most count rows, taking the earliest createdAt first among those created before
     * 'before', and returns how many went.
     */
    @Query("DELETE FROM relay_messages WHERE messageId IN (SELECT messageId FROM relay_messages WHERE createdAt < :before ORDER BY createdAt ASC LIMIT :count)")
    suspend fun deleteOldestMessages(count: Int, before: Long = System.currentTimeMillis()): Int

    /**
     * SUM over no rows is NULL, hence Long?; SQLite LENGTH counts characters for text and bytes
     * for blobs.
     */
    @Query("SELECT SUM(LENGTH(payload)) FROM relay_messages WHERE expiresAt > :now")
    suspend fun getTotalRelayStorageBytes(now: Long = System.currentTimeMillis()): Long?

    @Query("SELECT COUNT(*) FROM relay_messages WHERE senderPublicKey = :senderPublicKey AND expiresAt > :since")
    suspend fun getRelayCountForSender(senderPublicKey: String, since: Long = System.currentTimeMillis()): Int

    /**
     * Results are ordered newest first by createdAt.
     */
    @Query("SELECT * FROM relay_messages WHERE recipientPublicKey = :recipientPublicKey AND expiresAt > :since ORDER BY createdAt DESC")
    suspend fun getMessagesForRecipient(recipientPublicKey: String, since: Long = System.currentTimeMillis()): List<RelayQueueEntity>

    @Query("DELETE FROM relay_messages")
    suspend fun deleteAllRelayMessages()
}
