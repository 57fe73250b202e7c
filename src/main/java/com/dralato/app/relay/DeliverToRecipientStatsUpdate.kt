package com.dralato.app.relay

private val RelayService.deliverToRecipientStatsUpdate: RelayStats.() -> RelayStats
    get() {
        // Adds one to messagesReceived on a copy and changes no other field.
        return { copy(messagesReceived = messagesReceived + 1) }
    }
