/*
 * Builds a composable label that reads "New Username" at the body font size for fontSizeSetting.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun NewUsernameLabel(fontSizeSetting: String): @Composable () -> Unit = invoke@{
    Text("New Username", fontSize = getBodyFontSize(fontSizeSetting))
}
