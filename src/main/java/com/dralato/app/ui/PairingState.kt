/*
 * Models pairing as a closed set of states, where only verification and failure carry data: a
 * device with its code, or an error.
 */
package com.dralato.app.ui

import com.dralato.app.network.NearbyDevice

sealed class PairingState {
    object Idle : PairingState()
    object Discovering : PairingState()
    data class VerificationRequired(val device: NearbyDevice, val verificationCode: String) : PairingState()
    object Success : PairingState()
    data class Failed(val error: String) : PairingState()
}
