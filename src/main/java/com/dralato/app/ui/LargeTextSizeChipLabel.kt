/*
 * Supplies a stored composable that draws the word "Large" at 18 sp, one step above the Medium
 * label's 16 sp.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.unit.sp

@JvmField
@Stable
val LargeTextSizeChipLabel: @Composable () -> Unit =
    {
            Text(text = "Large", fontSize = 18.sp)
        }
