/*
 * Callback that asks the view model to retry one expired message, passing the id of the entity
 * captured at construction.
 */
package com.dralato.app.ui

import com.dralato.app.database.OutboxEntity

internal class RetryExpiredMessageAction(
    private val viewModel: DralatoViewModel,
    private val message: OutboxEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.retryExpiredMessage(message.id)
    }
}
