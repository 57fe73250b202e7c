/*
 * Shows the word "Never" in the small font size chosen by currentFontSize.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun NeverLabel(currentFontSize: String) {
    Text(text = "Never", fontSize = getSmallFontSize(currentFontSize))
}
