/*
 * Composable content that shows, as Text, the label getDisplayLabel returns for the rarity fixed
 * at construction.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RarityLabelContent(
    private val rarity: BadgeRarity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(getDisplayLabel(rarity))
    }
}
