/*
 * Effect cleanup that dismisses the held time picker dialog when its DisposableEffect leaves
 * composition or restarts.
 */
package com.dralato.app.ui

import android.app.TimePickerDialog
import androidx.compose.runtime.DisposableEffectResult

internal class TimePickerDisposableFirst(
    val timePickerDialog: TimePickerDialog,
) : DisposableEffectResult {
    override fun dispose() {
        timePickerDialog.dismiss()
    }
}
