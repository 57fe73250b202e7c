/*
 * Shows the overnight end time as Text inside a row, formatting the hour and minute states with
 * formatTime. Reading both states means the label recomposes when either one changes.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OvernightEndTimeLabel(
    private val currentFontSize: String,
    private val overnightEndHour: MutableState<Int>,
    private val overnightEndMinute: MutableState<Int>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = formatTime(overnightEndHour.value, overnightEndMinute.value),
            fontSize = getBodyFontSize(currentFontSize)
        )
    }
}
