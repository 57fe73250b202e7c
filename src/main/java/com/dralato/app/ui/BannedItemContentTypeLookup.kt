/*
 * Turns a record-based content-type function into an index-based one by passing items[p1] to it.
 */
package com.dralato.app.ui

import com.dralato.app.network.PeerViolationRecord

class BannedItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<PeerViolationRecord>
) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
