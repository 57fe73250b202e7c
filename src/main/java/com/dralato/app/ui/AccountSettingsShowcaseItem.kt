/*
 * Builds the Showcase card for a lazy list, showing the badge slots through AccountShowcaseRow
 * and, under a condition, a share button in the card's trailing slot.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralato.app.database.ContactEntity

class AccountSettingsShowcaseItem(
    private val showcaseSlots: List<BadgeData?>,
    private val currentFontSize: String,
    private val onShareShowcaseToContact: ((ContactEntity) -> Unit)?,
    private val showShowcaseSharePickerDelegate: MutableState<Boolean>,
    private val emptySlotBadge: BadgeData,
    private val selectedBadgeDelegate: MutableState<BadgeData?>,
    private val selectedBadgeSlotIndexDelegate: MutableState<Int?>,
    private val onNavigateToAchievements: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // A slot counts as equipped when it is non-null; all-null slots or an empty list give
        // false.
        val hasAnyEquipped = showcaseSlots.any { it != null }
        // The share button shows only with both a share callback and an equipped slot: slots
        // [null, badge, null] plus a callback show it, while all-null slots hide it.
        SettingsCard(
            "Showcase",
            currentFontSize,
            trailing =
                if (onShareShowcaseToContact != null && hasAnyEquipped) {
                    {
                        AccountSharePickerButton(showShowcaseSharePickerDelegate)
                    }
                } else {
                    null
                },
        ) {
            AccountShowcaseRow(
                showcaseSlots,
                emptySlotBadge,
                currentFontSize,
                selectedBadgeDelegate,
                selectedBadgeSlotIndexDelegate,
                onNavigateToAchievements,
            )
        }
    }
}
