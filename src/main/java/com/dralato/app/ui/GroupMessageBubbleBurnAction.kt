/*
 * Confirms a burn prompt: it hides the dialog, sets the flag that reveals the burned content, and
 * only then tells the view model that a burn message was read.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class GroupMessageBubbleBurnAction(
    private val viewModel: DralatoViewModel,
    private val showBurnDialogDelegate: MutableState<Boolean>,
    private val showBurnContentDelegate: MutableState<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        showBurnDialogDelegate.value = false
        showBurnContentDelegate.value = true
        viewModel.onBurnMessageRead()
    }
}
