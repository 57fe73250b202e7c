/*
 * Builds a BadgeData from the popup info plus the given earned flag and date, and stores it in
 * shared state that the sheet observes.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Open bottom sheet for the badge with the given earn date
internal class BadgeEarnedSheetAction(
    private val popupInfo: BadgePopupInfo,
    private val viewerEarned: Boolean,
    private val earnedDate: Long,
    private val selectedBadgeForSheet: MutableState<BadgeData?>
) : () -> Unit {
    override fun invoke() {
        // Writing the state's value notifies composables that read it, so the sheet shows this
        // badge.
        selectedBadgeForSheet.value = BadgeData(
            name = popupInfo.name,
            icon = popupInfo.icon,
            color = popupInfo.color,
            earned = viewerEarned,
            description = popupInfo.description,
            hidden = popupInfo.hidden,
            earnedDate = earnedDate,
            rarity = popupInfo.rarity
        )
    }
}
