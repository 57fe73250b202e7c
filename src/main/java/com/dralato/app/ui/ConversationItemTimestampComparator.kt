package com.dralato.app.ui

// Orders conversation items newest first.
class ConversationItemTimestampComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so larger timestamps sort first; a non-ConversationItem element throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as ConversationItem).timestamp, (a as ConversationItem).timestamp)
}
