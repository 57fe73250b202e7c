/*
 * Returns a lazy-list item lambda that takes an index, picks that row from items and lays its
 * slots out evenly across the full width. Each badge click writes the pair's first element into
 * the shared selectedBadge state; the second element is never read.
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

// Item content for a lazy list of badge rows; a null slot keeps its place as an empty box.
internal fun AchievementsItemContent(
    items: List<List<Pair<BadgeData, *>?>>,
    currentFontSize: String,
    selectedBadge: MutableState<BadgeData?>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val row = items[index]
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        row.forEach { badge ->
            if (badge != null) {
                // The click lambda is remembered per selectedBadge and badge, so recomposition
                // reuses it until either key changes.
                ShieldBadge(
                    badge.first,
                    currentFontSize,
                    onClick = remember(selectedBadge, badge.first) { { selectedBadge.value = badge.first } },
                )
            } else {
                // The empty box takes up the null slot, so the other badges keep their positions
                // in the row.
                Box(Modifier.width(88.dp))
            }
        }
    }
}
