package com.dralato.app.relay

import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.DralatoMessage

/**
 * Records an invalid TTL violation for the sender of a message being delivered to a recipient.
 */
internal suspend fun RelayService.deliverToRecipientInvalidTtlViolation(message: DralatoMessage, isContact: Boolean) {
    // Charged to the message's sender key at moderate severity, with the contact flag passed
    // along.
    peerReputationManager.recordViolation(
        message.senderPublicKey,
        ViolationType.INVALID_TTL,
        ViolationSeverity.MODERATE,
        isContact
    )
}
