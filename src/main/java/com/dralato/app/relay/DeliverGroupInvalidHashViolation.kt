/*
 * Reports a group message's sender to the peer reputation manager for an invalid hash format, as a
 * moderate violation, noting whether they are a contact.
 */
package com.dralato.app.relay

import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.DralatoMessage

internal suspend fun RelayService.deliverGroupInvalidHashViolation(message: DralatoMessage, isContact: Boolean) {
    peerReputationManager.recordViolation(
        message.senderPublicKey,
        ViolationType.INVALID_HASH_FORMAT,
        ViolationSeverity.MODERATE,
        isContact
    )
}
