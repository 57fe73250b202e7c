package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Helper action class for showing username dialog
internal class ShowUsernameDialogAction(
    private val showUsernameDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only opens the dialog; closing it is left to other code.
     */
    override fun invoke() {
        showUsernameDialog.value = true
    }
}
