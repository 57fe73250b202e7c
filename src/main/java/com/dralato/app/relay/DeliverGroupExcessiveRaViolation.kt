package com.dralato.app.relay

import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.DralatoMessage

/**
 * Records an excessive RA list violation for the sender of a group message.
 */
internal suspend fun RelayService.deliverGroupExcessiveRaViolation(message: DralatoMessage, isContact: Boolean) {
    // Counted as moderate. isContact is passed through so the reputation manager can weigh
    // contacts apart from strangers.
    peerReputationManager.recordViolation(
        message.senderPublicKey,
        ViolationType.EXCESSIVE_RA_LIST,
        ViolationSeverity.MODERATE,
        isContact
    )
}
