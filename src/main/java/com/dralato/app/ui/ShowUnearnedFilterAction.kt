/*
 * Callback that reports the UNEARNED show filter to its filter-change handler.
 */
package com.dralato.app.ui

internal class ShowUnearnedFilterAction(
    private val onShowFilterChanged: (AchievementShowFilter) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onShowFilterChanged(AchievementShowFilter.UNEARNED)
    }
}
