/*
 * Maps a list index to a content type by applying the per-item function to items[index]; an index
 * outside the list throws from List.get.
 */
package com.dralato.app.ui

import com.dralato.app.database.OutboxEntity

internal class ExpiredContentType(
    private val contentType: (OutboxEntity) -> Any?,
    private val items: List<OutboxEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
