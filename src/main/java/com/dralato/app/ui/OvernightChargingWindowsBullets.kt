/*
 * Shows four example uses for overnight charging windows as one bulleted text item. It is sized
 * from the stored font-size setting and tinted with the theme's primary color.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class OvernightChargingWindowsBullets(
    private val currentFontSize: String,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // The explicit color overrides whatever color the body-medium style would give, which sets
        // these examples apart from the other bullet texts.
        Text(
            text =
                "• People who charge overnight (11 PM - 7 AM)\n" +
                    "• People who charge at work (9 AM - 5 PM)\n" +
                    "• Replacing paid/ad-supported clock apps\n" +
                    "• Contributing to network without commitment",
            // Keep type style, override size
            fontSize = getBodyFontSize(currentFontSize),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
