package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Cancel the burn confirmation dialog without burning
internal class DismissBurnDialog(
    private val showBurnDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only hides the dialog, so showBurnContent stays false and onBurnRead is never called.
     */
    override fun invoke() {
        showBurnDialog.value = false
    }
}
