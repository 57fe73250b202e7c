/*
 * Closes the delete confirmation dialog by setting its shared flag to false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class HideDeleteConfirmAction(private val showDeleteConfirmDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmDialog.value = false
    }
}
