/*
 * Returns a click callback passing 900,000 ms (15 × 60,000) to onAutoLockTimeoutChange.
 */
package com.dralato.app.ui

internal fun autoLockFifteenMinutesOptionSelect(onAutoLockTimeoutChange: (Long) -> Unit): () -> Unit =
    { onAutoLockTimeoutChange(15L * 60_000L) }
