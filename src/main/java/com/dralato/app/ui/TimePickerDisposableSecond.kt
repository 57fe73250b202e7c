/*
 * The same cleanup for a second time picker dialog, dismissing it when its DisposableEffect is
 * disposed.
 */
package com.dralato.app.ui

import android.app.TimePickerDialog
import androidx.compose.runtime.DisposableEffectResult

internal class TimePickerDisposableSecond(
    val timePickerDialog2: TimePickerDialog,
) : DisposableEffectResult {
    override fun dispose() {
        timePickerDialog2.dismiss()
    }
}
