package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Closes the confirmation without removing anything.
 */
private class DuressRemoveCancelHandler(
    private val showRemoveConfirmation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRemoveConfirmation.value = false
    }
}
