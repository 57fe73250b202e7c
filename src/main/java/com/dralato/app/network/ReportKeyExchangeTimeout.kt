/*
 * Records a missing key-exchange response for the given key as a severe violation.
 */
package com.dralato.app.network

suspend fun PeerReputationManager.reportKeyExchangeTimeout(matchingKey: String) {
    recordViolation(matchingKey, ViolationType.KE_NO_RESPONSE, ViolationSeverity.SEVERE, false)
}
