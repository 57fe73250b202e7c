/*
 * Used as a DisposableEffect body, it mirrors lifecycle start and stop into a shared Boolean,
 * adding an observer on invoke and removing it on dispose.
 */
package com.dralato.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Tracks whether the app is in the foreground. */
internal class DralatoAppForegroundTrackingEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val isAppInForegroundDelegate: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_START marks the app as foregrounded and ON_STOP clears it; all other events
                // leave the value as it is.
                Lifecycle.Event.ON_START -> isAppInForegroundDelegate.value = true
                Lifecycle.Event.ON_STOP -> isAppInForegroundDelegate.value = false
                else -> {}
            }
        }
        // A newly added observer receives the events up to the owner's current state, so an owner
        // already STARTED sets the value to true at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        return disposableEffectScope.onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

}
