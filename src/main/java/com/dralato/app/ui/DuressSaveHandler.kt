/*
 * Validates the duress PIN form and passes the PIN to the callback only when every check passes.
 * Checks stop at the first failure, so only one message shows at a time.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DuressSaveHandler(
    private val onDuressSet: (String) -> String?,
    private val duressPin: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val confirmPin: MutableState<String>,
    private val confirmationText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (duressPin.value.length == 0) {
            errorMessage.value = "Please enter a duress PIN"
            return
        }
        if (duressPin.value.length < 4) {
            errorMessage.value = "PIN must be at least 4 digits"
            return
        }
        // A match means the confirmation is also at least four characters, so it needs no separate
        // length check.
        if (duressPin.value != confirmPin.value) {
            errorMessage.value = "PINs do not match"
            return
        }
        // Case and spaces count, so 'delete all data' fails.
        if (confirmationText.value != "DELETE ALL DATA") {
            errorMessage.value = "Please type 'DELETE ALL DATA' exactly"
            return
        }
        // The callback returns an error message, or null on success
        var result = onDuressSet.invoke(duressPin.value)
        // A null result leaves the error text as it was.
        if (result != null) {
            errorMessage.value = result
        }
    }
}
