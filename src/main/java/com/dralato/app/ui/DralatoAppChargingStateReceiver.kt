/*
 * Sets a shared Boolean state from power connect and disconnect broadcasts, so any reader of that
 * state sees the latest charging status reported by the system.
 */
package com.dralato.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.dralato.app.util.DebugLogger

/** BroadcastReceiver for battery charging events that updates isCharging. */
internal class DralatoAppChargingStateReceiver(
    private val isChargingDelegate: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        DebugLogger.d("DralatoApp", "Battery receiver onReceive: action=${intent?.action}")
        // A null intent or any other action falls through the when and leaves the state unchanged.
        when (intent?.action) {
            Intent.ACTION_POWER_CONNECTED -> {
                // The state changes only when a broadcast arrives, so it holds its old value until
                // the next one.
                isChargingDelegate.value = true
                DebugLogger.i("DralatoApp", "Power connected - isCharging set to true")
            }
            Intent.ACTION_POWER_DISCONNECTED -> {
                isChargingDelegate.value = false
                DebugLogger.i("DralatoApp", "Power disconnected - isCharging set to false")
            }
        }
    }

}
