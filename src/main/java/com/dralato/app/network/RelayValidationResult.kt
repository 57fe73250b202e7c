/*
 * Models a relay check's outcome: accepted, or rejected with a reason string.
 */
package com.dralato.app.network

sealed class RelayValidationResult {
    object Accepted : RelayValidationResult()
    data class Rejected(val reason: String) : RelayValidationResult()
}
