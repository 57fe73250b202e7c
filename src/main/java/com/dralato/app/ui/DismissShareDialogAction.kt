package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Helper action for dismissing share dialog
internal class DismissShareDialogAction(
    private val showShareDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Closes the dialog without sharing anything.
     */
    override fun invoke() {
        showShareDialog.value = false
    }
}
