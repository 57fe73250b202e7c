/*
 * Each invocation creates a new, independent visibility state that starts as true.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object StatusBarOverlayVisibleFactory : () -> MutableState<Boolean> {
    override operator fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
