/*
 * Callback that clears the rarity filter by passing null to its handler.
 */
package com.dralato.app.ui

internal class ClearRarityFilterAction(
    private val onRarityFilterChanged: (BadgeRarity?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onRarityFilterChanged(null)
    }
}
