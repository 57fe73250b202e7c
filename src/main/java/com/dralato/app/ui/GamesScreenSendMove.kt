/*
 * Records a move in the current game session and sends any resulting notification to the opponent.
 */
package com.dralato.app.ui

import androidx.compose.runtime.State
import com.dralato.app.database.GameSessionEntity

internal suspend fun sendMoveAndNotify(viewModel: DralatoViewModel, moveData: String, game: State<GameSessionEntity?>) {
    // It throws if no game is loaded, and a null result from makeMove sends nothing.
    viewModel.gameManager.makeMove(game.value!!.sessionId, moveData)?.let { notification ->
        viewModel.sendGameMessage(game.value!!.opponentPublicKey, notification)
    }
}
