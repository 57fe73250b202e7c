/*
 * Shows a given message as text in the theme's error colour, as a composable that is invoked like
 * a function.
 */
package com.dralato.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AppLockScreenErrorText(private val message: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error
        )
    }
}
