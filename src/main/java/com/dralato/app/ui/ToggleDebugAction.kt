/*
 * Inverts the shared Boolean state on each call, so readers recompose.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ToggleDebugAction(private val showDebug: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDebug.value = !showDebug.value
    }
}
