/*
 * Callback object that reports the Z_A sort choice to its sort handler.
 */
package com.dralato.app.ui

internal class ZaSortAction(
    private val onSortChanged: (AchievementSort) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSortChanged(AchievementSort.Z_A)
    }
}
