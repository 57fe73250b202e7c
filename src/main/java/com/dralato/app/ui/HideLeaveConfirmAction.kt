/*
 * Closes the leave confirmation dialog by setting its shared flag to false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class HideLeaveConfirmAction(private val showLeaveConfirmDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLeaveConfirmDialog.value = false
    }
}
