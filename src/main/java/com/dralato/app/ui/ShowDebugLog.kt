/*
 * Callback that sets the debug log flag to true; repeated calls change nothing.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ShowDebugLog(
    private val showDebugLog: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showDebugLog.value = true
    }
}
