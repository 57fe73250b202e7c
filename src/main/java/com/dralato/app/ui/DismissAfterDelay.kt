/*
 * Suspends for 1500 milliseconds, then calls the dismissal callback; if the coroutine is cancelled
 * first, the callback is skipped.
 */
package com.dralato.app.ui

import kotlinx.coroutines.delay

internal suspend fun dismissAfterDelay(onDismiss: () -> Unit) {
    delay(1500)
    onDismiss()
}
