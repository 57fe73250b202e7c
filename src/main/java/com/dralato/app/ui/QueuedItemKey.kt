/*
 * Maps a list index to a row key by applying the per-item key function to items[index].
 */
package com.dralato.app.ui

import com.dralato.app.database.OutboxEntity

internal class QueuedItemKey(
    private val key: (OutboxEntity) -> Any,
    private val items: List<OutboxEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
