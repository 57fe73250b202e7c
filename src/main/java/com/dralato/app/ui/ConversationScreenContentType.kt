/*
 * Content-type function for a lazy message list; every index yields null, so all rows share one
 * type.
 */
package com.dralato.app.ui

import com.dralato.app.database.MessageEntity
import kotlin.jvm.internal.Lambda

class ConversationScreenContentType(
    private val items: List<MessageEntity>
) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
