/*
 * Receives each nearby-device list from a flow, publishes it to the view model's nearby-devices
 * state, and passes its size to the peak-active-peers statistic.
 */
package com.dralato.app.ui

import com.dralato.app.network.NearbyDevice
import com.dralato.app.util.StatKey
import kotlinx.coroutines.flow.FlowCollector

internal class NearbyDevicesCollector(private val model: DralatoViewModel) : FlowCollector<List<NearbyDevice>> {
    /**
     * Each emission replaces the whole published list, so devices missing from a new list drop out
     * of the state.
     */
    override suspend fun emit(devices: List<NearbyDevice>) {
        model._nearbyDevices.value = devices

        // Track the highest number of active peers for statistics
        model.statsManager.setMax(StatKey.HIGHEST_ACTIVE_PEERS, devices.size.toLong())
    }
}
