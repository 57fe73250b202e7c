package com.dralato.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** DralatoApp private helper. */
internal class DralatoAppKtDralatoApp21InvokeOnDispose1(
    private val context: Context,
    private val receiver: DralatoAppKtDralatoApp21Receiver1,
) : DisposableEffectResult {
    /**
     * Unregistering a receiver that is no longer registered throws, so this must run once per
     * registration.
     */
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }

}
