/*
 * Records an oversized-public-key violation against the invite's inviter as severe, where the
 * other oversized-invite reports in this package use moderate severity.
 */
package com.dralato.app.ui

import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.GroupInviteMessage

/**
 * Report oversized public key (security violation)
 */
internal suspend fun DralatoViewModel.reportOversizedPublicKey(invite: GroupInviteMessage,) {
    peerReputationManager.recordViolation(
        invite.inviterPublicKey,
        ViolationType.OVERSIZED_PUBLIC_KEY,
        ViolationSeverity.SEVERE,
        true
    )
}
