/*
 * Closes the contact picker and clears the chosen game type, undoing what the game-type select
 * lambdas set.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class GamesScreenClearSelection(
    private val showContactPicker: MutableState<Boolean>,
    private val selectedGameType: MutableState<String?>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        this.showContactPicker.value = false
        this.selectedGameType.value = null
    }
}
