/*
 * Restores the status bar colour and light-icon setting saved before a DisposableEffect changed
 * them. Dispose writes both saved values back and skips whichever target is null.
 */
package com.dralato.app.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class StatusBarAppearanceRestore(
    private val activity: Activity?,
    private val originalStatusBarColor: Int,
    private val insetsController: WindowInsetsControllerCompat?,
    private val originalLightStatusBars: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.statusBarColor = originalStatusBarColor
        // This runs independently of the colour line, so a null activity still lets icons restore.
        insetsController?.isAppearanceLightStatusBars = originalLightStatusBars
    }
}
