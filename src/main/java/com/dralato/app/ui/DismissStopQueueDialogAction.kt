/*
 * Dismiss callback that clears the shared flag to hide the stop-queue dialog without stopping the
 * queue.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DismissStopQueueDialogAction(
    private val showStopQueueDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStopQueueDialog.value = false
    }
}
