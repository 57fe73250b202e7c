/*
 * Renders the confirm label of a username-change dialog, with its font size taken from the stored
 * setting.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class UsernameChangeDialogConfirmText(private val fontSizeSetting: String) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // This uses the same size lookup as the cancel label, so both dialog buttons get matching
        // text sizes.
        Text(text = "Yes, Change Username", fontSize = getBodyFontSize(fontSizeSetting))
    }
}
