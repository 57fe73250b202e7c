/*
 * Callback that sets showSlotPicker to true so the slot picker is shown.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class OpenSlotPickerAction(
    private val showSlotPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSlotPicker.value = true
    }
}
