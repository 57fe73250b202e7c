/*
 * Records a moderate INVALID_TTL violation against the sender public key of the message, together
 * with its contact flag.
 */
package com.dralato.app.relay

import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.DralatoMessage

internal suspend fun RelayService.recordInvalidTtl(message: DralatoMessage, isContact: Boolean) {
    peerReputationManager.recordViolation(message.senderPublicKey, ViolationType.INVALID_TTL, ViolationSeverity.MODERATE, isContact)
}
