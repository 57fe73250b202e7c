/*
 * Per-item key function that keys each expired message by its id.
 */
package com.dralato.app.ui

import com.dralato.app.database.OutboxEntity

internal object ExpiredMessageIdKey : (OutboxEntity) -> Any {
    override fun invoke(message: OutboxEntity): Any = message.id
}
