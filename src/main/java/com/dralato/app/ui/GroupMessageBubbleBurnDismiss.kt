/*
 * Closes the burn dialog and does nothing else, leaving the reveal flag as it was and the view
 * model untouched.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class GroupMessageBubbleBurnDismiss(
    private val showBurnDialogDelegate: MutableState<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        showBurnDialogDelegate.value = false
    }
}
