/*
 * Renders the cancel label of a username-change dialog, with its font size taken from the stored
 * setting.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class UsernameChangeDialogCancelText(private val fontSizeSetting: String) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // getBodyFontSize runs on every composition, so each recomposition reads the current
        // setting.
        Text(text = "Cancel", fontSize = getBodyFontSize(fontSizeSetting))
    }
}
