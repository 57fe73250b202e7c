/*
 * Negates the held MutableState every call; any Compose reader recomposes afterwards.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ToggleErrorAction(private val showError: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showError.value = !showError.value
    }
}
