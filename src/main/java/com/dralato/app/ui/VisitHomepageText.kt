/*
 * Shows the homepage address as Text in a Row, sized by getBodyFontSize for the current font size;
 * the Text itself has no click handling.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.VisitHomepageText(
    currentFontSize: String
) {
    Text(
        "Visit https://homepage.example",
        fontSize = getBodyFontSize(currentFontSize),
        style = MaterialTheme.typography.bodyMedium
    )
}
