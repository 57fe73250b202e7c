/*
 * Cancels a delete prompt by closing the dialog only, leaving the message and the view model
 * untouched.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class GroupMessageBubbleDeleteDismiss(
    private val showDeleteDialogDelegate: MutableState<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        showDeleteDialogDelegate.value = false
    }
}
