/*
 * Callback that reports the DATE_OLDEST sort choice to its sort handler.
 */
package com.dralato.app.ui

internal class DateOldestSortAction(
    private val onSortChanged: (AchievementSort) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSortChanged(AchievementSort.DATE_OLDEST)
    }
}
