/*
 * Lays out one shield badge for each showcase slot, spaced evenly across the full width. Clicking
 * a filled slot writes that badge and its slot index into two caller-owned states. An empty (null)
 * slot shows a placeholder badge and calls the navigation callback instead. Both states are
 * written on every filled-slot click, so the selected badge always matches its slot position.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AccountShowcaseRow(
    showcaseSlots: List<BadgeData?>,
    emptySlotBadge: BadgeData,
    currentFontSize: String,
    selectedBadge: MutableState<BadgeData?>,
    selectedBadgeSlotIndex: MutableState<Int?>,
    onNavigateToAchievements: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        showcaseSlots.forEachIndexed { index, slotBadge ->
            val badge = slotBadge ?: emptySlotBadge
            // The remember keys include index and slotBadge, so each slot gets its own handler,
            // and it is rebuilt when that slot's content changes.
            ShieldBadge(
                badge = badge,
                currentFontSize = currentFontSize,
                onClick = remember(slotBadge, selectedBadge, selectedBadgeSlotIndex, index, onNavigateToAchievements) {
                    {
                        // An empty slot leads to the achievements screen instead of selecting a badge
                        if (slotBadge != null) {
                            selectedBadge.value = slotBadge
                            selectedBadgeSlotIndex.value = index
                        } else {
                            onNavigateToAchievements()
                        }
                    }
                }
            )
        }
    }
}
