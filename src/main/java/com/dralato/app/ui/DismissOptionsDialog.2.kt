package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Dismiss the options menu without performing any action
private class DismissOptionsDialog(
    private val showOptionsDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only clears the menu flag, so the message and any other dialog state stay as they are.
     */
    override fun invoke() {
        showOptionsDialog.value = false
    }
}
