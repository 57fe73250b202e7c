package com.dralato.app.ui

import androidx.compose.runtime.DisposableEffectResult

/** Стоп discovery при выходе из диалога */
class AddMemberDialogDiscoveryStop(private val viewModel: DralatoViewModel) : DisposableEffectResult {
    /**
     * Runs when the dialog leaves composition, so discovery never keeps running after the dialog
     * closes.
     */
    override fun dispose() { viewModel.stopDiscovery() }
}
