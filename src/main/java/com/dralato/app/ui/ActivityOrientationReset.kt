/*
 * Resets the activity to unspecified orientation when the owning DisposableEffect is disposed,
 * doing nothing if the activity is null.
 */
package com.dralato.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

class ActivityOrientationReset(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
