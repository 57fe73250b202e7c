/*
 * Stores edits to the duress PIN and empties the error text; edits over ten characters are
 * ignored, and any characters are allowed.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DuressPinChangeHandler(
    private val duressPin: MutableState<String>,
    private val errorMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 10) {
            duressPin.value = it
            errorMessage.value = ""
        }
    }
}
