/*
 * Callback that reports the EARNED show filter to its filter-change handler.
 */
package com.dralato.app.ui

internal class ShowEarnedFilterAction(
    private val onShowFilterChanged: (AchievementShowFilter) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onShowFilterChanged(AchievementShowFilter.EARNED)
    }
}
