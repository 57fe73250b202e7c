/*
 * Callback that reports the RARITY_LOW sort choice to its sort handler.
 */
package com.dralato.app.ui

internal class RarityLowSortAction(
    private val onSortChanged: (AchievementSort) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSortChanged(AchievementSort.RARITY_LOW)
    }
}
