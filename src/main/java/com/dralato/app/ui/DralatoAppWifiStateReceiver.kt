/*
 * Sets a shared Boolean from Wi-Fi state broadcasts, and the value is true only when the reported
 * state is enabled.
 */
package com.dralato.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.compose.runtime.MutableState

/** Observes Wi-Fi state changes via broadcast. */
internal class DralatoAppWifiStateReceiver(
    private val isWifiEnabledDelegate: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null && intent.action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
            // A missing extra defaults to WIFI_STATE_UNKNOWN, and every state except enabled maps
            // to false; for example, WIFI_STATE_ENABLING gives false.
            val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
            isWifiEnabledDelegate.value = state == WifiManager.WIFI_STATE_ENABLED
        }
    }

}
