/*
 * A callable that passes 60,000 ms, one minute, to the auto-lock timeout callback.
 */
package com.dralato.app.ui

internal class SetAutoLockOneMinute(
    val onAutoLockTimeoutChange: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() { onAutoLockTimeoutChange(60_000L) }
}
