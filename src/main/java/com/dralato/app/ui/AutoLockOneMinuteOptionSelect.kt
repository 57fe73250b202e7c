/*
 * Returns a click callback passing 60,000 ms (1 × 60,000) to onAutoLockTimeoutChange.
 */
package com.dralato.app.ui

internal fun autoLockOneMinuteOptionSelect(onAutoLockTimeoutChange: (Long) -> Unit): () -> Unit =
    { onAutoLockTimeoutChange(1L * 60_000L) }
