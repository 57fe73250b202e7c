/*
 * Records a key signature mismatch for the given public key as a critical violation.
 */
package com.dralato.app.network

suspend fun PeerReputationManager.reportKeySignatureMismatch(publicKey: String) {
    recordViolation(publicKey, ViolationType.KEY_SIGNATURE_MISMATCH, ViolationSeverity.CRITICAL, false)
}
