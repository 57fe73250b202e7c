package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AutoLockThirtyMinutesOptionLabel(currentFontSize: String) {
    // Label must match the 1,800,000 ms (30 × 60,000) that autoLockThirtyMinutesOptionSelect sends.
    Text("30m", fontSize = getSmallFontSize(currentFontSize))
}
