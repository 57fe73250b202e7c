/*
 * Stores every edit to the confirmation phrase, with no length or character check, and empties the
 * error text.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DuressConfirmationTextChangeHandler(
    private val confirmationText: MutableState<String>,
    private val errorMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        confirmationText.value = it
        errorMessage.value = ""
    }
}
