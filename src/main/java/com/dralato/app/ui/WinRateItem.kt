/*
 * Passes win rate, games played and both streaks unchanged to WinRateCard, so it can be used as an
 * item inside a lazy list.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WinRateItem(
    winRate: Float,
    gamesPlayed: Long,
    currentStreak: Long,
    bestStreak: Long,
) {
    WinRateCard(
        winRate = winRate,
        gamesPlayed = gamesPlayed,
        currentStreak = currentStreak,
        bestStreak = bestStreak,
    )
}
