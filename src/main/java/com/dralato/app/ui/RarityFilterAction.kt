/*
 * Callback that sets the rarity filter to the rarity fixed at construction.
 */
package com.dralato.app.ui

internal class RarityFilterAction(
    private val onRarityFilterChanged: (BadgeRarity?) -> Unit,
    private val rarity: BadgeRarity,
) : () -> Unit {
    override fun invoke() {
        onRarityFilterChanged(rarity)
    }
}
