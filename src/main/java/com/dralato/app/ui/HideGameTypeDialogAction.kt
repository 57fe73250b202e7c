/*
 * Writes false into the dialog state the caller passes in, so composables that read it recompose
 * with the flag cleared.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Hides the game type dialog
internal class HideGameTypeDialogAction(
    private val showGameTypeDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showGameTypeDialog.value = false
    }
}
