/*
 * A row-scoped composable that shows "Learn More" at getBodyFontSize of the stored setting; as a
 * RowScope function it fits row content slots.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LearnMoreLabel(
    private val currentFontSize: String
) : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(rowScope: RowScope) {
        Text(text = "Learn More", fontSize = getBodyFontSize(currentFontSize))
    }
}
