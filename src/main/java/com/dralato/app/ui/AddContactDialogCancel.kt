/*
 * Adapts the view model's pairing cancellation into a no-argument callback.
 */
package com.dralato.app.ui

internal class AddContactDialogCancel(
    private val viewModel: DralatoViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cancelPairing()
}
