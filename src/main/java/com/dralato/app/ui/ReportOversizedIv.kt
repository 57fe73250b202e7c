/*
 * Records a moderate oversized-IV violation against the public key of whoever sent the group
 * invite; no other invite field is used here.
 */
package com.dralato.app.ui

import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.GroupInviteMessage

/**
 * Report oversized IV (security violation)
 */
internal suspend fun DralatoViewModel.reportOversizedIv(invite: GroupInviteMessage,) {
    peerReputationManager.recordViolation(
        invite.inviterPublicKey,
        ViolationType.OVERSIZED_IV,
        ViolationSeverity.MODERATE,
        true
    )
}
