/*
 * Draws a fixed message in the theme's error colour; the text is set once at construction and
 * cannot change.
 */
package com.dralato.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AuthenticatorSetupDialogErrorText(
    private val text: String
) {
    @Composable
    operator fun invoke() {
        Text(this.text, color = MaterialTheme.colorScheme.error)
    }
}
