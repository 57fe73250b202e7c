/*
 * Waits two seconds, then clears the copied flag so the notice hides.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

suspend fun hideCopiedMessageAfterDelay(showCopiedMessage: MutableState<Boolean>) {
    kotlinx.coroutines.delay(2000)
    showCopiedMessage.value = false
}
