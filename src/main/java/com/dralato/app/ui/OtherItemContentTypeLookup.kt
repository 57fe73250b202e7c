/*
 * Maps a list index to the content type the given function returns for items[p1].
 */
package com.dralato.app.ui

import com.dralato.app.network.PeerViolationRecord

class OtherItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<PeerViolationRecord>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
