package com.dralato.app.network

import com.dralato.app.database.DralatoRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Rate limiter for message sending.
 * Limits each sender to 500 messages per contact per day (rolling 24-hour window).
 * 
 * Uses the repository for persistence.
 * Also tracks seen message IDs to prevent duplicate processing.
 */
class RateLimiter(private val repository: DralatoRepository? = null) {
    
    companion object {
        private const val MAX_MESSAGES_PER_RECIPIENT_PER_DAY = 500
    }
    
    private val mutex = Mutex()
    
    // In-memory cache for quick duplicate detection (backed by database)
    private val seenMessagesCache = mutableSetOf<String>()
    private val MAX_SEEN_CACHE = 5000
    
    /**
     * Check if sender can send a message to recipient.
     * Returns remaining quota, or the reset time if the limit is exceeded.
     */
    fun canSendToContact(senderPublicKey: String, recipientPublicKey: String): RateLimitResult {
        // Blocks the calling thread until the repository calls finish, so the non-suspend entry
        // points belong off the main thread.
        return kotlinx.coroutines.runBlocking {
            canSendToContactSuspend(senderPublicKey, recipientPublicKey)
        }
    }
    
    /**
     * Suspend version for use in coroutines.
     */
    suspend fun canSendToContactSuspend(senderPublicKey: String, recipientPublicKey: String): RateLimitResult {
        // Clean up old records first
        repository?.cleanupRateLimitRecords()
        
        // Without a repository the count is always zero, so every check is allowed with the full
        // 500 remaining.
        val currentCount = repository?.getRateLimitCount(senderPublicKey, recipientPublicKey) ?: 0
        val remainingQuota = MAX_MESSAGES_PER_RECIPIENT_PER_DAY - currentCount
        
        // The cap is exclusive: at 499 prior sends one more is allowed (quota 1), and at 500 the
        // result is Limited.
        return if (currentCount < MAX_MESSAGES_PER_RECIPIENT_PER_DAY) {
            RateLimitResult.Allowed(remainingQuota)
        } else {
            // Find when the oldest message in the window was sent
            val oldestTimestamp = repository?.getRateLimitOldestTimestamp(senderPublicKey, recipientPublicKey)
            // Once the limit is hit, the oldest send in the window ages out first, so its time
            // plus 24 hours (86,400,000 ms) is the earliest the count drops below the cap. With no
            // stored timestamp, a full window from now is reported.
            val resetTime = (oldestTimestamp ?: System.currentTimeMillis()) + 86400000 // 24 hours
            RateLimitResult.Limited(resetTime)
        }
    }
    
    /**
     * Get current usage statistics for a sender.
     */
    fun getUsageStats(senderPublicKey: String): UsageStats {
        return kotlinx.coroutines.runBlocking {
            getUsageStatsSuspend(senderPublicKey)
        }
    }
    
    /**
     * Suspend version for use in coroutines.
     */
    suspend fun getUsageStatsSuspend(senderPublicKey: String): UsageStats {
        // A missing repository yields empty stats with zero total messages.
        val records = repository?.getRateLimitRecords(senderPublicKey) ?: emptyList()
        
        // Group by recipient and count
        val byRecipient = records.groupBy { it.recipientPublicKey }
            .mapValues { it.value.size }
        
        return UsageStats(
            totalMessages = records.size,
            perContactCounts = byRecipient
        )
    }
    
    /**
     * Check if a message ID has been seen before (duplicate prevention).
     * Uses both in-memory cache and database for thorough checking.
     */
    fun hasSeenMessage(messageId: String): Boolean {
        // Check memory cache first (fast)
        if (kotlinx.coroutines.runBlocking { mutex.withLock { seenMessagesCache.contains(messageId) } }) {
            // This read holds the same lock as the suspend variant and the trimming in
            // recordSentMessageSuspend.
            return true
        }
        
        // Check database (persisted)
        return kotlinx.coroutines.runBlocking {
            repository?.hasSeenMessage(messageId) ?: false
        }
    }
    
    /**
     * Suspend version for checking seen messages.
     */
    suspend fun hasSeenMessageSuspend(messageId: String): Boolean {
        // Check memory cache
        if (mutex.withLock { seenMessagesCache.contains(messageId) }) {
            return true
        }
        
        // Check database
        return repository?.hasSeenMessage(messageId) ?: false
    }
    
    /**
     * Record that a message was sent (for rate limiting and duplicate prevention).
     */
    fun recordSentMessage(senderPublicKey: String, recipientPublicKey: String, messageId: String) {
        // Add to database, blocking until done
        kotlinx.coroutines.runBlocking {
            recordSentMessageSuspend(senderPublicKey, recipientPublicKey, messageId)
        }
    }
    
    /**
     * Suspend version for recording sent messages.
     */
    suspend fun recordSentMessageSuspend(senderPublicKey: String, recipientPublicKey: String, messageId: String) {
        // Record in database for rate limiting
        repository?.recordRateLimitMessage(senderPublicKey, recipientPublicKey, messageId)
        
        // Also add to memory cache for quick duplicate detection
        mutex.withLock {
            // IDs enter the cache only after the database write has returned, so a failing write
            // leaves the cache unchanged.
            seenMessagesCache.add(messageId)
            
            // Trim if too large
            if (seenMessagesCache.size > MAX_SEEN_CACHE) {
                // Iteration order of the default set is insertion order, so this drops the 2,500
                // oldest IDs, leaving 2,501 after the add that crossed 5,000. The database still
                // holds the dropped IDs.
                val toRemove = seenMessagesCache.take(MAX_SEEN_CACHE / 2)
                seenMessagesCache.removeAll(toRemove.toSet())
            }
        }
    }
}
