/*
 * Shows the four overnight relay hub rules as a single bulleted text for one lazy list item. Its
 * size comes from getBodyFontSize and the stored font-size setting.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class OvernightBehaviorBullets(
    private val currentFontSize: String,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Bullets are joined by concatenation, with each line ending in a newline. A new rule must
        // end the previous line with a newline, or the two will run together.
        Text(
            text =
                "• Auto-enables when phone is charging AND time is within your configured window\n" +
                    "• Auto-disables when you unplug the phone\n" +
                    "• Auto-disables when you interact with the phone (screen touch, opening app)\n" +
                    "• Does NOT interfere with manual relay hub mode",
            // Keep type style, override size
            fontSize = getBodyFontSize(currentFontSize),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
