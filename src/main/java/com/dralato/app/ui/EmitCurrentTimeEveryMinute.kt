/*
 * Emits the current wall-clock time at once, then again after each one-minute delay, until the
 * collecting coroutine is cancelled.
 */
package com.dralato.app.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Long>.emitCurrentTimeEveryMinute() {
    while (true) {
        emit(System.currentTimeMillis())
        delay(60_000L)
    }
}
