/*
 * No-argument callback that asks the view model to refresh device discovery.
 */
package com.dralato.app.ui

internal class RefreshDiscoveryAction(
    private val viewModel: DralatoViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshDiscovery()
    }
}
