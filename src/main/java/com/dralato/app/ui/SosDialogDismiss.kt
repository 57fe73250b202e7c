/*
 * Closes the SOS confirm dialog by clearing its shared flag, without sending anything.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class SosDialogDismiss(
    private val showSOSConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSOSConfirmDialog.value = false
    }
}
