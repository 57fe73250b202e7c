package com.dralato.app.messaging

/**
 * Outcome of queueing a message in the outbox.
 */
sealed class QueueResult {
    data class Queued(val sequenceNumber: Int) : QueueResult()
    object QueueFull : QueueResult()
    data class Failed(val reason: String) : QueueResult()
    data class RateLimited(val message: String) : QueueResult()
    object CreatorHeartbeatExpired : QueueResult()
}
