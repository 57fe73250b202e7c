/*
 * Closed set of connection phases, where only key exchange and errors carry data.
 */
package com.dralato.app.network

sealed class ConnectionState {
    object Idle : ConnectionState()
    object Discovering : ConnectionState()
    data class ExchangingKeys(val device: NearbyDevice) : ConnectionState()
    object Ready : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}
