/*
 * Disposal step that unregisters the Wi-Fi state receiver from this context, so the receiver must
 * already be registered on it.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** DralatoApp private helper. */
internal class DralatoAppUnregisterWifiStateReceiverOnDispose(
    private val context: Context,
    private val receiver: DralatoAppWifiStateReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }

}
