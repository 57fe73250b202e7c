/*
 * Supplies the closing block of the background reliability dialog: one fixed text drawn as a
 * single bodyMedium Text.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable

/**
 * The LazyItemScope receiver lets this be passed straight to a lazy list item call, as the dialog
 * body does; the string's blank-line breaks split it into three paragraphs within one Text.
 */
@JvmField
@Stable
val technicalBackgroundDetails: @Composable LazyItemScope.() -> Unit =
    {
        Text(
            text = "WiFi Aware requires persistent wake locks (to keep CPU alive) and WiFi locks (to prevent WiFi hardware sleep) to function reliably when your screen is off. Without these locks, Android's power management terminates WiFi Aware sessions, causing message delivery failures.\n\nThe December 2025 battery optimization reduced lock time from 24/7 to 90s/4min, which improved battery by 75%. This setting lets you choose your preferred trade-off.\n\nDefault: 'Battery Saver' mode provides excellent battery life with acceptable message delays. Use 'Medium' or 'Maximum' modes if you need faster message delivery.",
            style = MaterialTheme.typography.bodyMedium
        )
    }
