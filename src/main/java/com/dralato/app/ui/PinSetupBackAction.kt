package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Goes back from the confirmation step to the first entry, otherwise dismisses the dialog.
internal class PinSetupBackAction(private val onDismiss: () -> Unit, private val step: MutableState<Int>, private val confirmPin: MutableState<String>, private val error: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Only step 2 steps back, and it clears the confirmation entry and any error so the first
        // PIN can be re-entered cleanly.
        if (this.step.value == 2) {
            this.step.value = 1
            this.confirmPin.value = ""
            this.error.value = null
            return
        }
        // On step 1, Back dismisses the whole dialog.
        this.onDismiss.invoke()
    }
}
