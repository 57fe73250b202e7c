package com.dralato.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleEventObserver

/** onDispose handler of the lifecycle DisposableEffect. */
class SettingsScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition. It passes the same observer that was captured at
     * construction to lifecycle.removeObserver.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
