/*
 * Draws the label of a group-creation button. While the shared creating flag is true, it shows a
 * small spinner and a busy label instead.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CreateGroupButtonContent(
    private val isCreating: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading isCreating.value here subscribes this composable, so it redraws when the flag
        // flips.
        if (isCreating.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
            // The spacer keeps an 8 dp gap between the spinner and the text, and exists only while
            // the spinner shows.
            Spacer(Modifier.width(8.dp))
        }
        Text(if (isCreating.value) "Creating..." else "Create")
    }
}
