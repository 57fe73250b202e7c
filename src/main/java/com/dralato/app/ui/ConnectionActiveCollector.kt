/*
 * Maps each incoming connection state to true for Ready, Discovering or ExchangingKeys and false
 * for any other state, then emits the result to the wrapped collector.
 */
package com.dralato.app.ui

import com.dralato.app.network.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

class ConnectionActiveCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value that is not a ConnectionState, null included, makes this cast throw.
        val connectionState = value as ConnectionState
        val isActive = connectionState is ConnectionState.Ready ||
                       connectionState is ConnectionState.Discovering ||
                       connectionState is ConnectionState.ExchangingKeys
        collector.emit(isActive)
    }
}
