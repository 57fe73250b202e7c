package com.dralato.app.ui

import com.dralato.app.database.OutboxEntity
import com.dralato.app.protocol.DralatoProtocol

/**
 * Information about message sending progress.
 */
internal data class MessageStatsInfo(
    val messageType: String,        // Message type
    val groupSize: Int,             // Number of peers in group
    val ageHours: Int,              // Message age (hours)
    val ageDays: Int,               // Message age (days)
    val baseThreshold: Int,         // Base threshold
    val currentThreshold: Int,      // Current threshold
    val peersSent: Int,             // How many peers it was sent to
    val progress: Float,            // Progress
    val isStuck: Boolean,
    val decayMultiplier: Double
)

/**
 * Send progress of an outbox row. A direct message needs the relay threshold of its age (the
 * threshold at age 0 is the base); a group message needs the group's completion threshold
 * ([groupSize] non-null). A row is stuck when it is due and has already had a fast retry.
 */
internal fun messageStatsInfo(message: OutboxEntity, groupSize: Int?, contactPeerCount: Int): MessageStatsInfo {
    val now = System.currentTimeMillis()
    val ageMs = now - message.createdAt
    val baseThreshold = if (groupSize != null) DralatoProtocol.calculateGroupCompletionThreshold(groupSize)
    else DralatoProtocol.calculateDynamicRelayThreshold(now, isContact = true, contactPeerCount = contactPeerCount)
    val currentThreshold = if (groupSize != null) baseThreshold
    else DralatoProtocol.calculateDynamicRelayThreshold(message.createdAt, isContact = true, contactPeerCount = contactPeerCount)
    val peersSent = DralatoProtocol.parseSentToPeerHandles(message.sentToPeerHandles).size
    return MessageStatsInfo(
        messageType = message.messageType ?: "TEXT",
        groupSize = groupSize ?: 1,
        ageHours = (ageMs / 3_600_000L).toInt(),
        ageDays = (ageMs / 86_400_000L).toInt(),
        baseThreshold = baseThreshold,
        currentThreshold = currentThreshold,
        peersSent = peersSent,
        progress = minOf(1f, peersSent.toFloat() / currentThreshold),
        isStuck = message.scheduledSendAt <= now && message.fastRetryCount > 0,
        decayMultiplier = currentThreshold.toDouble() / baseThreshold
    )
}
