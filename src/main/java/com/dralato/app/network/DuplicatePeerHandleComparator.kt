/*
 * Orders pairs by their Long value, largest first.
 */
package com.dralato.app.network

class DuplicatePeerHandleComparator : Comparator<Pair<String, Long>> {
    /**
     * The arguments are swapped to reverse the order; for example, pairs with 300 and 100 sort as
     * 300, then 100.
     */
    override fun compare(a: Pair<String, Long>, b: Pair<String, Long>): Int =
        compareValues(b.second, a.second)
}
