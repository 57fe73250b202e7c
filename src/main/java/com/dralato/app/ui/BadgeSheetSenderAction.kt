/*
 * Copies the popup's badge fields, the viewer's earned flag and the sender's earn date into the
 * shared sheet state, but only when popup info exists.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Open bottom sheet for sender's badge earn date
internal class BadgeSheetSenderAction(
    private val popupInfo: BadgePopupInfo?,
    private val viewerEarned: Boolean,
    private val senderEarnedDate: Long,
    private val selectedBadgeForSheet: MutableState<BadgeData?>
) : () -> Unit {
    override fun invoke() {
        // A null popup leaves the state unchanged, so no sheet opens.
        popupInfo?.let {
            selectedBadgeForSheet.value = BadgeData(
                name = it.name,
                icon = it.icon,
                color = it.color,
                earned = viewerEarned,
                description = it.description,
                hidden = it.hidden,
                earnedDate = senderEarnedDate,
                rarity = it.rarity
            )
        }
    }
}
