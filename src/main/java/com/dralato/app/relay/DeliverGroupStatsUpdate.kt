/*
 * Gives a RelayStats transform that returns a copy with messagesReceived raised by one.
 */
package com.dralato.app.relay

internal val RelayService.deliverGroupStatsUpdate: RelayStats.() -> RelayStats
    get() {
        return { copy(messagesReceived = messagesReceived + 1) }
    }
