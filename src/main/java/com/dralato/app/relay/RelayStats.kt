/*
 * Immutable relay counters that start at zero; the stats updaters replace them with incremented
 * copies.
 */
package com.dralato.app.relay

data class RelayStats(
    val messagesReceived: Int = 0,
    val messagesForwarded: Int = 0,
    val messagesDelivered: Int = 0,
    val messagesFailed: Int = 0,
    val messagesExpired: Int = 0,
    val totalRelayStorage: Long = 0
)
