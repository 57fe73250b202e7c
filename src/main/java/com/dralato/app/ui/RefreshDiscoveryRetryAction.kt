/*
 * Retry callback that asks the view model to refresh device discovery again.
 */
package com.dralato.app.ui

internal class RefreshDiscoveryRetryAction(
    private val viewModel: DralatoViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshDiscovery()
    }
}
