/*
 * Turns a connection-state flow into a Boolean flow: each collect wraps the downstream collector
 * in a ConnectionActiveCollector and collects the upstream flow again.
 */
package com.dralato.app.ui

import com.dralato.app.network.ConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectionActiveFlow(
    private val upstream: Flow<ConnectionState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ConnectionActiveCollector<ConnectionState>(collector))
    }
}
