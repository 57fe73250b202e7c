/*
 * Callback that launches a coroutine in the given scope to animate the pager one page back from
 * its current page.
 */
package com.dralato.app.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PagerPreviousAction(private val scope: CoroutineScope, private val pagerState: PagerState) : () -> Unit {
override fun invoke() {
scope.launch {
pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
}
}
