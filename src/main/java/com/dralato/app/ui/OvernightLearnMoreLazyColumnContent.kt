/*
 * Appends the overnight relay hub explanation to a LazyColumn as a fixed sequence of items, each a
 * heading, a bullet block or a paragraph. The order of the item calls in invoke is the on-screen
 * order. The section helpers are built with the same font-size setting and invoked with the item
 * scope. The display-mode and why-use-it blocks are written as inline Text calls instead.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight

/**
 * Explanatory Text items of the background settings list (phone-as-hub, why use it, zero-ads pitch).
 */
internal class OvernightLearnMoreLazyColumnContent(
    private val currentFontSize: String
) : (LazyListScope) -> Unit {
    /**
     * Not composable itself: it runs in the LazyColumn builder, and only the item lambdas compose.
     * Each helper is constructed anew whenever its item recomposes.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { WhatIsOvernightRelayHubHeading(currentFontSize)(this) }
        lazyColumn.item { OvernightRelayHubDescription(currentFontSize)(this) }
        lazyColumn.item { HowDoesItWorkHeading(currentFontSize)(this) }
        lazyColumn.item { OvernightBehaviorBullets(currentFontSize)(this) }
        lazyColumn.item { DisplayModesHeading(currentFontSize)(this) }
        // trimIndent drops the shared leading indent so the bullets start at the margin, while the
        // blank line survives as a paragraph break. The explicit fontSize overrides the size in
        // bodyMedium.
        lazyColumn.item {
            Text(
                text = """
                        Choose how your phone displays while acting as an overnight relay hub:
                        • Stats: View relay hub statistics and uptime
                        • Digital Clock: Large time display (bedside clock)
                        • Analog Clock: Classic clock face visualization

                        Each mode shows relay status and includes light/dark theme toggle (dark mode saves battery on OLED screens).
                    """.trimIndent(),
                fontSize = getBodyFontSize(currentFontSize),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // An inline bold heading that matches the helper headings, using the body font size.
        lazyColumn.item { Text(text = "Why use it?", fontSize = getBodyFontSize(currentFontSize), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium) }
        lazyColumn.item {
            Text(
                text = """
                        Replace ad-riddled clock apps while strengthening the mesh network:
                        • Free bedside clock (no ads!)
                        • Zero battery impact (phone is charging)
                        • Extends network coverage during nighttime
                        • No disruption to daily phone use
                        • Helps your community's mesh network
                    """.trimIndent(),
                fontSize = getBodyFontSize(currentFontSize),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        lazyColumn.item { Text(text = "Perfect for:", fontSize = getBodyFontSize(currentFontSize), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium) }
        lazyColumn.item { OvernightChargingWindowsBullets(currentFontSize)(this) }
    }
}
