package com.dralato.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    /**
     * REPLACE with an existing id deletes that row and inserts the new one. Passing id 0 lets Room
     * generate a fresh id, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOutboxMessage(outbox: OutboxEntity): Long

    @Query("SELECT * FROM outbox_messages WHERE recipientPublicKey = :recipientPublicKey ORDER BY sequenceNumber ASC")
    fun getUnsentMessagesForRecipient(recipientPublicKey: String): Flow<List<OutboxEntity>>

    /**
     * strftime('%s') gives whole seconds, so times ×1000 lose the sub-second part. A message due
     * at 12:00:00.700 is not picked until 12:00:01. Lower priority strings sort first, compared as
     * text.
     */
    @Query("SELECT * FROM outbox_messages WHERE scheduledSendAt <= strftime('%s', 'now') * 1000 AND status IN ('QUEUED', 'PENDING') ORDER BY priority ASC, createdAt ASC")
    suspend fun getMessagesToSend(): List<OutboxEntity>

    /**
     * Status is free text, so callers must pass the exact spellings the filters use, such as
     * 'QUEUED', 'PENDING', 'SENT' and 'DELIVERED'.
     */
    @Query("UPDATE outbox_messages SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    @Query("DELETE FROM outbox_messages WHERE id = :id")
    suspend fun deleteOutboxMessage(id: Long)

    // Delete all messages for a recipient
    @Query("DELETE FROM outbox_messages WHERE recipientPublicKey = :recipientPublicKey")
    suspend fun deleteOutboxMessagesForRecipient(recipientPublicKey: String)

    // Bulk cleanup of the whole outbox
    @Query("DELETE FROM outbox_messages")
    suspend fun clearAllOutboxMessages()

    // Cleanup old sent/delivered messages
    @Query("DELETE FROM outbox_messages WHERE status IN ('SENT', 'DELIVERED') AND createdAt < :olderThan")
    suspend fun cleanupSentMessages(olderThan: Long)

    @Update
    suspend fun updateOutboxMessage(outbox: OutboxEntity)

    // Get outbox message by PK ID
    @Query("SELECT * FROM outbox_messages WHERE id = :id")
    suspend fun getOutboxMessage(id: Long): OutboxEntity?

    // Look up an outbox message by its pending message id
    @Query("SELECT * FROM outbox_messages WHERE pendingMessageId = :messageId LIMIT 1")
    fun getOutboxMessageByMessageId(messageId: String): Flow<OutboxEntity?>

    // Live count of queued messages
    @Query("SELECT COUNT(*) FROM outbox_messages WHERE status IN ('QUEUED', 'PENDING')")
    fun getQueuedCount(): Flow<Int>

    // Update only sentToPeerHandles
    @Query("UPDATE outbox_messages SET sentToPeerHandles = :sentToPeerHandles WHERE id = :id")
    suspend fun updateSentToPeers(id: Long, sentToPeerHandles: String)

    // Update both sentToPeerHandles and expiresAt in one statement
    @Query("UPDATE outbox_messages SET sentToPeerHandles = :sentToPeerHandles, expiresAt = :expiresAt WHERE id = :id")
    suspend fun updateSentToPeersAndExpiry(id: Long, sentToPeerHandles: String, expiresAt: Long)

    // Update only expiresAt
    @Query("UPDATE outbox_messages SET expiresAt = :expiresAt WHERE id = :id")
    suspend fun updateExpiry(id: Long, expiresAt: Long)

    // Get all queued messages only
    @Query("SELECT * FROM outbox_messages WHERE status IN ('QUEUED', 'PENDING') ORDER BY createdAt DESC")
    fun getAllQueuedMessages(): Flow<List<OutboxEntity>>

    // ============================================================================
    // Per-Receiver Outbox
    // ============================================================================
    // First queued message for a receiver, lowest sequence number first
    @Query("SELECT * FROM outbox_messages WHERE recipientPublicKey = :recipientPublicKey AND status = 'QUEUED' ORDER BY sequenceNumber ASC LIMIT 1")
    suspend fun getFirstQueuedMessageForRecipient(recipientPublicKey: String): OutboxEntity?

    // ============================================================================
    // Outbox Expiry & Cleanup
    // ============================================================================
    // Delete expired messages (expiresAt != 0 AND expiresAt < now)
    @Query("DELETE FROM outbox_messages WHERE expiresAt != 0 AND expiresAt < :now")
    suspend fun deleteExpiredMessages(now: Long = System.currentTimeMillis())

    // Get non-expired messages for recipient (expiresAt = 0 OR expiresAt > now)
    @Query("SELECT * FROM outbox_messages WHERE recipientPublicKey = :recipientPublicKey AND (expiresAt = 0 OR expiresAt > strftime('%s', 'now') * 1000) ORDER BY sequenceNumber DESC")
    fun getQueuedMessagesForRecipient(recipientPublicKey: String): Flow<List<OutboxEntity>>
    // ============================================================================
    // Expired Outbox
    // ============================================================================
    // Live count of expired messages (excludes sentinel 0)
    @Query("SELECT COUNT(*) FROM outbox_messages WHERE expiresAt != 0 AND expiresAt < strftime('%s', 'now') * 1000")
    fun getExpiredCount(): Flow<Int>

    // Live list of expired messages
    @Query("SELECT * FROM outbox_messages WHERE expiresAt != 0 AND expiresAt < strftime('%s', 'now') * 1000 ORDER BY createdAt DESC")
    fun getExpiredMessages(): Flow<List<OutboxEntity>>

    // Re-queue a single expired message: resets expiry, retry state, and status
    @Query("UPDATE outbox_messages SET status = 'QUEUED', expiresAt = 0, fastRetryCount = 0, sentToPeerHandles = '', pendingMessageId = null WHERE id = :id")
    suspend fun retryExpiredMessage(id: Long, now: Long = System.currentTimeMillis())
    // ============================================================================
    // Adaptive Batch Timer Queries
    // ============================================================================
    // One-shot count of QUEUED/PENDING messages
    @Query("SELECT COUNT(*) FROM outbox_messages WHERE status IN ('QUEUED', 'PENDING')")
    suspend fun getQueuedCountOnce(): Int

    // Observe total count of all outbox messages
    @Query("SELECT COUNT(*) FROM outbox_messages")
    fun getTotalQueuedCount(): Flow<Int>

    // One-shot total count of all outbox messages
    @Query("SELECT COUNT(*) FROM outbox_messages")
    suspend fun getTotalQueuedCountOnce(): Int

    // Earliest scheduledSendAt among QUEUED messages
    @Query("SELECT MIN(scheduledSendAt) FROM outbox_messages WHERE status = 'QUEUED'")
    suspend fun getNextScheduledSendTime(): Long?

    // Update scheduledSendAt, only while the message is still QUEUED
    @Query("UPDATE outbox_messages SET scheduledSendAt = :scheduledSendAt WHERE id = :id AND status = 'QUEUED'")
    suspend fun rescheduleOutbox(id: Long, scheduledSendAt: Long)
}
