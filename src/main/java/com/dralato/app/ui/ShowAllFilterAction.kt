/*
 * Callback that reports the ALL show filter to its filter-change handler.
 */
package com.dralato.app.ui

internal class ShowAllFilterAction(
    private val onShowFilterChanged: (AchievementShowFilter) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onShowFilterChanged(AchievementShowFilter.ALL)
    }
}
