/*
 * Supplies a stored composable that draws the word "Medium" at 16 sp, two sp below the Large
 * label's size.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.unit.sp

@JvmField
@Stable
val MediumTextSizeChipLabel: @Composable () -> Unit =
    {
            Text(text = "Medium", fontSize = 16.sp)
        }
