/*
 * Charges the invite's inviter with an oversized-group-name violation of moderate severity in the
 * peer reputation manager, reading only the inviter's public key.
 */
package com.dralato.app.ui

import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.GroupInviteMessage

/**
 * Report oversized group name (security violation)
 */
internal suspend fun DralatoViewModel.reportOversizedGroupName(invite: GroupInviteMessage,) {
    peerReputationManager.recordViolation(
        invite.inviterPublicKey,
        ViolationType.OVERSIZED_GROUP_NAME,
        ViolationSeverity.MODERATE,
        true
    )
}
