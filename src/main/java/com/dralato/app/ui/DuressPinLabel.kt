/*
 * Shows the label for the duress PIN row, worded by whether one is set.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dralato.app.util.UserPreferences

@Composable
internal fun RowScope.DuressPinLabel(userPrefs: UserPreferences, currentFontSize: String) {
    // Reads "Manage" once duress is enabled and "Set" otherwise, in body size.
    Text(
        text = if (userPrefs.isDuressEnabled()) "Manage Duress PIN" else "Set Duress PIN",
        fontSize = getBodyFontSize(currentFontSize)
    )
}
