/*
 * Disposal result that stops discovery on the view model when its effect is disposed, as on
 * leaving composition.
 */
package com.dralato.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class StopDiscoveryOnDispose(
    private val viewModel: DralatoViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopDiscovery()
    }
}
