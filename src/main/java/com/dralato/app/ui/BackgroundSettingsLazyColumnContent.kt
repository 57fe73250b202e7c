/*
 * Builds the background settings page as lazy list content: an instance is itself a function over
 * LazyListScope, so it can be passed wherever a LazyColumn content lambda is expected. Invoking it
 * adds eight items in a fixed order. The first seven are titles and bodies from other composables.
 * The last is the battery warning text, drawn in the theme's error color.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

/**
 * currentFontSize is captured once at construction and passed to every item, so a changed size
 * only shows once a new instance is built and invoked.
 */
class BackgroundSettingsLazyColumnContent(
    private val currentFontSize: String,
) : (LazyListScope) -> Unit {
    /**
     * Each lazyColumn.item call adds exactly one item, so reordering these calls reorders the page
     * on screen.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            BackgroundSettingsPageRelayHubModeTitle(currentFontSize)
        }
        lazyColumn.item {
            BackgroundSettingsPageRelayHubModeBody(currentFontSize)
        }
        lazyColumn.item {
            BackgroundSettingsPageDifferenceTitle(currentFontSize)
        }
        lazyColumn.item {
            BackgroundSettingsPageRelayHubLimitsBody(currentFontSize)
        }
        lazyColumn.item {
            BackgroundSettingsPagePlacementTitle(currentFontSize)
        }
        lazyColumn.item {
            BackgroundSettingsPagePlacementBody(currentFontSize)
        }
        lazyColumn.item {
            BackgroundSettingsPageBatteryTitle(currentFontSize)
        }

        // Battery warning (item)
        lazyColumn.item {
            // The three tips are one string split by newlines, so they form a single list item
            // rather than one item per bullet.
            Text(
                text = "Relay hub mode uses more battery than normal mode due to increased forwarding activity. Consider:\n• Keeping the device plugged in\n• Using an old phone dedicated as a relay hub\n• Placing near a power source",
                color = MaterialTheme.colorScheme.error,
                // Keep same size as other description texts
                fontSize = getBodyFontSize(currentFontSize),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
