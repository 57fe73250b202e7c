/*
 * Shows the bold "How is it different?" heading in a lazy list item; the LazyItemScope receiver
 * goes unused and only limits where the function can be called.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LazyItemScope.BackgroundSettingsPageDifferenceTitle(currentFontSize: String) {
    Text(
        "How is it different?",
        fontSize = getBodyFontSize(currentFontSize),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium,
    )
}
