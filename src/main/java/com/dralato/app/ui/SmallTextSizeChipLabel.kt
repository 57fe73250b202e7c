/*
 * Renders the word "Small" at a fixed 14 sp, set directly instead of taken from a theme typography
 * style.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val SmallTextSizeChipLabel: @Composable () -> Unit = {
    Text(
          text = "Small",
          fontSize = 14.sp
        )
}
