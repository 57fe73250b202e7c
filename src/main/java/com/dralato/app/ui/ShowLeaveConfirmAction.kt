/*
 * Opens the leave confirmation dialog by setting its shared flag to true.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ShowLeaveConfirmAction(private val showLeaveConfirmDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLeaveConfirmDialog.value = true
    }
}
