package com.dralato.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * The Flow queries emit again whenever the messages table changes. The suspend queries read the
 * table once.
 */
@Dao
interface MessageDao {
    /**
     * Get messages for a conversation, ordered by timestamp DESC.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY timestamp DESC LIMIT :limit")
    fun getConversation(
        conversationId: String,
        limit: Int = 100
    ): Flow<List<MessageEntity>>
    
    /**
     * When two messages share the top timestamp, which one is returned is not fixed.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastMessage(conversationId: String): MessageEntity?
    
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY timestamp DESC LIMIT 1")
    fun getLastMessageFlow(conversationId: String): Flow<MessageEntity?>
    
    /**
     * This returns null when no row matches.
     */
    @Query("SELECT * FROM messages WHERE messageId = :messageId")
    suspend fun getMessage(messageId: String): MessageEntity?
    
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND status = 'IN' ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastIncomingMessage(conversationId: String): MessageEntity?
    
    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :conversationId AND status = 'IN' AND isRead = 0")
    fun getUnreadCount(conversationId: String): Flow<Int>

    // Global unread count across all conversations
    @Query("SELECT COUNT(*) FROM messages WHERE status = 'IN' AND isRead = 0")
    fun getTotalUnreadCount(): Flow<Int>

    // Non-reactive version for one-time reads
    @Query("SELECT COUNT(*) FROM messages WHERE status = 'IN' AND isRead = 0")
    suspend fun getTotalUnreadCountOnce(): Int
    
    /**
     * REPLACE deletes and reinserts a row whose messageId already exists, so a repeated message
     * overwrites the stored row, including its isRead and status.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: MessageEntity): Long
    
    @Update
    suspend fun updateMessage(message: MessageEntity)
    
    @Query("UPDATE messages SET status = :status WHERE messageId = :messageId")
    suspend fun updateStatus(messageId: String, status: MessageStatus)
    
    @Query("UPDATE messages SET status = :status, deliveryType = :deliveryType WHERE messageId = :messageId")
    suspend fun updateStatusAndDeliveryType(messageId: String, status: MessageStatus, deliveryType: DeliveryType)

    // Marks messages of a conversation with an unknown delivery type as delivered directly
    @Query("UPDATE messages SET deliveryType = 'DIRECT' WHERE conversationId = :conversationId AND deliveryType = 'UNKNOWN' AND timestamp >= :sinceTimestamp")
    suspend fun upgradeUnknownToDirectDelivery(conversationId: String, sinceTimestamp: Long): Int
    /**
     * This marks every row of the conversation as read, outgoing ones too, while the unread counts
     * look only at status 'IN'.
     */
    @Query("UPDATE messages SET isRead = 1 WHERE conversationId = :conversationId")
    suspend fun markAllAsRead(conversationId: String)
    
    /**
     * Delete messages older than a specific timestamp for a conversation.
     */
    @Query("DELETE FROM messages WHERE conversationId = :conversationId AND timestamp < :timestamp")
    suspend fun deleteOldMessages(conversationId: String, timestamp: Long)
    
    /**
     * This applies across all conversations. The cutoff is exclusive, so a message with a
     * timestamp equal to it is kept.
     */
    @Query("DELETE FROM messages WHERE timestamp < :timestamp")
    suspend fun deleteMessagesOlderThan(timestamp: Long): Int

    /**
     * Get messages that have expired at the given time.
     */
    @Query("SELECT * FROM messages WHERE expiresAt IS NOT NULL AND expiresAt < :currentTime")
    suspend fun getExpiredMessages(currentTime: Long = System.currentTimeMillis()): List<MessageEntity>

    /**
     * The primary key is rewritten here, so newMessageId must not already exist. Any rows keyed on
     * the old id are not updated.
     */
    @Query("UPDATE messages SET messageId = :newMessageId, encryptedContent = :content WHERE messageId = :oldMessageId")
    suspend fun updateMessageIdAndContent(oldMessageId: String, newMessageId: String, content: String)

    // Get last batch sequence of a conversation
    @Query("SELECT batchSequence FROM messages WHERE conversationId = :conversationId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastBatchSequence(conversationId: String): Int?
    
    // Export all messages once
    @Query("SELECT * FROM messages ORDER BY timestamp ASC")
    suspend fun getAllMessagesSync(): List<MessageEntity>

    // Delete all messages
    @Query("DELETE FROM messages")
    suspend fun deleteAllMessages()

    // Delete specific messages
    @Query("DELETE FROM messages WHERE messageId IN (:messageIds)")
    suspend fun deleteMessages(messageIds: List<String>)

    // Search messages by content
    @Query("SELECT * FROM messages WHERE plaintextContent LIKE '%' || :query || '%' OR encryptedContent LIKE '%' || :query || '%' ORDER BY timestamp DESC LIMIT 50")
    suspend fun searchMessages(query: String): List<MessageEntity>
}
