/*
 * Lays out three equal-width stat chips for wins, losses and draws in one full-width row. Each
 * chip shows its count as text with its own icon and colour.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.StatsChipsRow(
    wins: Long,
    losses: Long,
    draws: Long,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) on each chip splits the width left after the 8 dp gaps evenly, so the chips
        // keep the same size whatever their digit counts.
        StatChip(
            icon = Icons.Filled.EmojiEvents,
            label = "Wins",
            value = wins.toString(),
            color = Color(0xFF4CAF50),
            modifier = Modifier.weight(1f),
        )
        StatChip(
            icon = Icons.Filled.Close,
            label = "Losses",
            value = losses.toString(),
            color = Color(0xFFE53935),
            modifier = Modifier.weight(1f),
        )
        StatChip(
            icon = Icons.Filled.Balance,
            label = "Draws",
            value = draws.toString(),
            color = Color(0xFFFFA726),
            modifier = Modifier.weight(1f),
        )
    }
}
