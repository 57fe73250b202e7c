/*
 * Builds composable row content that shows "Continue" at the size getBodyFontSize gives for
 * fontSizeSetting.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun ContinueButtonText(fontSizeSetting: String): @Composable RowScope.() -> Unit = invoke@{
    Text("Continue", fontSize = getBodyFontSize(fontSizeSetting))
}
