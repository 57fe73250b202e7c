package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AutoLockOneMinuteOptionLabel(currentFontSize: String) {
    // Label text must stay in step with the 60,000 ms value autoLockOneMinuteOptionSelect sends.
    Text("1m", fontSize = getSmallFontSize(currentFontSize))
}
