/*
 * Runs a two-step PIN setup as a callable action. Step 1 checks only that pin has at least four
 * characters and then advances to step 2. Step 2 calls onSetupComplete only when confirmPin equals
 * pin.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class PinSetupConfirmAction(
    private val onSetupComplete: (String) -> Unit,
    private val step: MutableState<Int>,
    private val pin: MutableState<String>,
    private val error: MutableState<String?>,
    private val confirmPin: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (step.value == 1) {
            if (pin.value.length < 4) {
                error.value = "PIN must be at least 4 digits"
            } else {
                step.value = 2
            }
        } else {
            if (confirmPin.value == pin.value) {
                onSetupComplete(pin.value)
            } else {
                error.value = "PINs do not match"
                // Clearing only the confirmation keeps the first PIN and stays on step 2, so the
                // user retypes just the confirmation.
                confirmPin.value = ""
            }
        }
    }
}
