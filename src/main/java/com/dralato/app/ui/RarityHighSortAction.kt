/*
 * Callback that reports the RARITY_HIGH sort choice to its sort handler.
 */
package com.dralato.app.ui

internal class RarityHighSortAction(
    private val onSortChanged: (AchievementSort) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSortChanged(AchievementSort.RARITY_HIGH)
    }
}
