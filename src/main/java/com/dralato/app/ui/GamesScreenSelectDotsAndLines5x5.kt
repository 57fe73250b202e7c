/*
 * Does the same as the dots-and-lines selection, but with the 5x5 key, so both dialog options lead
 * to the contact picker.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class GamesScreenSelectDotsAndLines5x5(
    private val selectedGameType: MutableState<String?>,
    private val showGameTypeDialog: MutableState<Boolean>,
    private val showContactPicker: MutableState<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // This key differs from the plain variant only by its size suffix.
        this.selectedGameType.value = "DOTS_AND_LINES_5X5"
        this.showGameTypeDialog.value = false
        this.showContactPicker.value = true
    }
}
