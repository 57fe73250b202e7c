/*
 * Converts an item-based span function into the index-based form the lazy grid expects, fetching
 * items[index] and passing it along with the span scope.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpan(
    private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
    private val items: List<Any>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    override fun invoke(lazyGridItemSpanScope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int): GridItemSpan {
        val item = items[index]
        return span(lazyGridItemSpanScope, item)
    }
}
