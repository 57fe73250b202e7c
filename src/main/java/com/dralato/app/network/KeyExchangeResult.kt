/*
 * Key-exchange outcomes; only VerificationRequired carries a code, alongside the device it
 * concerns.
 */
package com.dralato.app.network

sealed class KeyExchangeResult {
    data class VerificationRequired(val device: NearbyDevice, val code: String) : KeyExchangeResult()
    data class Success(val device: NearbyDevice) : KeyExchangeResult()
    data class Failed(val reason: String) : KeyExchangeResult()
}
