package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AutoLockFifteenMinutesOptionLabel(currentFontSize: String) {
    // Label text must stay in step with the 900,000 ms value autoLockFifteenMinutesOptionSelect sends.
    Text("15m", fontSize = getSmallFontSize(currentFontSize))
}
