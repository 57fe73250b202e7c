package com.dralato.app.network

import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.protocol.ValidationResult
import com.dralato.app.util.DebugLogger

/**
 * Validates messages relayed through the mesh network before forwarding.
 */
class RelayValidator(
    private val rateLimiter: RateLimiter
) {
    companion object {
        private const val TAG = "RelayValidator"
    }

    /**
     * Validates a message before relaying: duplicate check, protocol
     * validation and per sender+recipient rate limiting.
     */
    fun validateForRelay(message: DralatoMessage): RelayValidationResult {
        // Check for replay
        if (rateLimiter.hasSeenMessage(message.messageId)) {
            // Checked first, so a replayed message is rejected before any protocol or rate-limit
            // work is spent on it.
            return RelayValidationResult.Rejected("Duplicate message")
        }

        // Full protocol validation
        val protocolResult = DralatoProtocol.validateMessage(message)
        if (protocolResult is ValidationResult.Invalid) {
            // The protocol's own reason is kept in the rejection text.
            return RelayValidationResult.Rejected("Protocol violation: ${protocolResult.reason}")
        }

        // Rate limit per sender+recipient pair for relayed traffic
        val rateCheck = rateLimiter.canSendToContact(
            message.senderPublicKey,
            message.recipientPublicKey
        )
        // Relayed traffic is limited per sender and recipient pair, so one busy pair cannot block
        // relaying for other pairs from the same sender.
        if (rateCheck is RateLimitResult.Limited) {
            // Keys are cut to their first 20 characters before logging.
            DebugLogger.w(TAG, "Rate limit exceeded for sender ${message.senderPublicKey.take(20)} → recipient ${message.recipientPublicKey.take(20)}")
            return RelayValidationResult.Rejected("Sender exceeded rate limit for this recipient")
        }

        return RelayValidationResult.Accepted
    }
}
