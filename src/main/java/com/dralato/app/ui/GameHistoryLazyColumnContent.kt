/*
 * Supplies the game history list's items when invoked on a LazyListScope, adding them top to
 * bottom in display order. First come the optional game-type filter chips, the win-rate summary
 * and two rows of outcome chips. A header, then either the match cards for the already filtered
 * sessions or one empty-state item, and finally a footer follow. Stats arrive precomputed, and
 * only the selected-type state is shared back to the chip row.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dralato.app.database.GameSessionEntity

/** Scrollable stats, filters, and match list for [GameHistoryScreen]'s [LazyColumn]. */
internal class GameHistoryLazyColumnContent(
    private val gameTypes: List<String>,
    private val filteredGames: List<GameSessionEntity>,
    private val selectedGameType: MutableState<String?>,
    private val winRate: Float,
    private val gamesPlayed: Long,
    private val currentStreak: Long,
    private val bestStreak: Long,
    private val wins: Long,
    private val losses: Long,
    private val draws: Long,
    private val forfeited: Long,
    private val opponentForfeited: Long,
    private val viewModel: DralatoViewModel
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // The filter row is emitted only with two or more game types; with zero or one there is no
        // chip row.
        if (gameTypes.size > 1) {
            lazyColumn.item { GameTypeChipsRow(selectedGameType, gameTypes) }
        }
        lazyColumn.item { WinRateItem(winRate, gamesPlayed, currentStreak, bestStreak) }
        lazyColumn.item { StatsChipsRow(wins, losses, draws) }
        // Forfeit counts get their own row, with each chip weighted 1f so the two split the width
        // equally.
        lazyColumn.item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatChip(Icons.Default.Flag, "Forfeited", forfeited.toString(), Color(0xFF78909C), Modifier.weight(1f))
                StatChip(Icons.Default.PersonOff, "Opp. Quit", opponentForfeited.toString(), Color(0xFF26A69A), Modifier.weight(1f))
            }
        }
        lazyColumn.item(content = ComposableSingletonsGameHistoryScreenKt.listHeaderItem())
        // An empty filtered list yields a single placeholder item rather than zero match cards.
        if (filteredGames.isEmpty()) {
            lazyColumn.item(content = ComposableSingletonsGameHistoryScreenKt.emptyHistoryItem())
        } else {
            // Cards are keyed by sessionId, so each session keeps its item identity when the
            // filter changes, and ids must be unique within the list.
            lazyColumn.items(filteredGames, key = { it.sessionId }) { session ->
                HistoryMatchCard(session, viewModel)
            }
        }
        // The footer is added after either branch, so it always ends the list.
        lazyColumn.item(content = ComposableSingletonsGameHistoryScreenKt.listFooterItem())
    }
}
