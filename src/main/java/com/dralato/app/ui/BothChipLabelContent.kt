/*
 * Renders the fixed chip label "Both" as a composable object, sized by passing the stored font
 * size setting to getSmallFontSize.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BothChipLabelContent(
    private val currentFontSize: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "Both",
            fontSize = getSmallFontSize(
                currentFontSize,
            ),
        )
    }
}
