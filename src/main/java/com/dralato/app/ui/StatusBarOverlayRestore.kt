/*
 * On dispose, sets the shared overlay-visibility state back to true, the initial value the factory
 * gives.
 */
package com.dralato.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class StatusBarOverlayRestore(
    private val statusBarOverlayVisible: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        statusBarOverlayVisible.value = true
    }
}
