/*
 * Renders one game session from items as a card that can only be selected. A click stores the
 * session in the caller's selectedGame state, so no coroutine scope is needed.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.dralato.app.database.GameSessionEntity

class SelectOnlyGameItemContent(
    private val items: List<Any?>,
    private val viewModel: DralatoViewModel,
    private val selectedGame: MutableState<GameSessionEntity?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        it: Composer,
        changed: Int
    ) {
        val session = items[index] as GameSessionEntity
        // Edit and delete get the shared no-op objects, so those card actions do nothing here.
        GameSessionCard(
            session = session,
            vm = viewModel,
            onClick = { selectedGame.value = session },
            onEdit = NoOpOnEditGame,
            onDelete = NoOpOnDeleteGame
        )
    }
}
