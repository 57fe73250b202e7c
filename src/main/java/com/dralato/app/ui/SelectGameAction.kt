/*
 * A click handler that stores its captured session as the caller's selected game when invoked.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GameSessionEntity

internal class SelectGameAction(
    private val game: GameSessionEntity,
    private val selectedGame: MutableState<GameSessionEntity?>,
) : () -> Unit {
    override fun invoke() {
        selectedGame.value = game
    }
}
