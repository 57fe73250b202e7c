package com.dralato.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.s_2

/** onDispose handler of the lifecycle DisposableEffect. */
class SettingsScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: s_2,
) : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition. It passes the same observer that was captured at
     * construction to lifecycle.b.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.b(observer)
    }
}
