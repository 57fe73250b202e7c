/*
 * Callback object that reports the A_Z sort choice to its sort handler.
 */
package com.dralato.app.ui

internal class AzSortAction(
    private val onSortChanged: (AchievementSort) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSortChanged(AchievementSort.A_Z)
    }
}
