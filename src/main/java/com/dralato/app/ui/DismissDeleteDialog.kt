/*
 * Hides the delete confirmation by clearing its shared flag; the message is left untouched.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Cancel the delete confirmation dialog
internal class DismissDeleteDialog(
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
    }
}
