package com.dralato.app.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Mesh Protocol - Rate Limit Tracking Entity
 *
 * Tracks message counts per sender-recipient pair for rate limiting
 */

@Entity(
    tableName = "rate_limit_tracking",
    indices = [
        Index("sender_public_key", "recipient_public_key"),
        Index("timestamp")
    ]
)
/**
 * An id of 0 lets Room generate the key. The sender/recipient index serves the per-pair counts,
 * and the timestamp index serves the windows and cleanup.
 */
data class RateLimitEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "sender_public_key") val senderPublicKey: String,
    @ColumnInfo(name = "recipient_public_key") val recipientPublicKey: String,
    @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "timestamp") val timestamp: Long
)
