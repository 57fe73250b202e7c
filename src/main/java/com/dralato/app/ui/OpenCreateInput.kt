/*
 * Swaps the choice view for the create-name input by turning one shared flag off and the other on.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class OpenCreateInput(
    private val showChoice: MutableState<Boolean>,
    private val showCreateInput: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showChoice.value = false
        showCreateInput.value = true
    }
}
