/*
 * Shows the overnight start time as Text inside a row, formatting the hour and minute states with
 * formatTime. Reading both states means the label recomposes when either one changes.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OvernightStartTimeLabel(
    private val currentFontSize: String,
    private val overnightStartHour: MutableState<Int>,
    private val overnightStartMinute: MutableState<Int>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = formatTime(overnightStartHour.value, overnightStartMinute.value),
            fontSize = getBodyFontSize(currentFontSize)
        )
    }
}
