package com.dralato.app.relay

import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.DralatoMessage

/**
 * Records an invalid TTL violation for the sender of an incoming message.
 */
internal suspend fun RelayService.handleIncomingMessageInvalidTtlViolation(dralatoMessage: DralatoMessage, isContact: Boolean) {
    // The incoming path records the same INVALID_TTL at moderate severity as the recipient
    // delivery path.
    peerReputationManager.recordViolation(
        dralatoMessage.senderPublicKey,
        ViolationType.INVALID_TTL,
        ViolationSeverity.MODERATE,
        isContact
    )
}
