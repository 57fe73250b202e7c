/*
 * Stores edits to the confirmation PIN and clears the error text; an edit over ten characters is
 * dropped whole, not truncated.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DuressConfirmPinChangeHandler(
    private val confirmPin: MutableState<String>,
    private val errorMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 10) {
            confirmPin.value = it
            errorMessage.value = ""
        }
    }
}
