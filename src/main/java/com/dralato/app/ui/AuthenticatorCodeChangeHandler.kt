/*
 * Stores edited verification code text in shared Compose state and clears any error whenever a new
 * value is stored.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class AuthenticatorCodeChangeHandler(
    private val error: MutableState<String?>,
    private val verificationCode: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Only digits are accepted, at most six of them
        for (index in 0 until value.length) {
            if (!Character.isDigit(value[index])) {
                // One non-digit rejects the whole edit and keeps the previous code; an empty
                // string passes the loop and is stored.
                return
            }
        }
        if (value.length <= 6) {
            error.value = null
            verificationCode.value = value
        }
    }
}
