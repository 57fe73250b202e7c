/*
 * Sorts search results newest first.
 */
package com.dralato.app.ui

internal class SearchResultsByTimestampDescending : Comparator<DralatoViewModel.SearchResult> {
    override fun compare(o1: DralatoViewModel.SearchResult, o2: DralatoViewModel.SearchResult): Int {
        // The arguments are swapped to reverse the order: o1 at 100 and o2 at 200 gives a positive
        // result, so o2 comes first.
        return compareValues(o2.timestamp, o1.timestamp)
    }
}
