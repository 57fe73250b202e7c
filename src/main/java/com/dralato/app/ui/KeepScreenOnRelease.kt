/*
 * Clears the keep-screen-on window flag when the owning DisposableEffect is disposed; a null
 * activity or window skips this.
 */
package com.dralato.app.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnRelease(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
