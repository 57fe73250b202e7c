/*
 * Turns a number flow into a Boolean flow: each collect wraps the downstream collector in a
 * ValueAtLeastThousandCollector and collects the upstream flow again.
 */
package com.dralato.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ValueAtLeastThousandFlow(
    private val upstream: Flow<Number>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ValueAtLeastThousandCollector<Number>(collector))
    }
}
