/*
 * Records an oversized public key as a severe violation against that key.
 */
package com.dralato.app.network

suspend fun PeerReputationManager.reportOversizedPublicKey(publicKey: String) {
    recordViolation(publicKey, ViolationType.OVERSIZED_PUBLIC_KEY, ViolationSeverity.SEVERE, false)
}
