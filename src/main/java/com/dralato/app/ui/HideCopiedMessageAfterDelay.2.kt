package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the copied flag after two seconds; cancelling the coroutine first leaves it set.
 */
suspend fun hideCopiedMessageAfterDelay(showCopiedMessage: MutableState<Boolean>) {
    delay(2000)
    showCopiedMessage.value = false
}
