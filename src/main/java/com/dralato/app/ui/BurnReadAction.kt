package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Confirm reading a burn message: close the dialog, reveal the content and notify the caller
internal class BurnReadAction(
    private val onBurnRead: (() -> Unit)?,
    private val showBurnDialog: MutableState<Boolean>,
    private val showBurnContent: MutableState<Boolean>
) : () -> Unit {
    /**
     * The content is revealed before the caller is notified, and it is revealed even when no
     * callback is set.
     */
    override fun invoke() {
        showBurnDialog.value = false
        showBurnContent.value = true
        onBurnRead?.invoke()
    }
}
