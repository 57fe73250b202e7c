/*
 * Describes a peer found over Wi-Fi Aware by its PeerHandle; its public key and discovery session
 * may be null.
 */
package com.dralato.app.network

import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.PeerHandle

data class NearbyDevice(
    val peerHandle: PeerHandle,
    val discoverableName: String,
    val actualUsername: String,
    val usernameSignature: String,
    val publicKey: String?,
    val distanceMeters: Double,
    val discoveredAt: Long,
    val waitingForGroupInvite: Boolean = false,
    val discoverySession: DiscoverySession? = null
) {
    /**
     * Returns discoverableName, not actualUsername.
     */
    val name: String get() = discoverableName
}
