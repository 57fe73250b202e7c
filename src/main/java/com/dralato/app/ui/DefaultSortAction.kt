/*
 * Callback that reports the DEFAULT sort choice to its sort handler.
 */
package com.dralato.app.ui

internal class DefaultSortAction(
    private val onSortChanged: (AchievementSort) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSortChanged(AchievementSort.DEFAULT)
    }
}
