/*
 * Returned from a DisposableEffect, it unregisters the given preference change listener from the
 * same SharedPreferences when the effect leaves composition or restarts.
 */
package com.dralato.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

/** DralatoApp private helper. */
internal class DralatoAppUnregisterPreferenceListenerOnDispose(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

}
