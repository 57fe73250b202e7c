/*
 * Draws one row as the body of a lazy list item. The row index picks a slot list from items. Each
 * filled slot becomes a ShieldBadge, and clicking it stores that badge in the shared selectedBadge
 * state. Each null slot becomes a fixed-width box.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One row of the badge grid; empty slots get a spacer so the row stays aligned.
internal class ItemsContentBlock(
    private val items: List<List<Pair<BadgeData, *>?>>,
    private val currentFontSize: String,
    private val selectedBadge: MutableState<BadgeData?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        it: Int,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // The index must lie within items or the lookup throws; slots are drawn in list order,
            // left to right.
            items[it].forEach { slot ->
                if (slot != null) {
                    val badge = slot.first
                    // Only the pair's first value is used. Remembering the click object keyed on
                    // selectedBadge and badge keeps it across recompositions and builds a new one
                    // only when either key changes.
                    ShieldBadge(
                        badge = badge,
                        currentFontSize = currentFontSize,
                        onClick = remember(selectedBadge, badge) { SelectBadgeAction(badge, selectedBadge) },
                    )
                } else {
                    Box(modifier = Modifier.width(88.dp))
                }
            }
        }
    }
}
