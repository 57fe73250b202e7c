/*
 * Opens the SOS confirmation dialog by setting its shared visibility flag to true.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class AppLockScreenSosConfirmOpen(private val showSOSConfirmDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSOSConfirmDialog.value = true
    }
}
