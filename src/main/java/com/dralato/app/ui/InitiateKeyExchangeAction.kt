/*
 * When invoked, starts a key exchange with one nearby device through the view model.
 */
package com.dralato.app.ui

import com.dralato.app.network.NearbyDevice

internal class InitiateKeyExchangeAction(
    private val viewModel: DralatoViewModel,
    private val device: NearbyDevice,
) : () -> Unit {
    override fun invoke() = viewModel.initiateKeyExchange(device)
}
