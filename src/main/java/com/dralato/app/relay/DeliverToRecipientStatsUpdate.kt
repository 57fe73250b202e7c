/*
 * Supplies a RelayStats update that copies the stats with messagesReceived incremented, so five
 * becomes six.
 */
package com.dralato.app.relay

internal val RelayService.deliverToRecipientStatsUpdate: RelayStats.() -> RelayStats
    get() {
        return { copy(messagesReceived = messagesReceived + 1) }
    }
