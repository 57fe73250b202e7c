/*
 * Records an oversized-encrypted-key violation of moderate severity against the invite's inviter;
 * the inviter's public key is the only invite field read.
 */
package com.dralato.app.ui

import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.GroupInviteMessage

/**
 * Report oversized encrypted key (security violation)
 */
internal suspend fun DralatoViewModel.reportOversizedEncryptedKey(invite: GroupInviteMessage,) {
    peerReputationManager.recordViolation(
        invite.inviterPublicKey,
        ViolationType.OVERSIZED_ENCRYPTED_KEY,
        ViolationSeverity.MODERATE,
        true
    )
}
