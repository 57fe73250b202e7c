package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AutoLockFiveMinutesOptionLabel(currentFontSize: String) {
    // Label text must stay in step with the 300,000 ms value autoLockFiveMinutesOptionSelect sends.
    Text("5m", fontSize = getSmallFontSize(currentFontSize))
}
