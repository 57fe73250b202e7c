package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the relay hub "Learn More" button.
internal class LearnMoreText(
    private val currentFontSize: String
) {
    /**
     * RowScope receiver matches a button's content lambda; the label follows the user's body font
     * size setting.
     */
    @Composable
    fun RowScope.invoke() {
        Text(
            "Learn More",
            fontSize = getBodyFontSize(currentFontSize)
        )
    }
}
