/*
 * Serves as a DisposableEffect body that registers a lifecycle observer calling
 * viewModel.closeConversation on every ON_STOP, and removes that observer when the effect is
 * disposed.
 */
package com.dralato.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Closes the open conversation when the lifecycle owner stops. */
internal class DralatoAppCloseConversationOnStopEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: DralatoViewModel,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // A new observer is created on each invocation, so each effect run removes exactly the
        // registration it added.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Other lifecycle events are ignored.
                viewModel.closeConversation()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        return disposableEffectScope.onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

}
