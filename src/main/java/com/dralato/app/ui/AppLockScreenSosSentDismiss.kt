/*
 * Closes the SOS-sent dialog by setting its shared visibility flag to false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class AppLockScreenSosSentDismiss(private val showSOSSentDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSOSSentDialog.value = false
    }
}
