/*
 * Confirm callback that stops the queue through the view model, then clears the shared flag so the
 * stop-queue dialog hides.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ConfirmStopQueueAction(
    private val viewModel: DralatoViewModel,
    private val showStopQueueDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.stopQueue()
        showStopQueueDialog.value = false
    }
}
