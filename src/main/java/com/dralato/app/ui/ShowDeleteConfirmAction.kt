/*
 * Opens the delete confirmation dialog by setting its shared flag to true.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ShowDeleteConfirmAction(private val showDeleteConfirmDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmDialog.value = true
    }
}
