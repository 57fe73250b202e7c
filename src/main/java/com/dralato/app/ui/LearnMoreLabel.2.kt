package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped label so it can sit inside a button's content slot, using body font size.
 */
class LearnMoreLabel(private val currentFontSize: String) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        Text("Learn More", fontSize = getBodyFontSize(currentFontSize))
    }

}
