/*
 * Chooses the dots-and-lines game by storing its type key, closing the game-type dialog and
 * opening the contact picker.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class GamesScreenSelectDotsAndLines(
    private val selectedGameType: MutableState<String?>,
    private val showGameTypeDialog: MutableState<Boolean>,
    private val showContactPicker: MutableState<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // This key stays set until the clear lambda resets it to null.
        this.selectedGameType.value = "DOTS_AND_LINES"
        this.showGameTypeDialog.value = false
        this.showContactPicker.value = true
    }
}
