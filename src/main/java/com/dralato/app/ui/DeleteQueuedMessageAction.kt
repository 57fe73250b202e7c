/*
 * Callback that asks the view model to delete one queued message, passing the id of the entity
 * captured at construction.
 */
package com.dralato.app.ui

import com.dralato.app.database.OutboxEntity

internal class DeleteQueuedMessageAction(
    private val viewModel: DralatoViewModel,
    private val message: OutboxEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteQueuedMessage(message.id)
    }
}
