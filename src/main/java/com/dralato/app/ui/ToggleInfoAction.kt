/*
 * Each call flips the shared Boolean, switching its state on or off.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ToggleInfoAction(private val showInfo: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showInfo.value = !showInfo.value
    }
}
