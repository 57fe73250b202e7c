/*
 * Invoked as a callback, it sets the shared flag so that the SOS confirmation dialog is shown.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/** Shows the SOS confirmation dialog. */
internal class DralatoAppShowSosConfirmDialogAction(
    private val showSOSConfirmDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSOSConfirmDialogDelegate.value = true
    }

}
