/*
 * Draws a penalty label as bold medium body text in the given color, padded 12 dp on every side.
 * Text and color are fixed when the object is built, so callers pass them already resolved.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ViolationPenaltyText(
    private val penaltyText: String,
    private val penaltyColor: Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = penaltyText,
            modifier = Modifier.padding(12.dp),
            color = penaltyColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
