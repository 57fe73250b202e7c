/*
 * Renders one game session from items as a card that offers edit and delete, while a click on the
 * card itself does nothing. Both actions run as coroutines in the given scope.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.dralato.app.database.GameSessionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EditDeleteGameItemContent(
    private val items: List<Any?>,
    private val viewModel: DralatoViewModel,
    private val scope: CoroutineScope,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        it: Composer,
        changed: Int
    ) {
        // Each entry must be a GameSessionEntity, or the cast throws ClassCastException. An index
        // outside items throws IndexOutOfBoundsException.
        val session = items[index] as GameSessionEntity
        GameSessionCard(
            session = session,
            vm = viewModel,
            onClick = { },
            onEdit = {
                scope.launch {
                    viewModel.openGameForEditing(session)
                }
            },
            onDelete = {
                scope.launch {
                    viewModel.deleteGame(session)
                }
            }
        )
    }
}
