/*
 * Filters edits to the unlock code field, keeping only input made of digits and within the length
 * limit for the lock mode.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class AppLockScreenCodeInputChanged(
    private val isPinLock: Boolean,
    private val error: MutableState<String?>,
    private val code: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        val maxLength = if (isPinLock) 20 else 6

        var allDigits = true

        for (c in value) {
            if (!Character.isDigit(c)) {
                allDigits = false
                break
            }
        }

        val digitsOnly = allDigits

        // An empty string passes both checks, so the field can be cleared, while "12a" or a
        // seventh digit in code mode leaves code and error untouched.
        if (digitsOnly && value.length <= maxLength) {
            error.value = null
            code.value = value
        }
    }
}
