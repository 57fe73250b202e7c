package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Closes the options dialog of a message bubble (group or direct).
 */
internal class DismissOptionsDialog(
    private val showOptionsDialogState: MutableState<Boolean>,
) : Function0<kotlin.Unit> {
    /**
     * Only clears the flag; the dialog's own content decides what closing means.
     */
    override fun invoke() {
        showOptionsDialogState.value = false
    }
}
