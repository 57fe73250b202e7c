package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Accepts only digit input of at most 8 characters into the field of the current step.
internal class PinDigitsInput(private val error: MutableState<String?>, private val step: MutableState<Int>, private val pin: MutableState<String>, private val confirmPin: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // One non-digit makes the whole value ignored, so pasted text with spaces is dropped
        // entirely.
        for (element in value) {
            if (!Character.isDigit(element)) {
                return
            }
        }
        // Values over 8 digits are silently dropped; the field keeps its previous content and
        // error.
        if (value.length <= 8) {
            this.error.value = null
            // Any step other than 1 writes to the confirmation field.
            if (this.step.value == 1) {
                this.pin.value = value
            } else {
                this.confirmPin.value = value
            }
        }
    }
}
