/*
 * Renders one game session from items as a card whose only live action is the payment toggle,
 * since click, edit and delete are empty. A toggle launches a coroutine in the given scope that
 * updates the session's paid state by id.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.dralato.app.database.GameSessionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PaymentToggleGameItemContent(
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
        val session = items[index] as GameSessionEntity
        GameSessionCard(
            session = session,
            vm = viewModel,
            onClick = { },
            onEdit = { },
            onDelete = { },
            onTogglePayment = { markPaid ->
                scope.launch {
                    // The card passes the new state: true calls markGamePaid and false calls
                    // markGameUnpaid, each with session.id rather than the whole entity.
                    if (markPaid) {
                        viewModel.markGamePaid(session.id)
                    } else {
                        viewModel.markGameUnpaid(session.id)
                    }
                }
            }
        )
    }
}
