/*
 * Returns a click callback passing 300,000 ms (5 × 60,000) to onAutoLockTimeoutChange.
 */
package com.dralato.app.ui

internal fun autoLockFiveMinutesOptionSelect(onAutoLockTimeoutChange: (Long) -> Unit): () -> Unit =
    { onAutoLockTimeoutChange(5L * 60_000L) }
