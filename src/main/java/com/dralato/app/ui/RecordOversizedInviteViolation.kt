package com.dralato.app.ui

import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.GroupInviteMessage

/**
 * Records a violation for an oversized signature in a group invite.
 */
internal suspend fun DralatoViewModel.recordOversizedInviteViolation(invite: GroupInviteMessage) {
    // Charges the violation to the inviter's key at MODERATE severity; the meaning of the trailing
    // true is defined by recordViolation, not here.
    peerReputationManager.recordViolation(
        invite.inviterPublicKey,
        ViolationType.OVERSIZED_SIGNATURE,
        ViolationSeverity.MODERATE,
        true
    )
}
