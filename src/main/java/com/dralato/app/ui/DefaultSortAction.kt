package com.dralato.app.ui

/**
 * Fixed callback that always reports the DEFAULT sort when invoked.
 */
private class DefaultSortAction(
    private val onSortChanged: (AchievementSort) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSortChanged(AchievementSort.DEFAULT)
    }
}
