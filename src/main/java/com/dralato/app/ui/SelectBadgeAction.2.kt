package com.dralato.app.ui

import androidx.compose.runtime.MutableState

private class SelectBadgeAction(
    private val popupInfo: BadgePopupInfo?,
    private val viewerEarned: Boolean,
    private val senderEarnedDate: Long,
    private val selectedBadgeForSheet: MutableState<BadgeData?>,
) : () -> Unit {
    /**
     * With no popup info the click does nothing and returns Unit.
     */
    override fun invoke() = popupInfo?.let {
        // Earned state comes from the viewer, but the earned date is the sender's.
        selectedBadgeForSheet.value = BadgeData(
            name = it.name,
            icon = it.icon,
            color = it.color,
            earned = viewerEarned,
            description = it.description,
            hidden = it.hidden,
            earnedDate = senderEarnedDate,
        )
    } ?: Unit
}
