/*
 * Callback that sets showSharePicker to true so the observing composition shows the share picker.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class OpenSharePickerAction(
    private val showSharePicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSharePicker.value = true
    }
}
