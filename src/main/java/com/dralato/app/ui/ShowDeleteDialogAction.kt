package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Closes the options dialog and opens the delete confirmation dialog.
 */
internal class ShowDeleteDialogAction(
    private val showOptionsDialogState: MutableState<Boolean>,
    private val showDeleteDialogState: MutableState<Boolean>,
) : Function0<kotlin.Unit> {
    /**
     * The options dialog is closed before the delete dialog is opened, so the two never show at
     * once.
     */
    override fun invoke() {
        showOptionsDialogState.value = false
        showDeleteDialogState.value = true
    }
}
