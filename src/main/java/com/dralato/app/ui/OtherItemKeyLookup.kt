/*
 * Gives the key function's result for the record at a list index.
 */
package com.dralato.app.ui

import com.dralato.app.network.PeerViolationRecord

class OtherItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<PeerViolationRecord>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
