/*
 * Exposes the view model's pairing cancellation as a no-argument click callback.
 */
package com.dralato.app.ui

internal class CancelPairingAction(
    private val viewModel: DralatoViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cancelPairing()
}
