/*
 * Chooses tic-tac-toe by storing its type key, closing the game-type dialog and then opening the
 * contact picker.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class GamesScreenSelectTicTacToe(
    private val selectedGameType: MutableState<String?>,
    private val showGameTypeDialog: MutableState<Boolean>,
    private val showContactPicker: MutableState<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // The clear lambda later resets this value to null.
        this.selectedGameType.value = "TIC_TAC_TOE"
        this.showGameTypeDialog.value = false
        this.showContactPicker.value = true
    }
}
