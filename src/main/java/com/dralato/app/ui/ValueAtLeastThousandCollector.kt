/*
 * Emits true for each upstream number whose Int value is at least 1000, and false otherwise, to
 * the wrapped collector.
 */
package com.dralato.app.ui

import kotlinx.coroutines.flow.FlowCollector

class ValueAtLeastThousandCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val number = value as Number
        // toInt truncates fractions, so 999.9 becomes 999 and yields false.
        val isAtLeastThousand = number.toInt() >= 1000
        collector.emit(isAtLeastThousand)
    }
}
