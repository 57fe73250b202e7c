/*
 * Returns the key function's result for items[p1]; an index outside items throws.
 */
package com.dralato.app.ui

import com.dralato.app.network.PeerViolationRecord

class BannedItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<PeerViolationRecord>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
