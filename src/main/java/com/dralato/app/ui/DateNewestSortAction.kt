/*
 * Callback that reports the DATE_NEWEST sort choice to its sort handler.
 */
package com.dralato.app.ui

internal class DateNewestSortAction(
    private val onSortChanged: (AchievementSort) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSortChanged(AchievementSort.DATE_NEWEST)
    }
}
