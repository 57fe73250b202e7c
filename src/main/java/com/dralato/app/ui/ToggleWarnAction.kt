/*
 * Toggles the wrapped Boolean state per invocation, triggering recomposition of readers.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ToggleWarnAction(private val showWarn: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showWarn.value = !showWarn.value
    }
}
