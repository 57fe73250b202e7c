package com.dralato.app.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Moves to the next page; on the last page finishes with the existing or the entered (trimmed) name.
internal class NextOrCompleteAction(private val pagerState: PagerState, private val totalPages: Int, private val scope: CoroutineScope, private val existingUsername: String?, private val onComplete: (String) -> Unit, private val usernameState: MutableState<String>) : () -> Unit {
override fun invoke() {
// Pages are zero-based. With totalPages 4, pages 0 to 2 advance and page 3 completes.
if (this.pagerState.currentPage < this.totalPages - 1) {
scope.launch {
pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
} else {
// A non-null existing name wins and is passed untrimmed. The typed name is trimmed.
val username = this.existingUsername ?: this.usernameState.value.trim()
// A blank result leaves the pager where it is and never calls onComplete.
if (!username.isBlank()) {
this.onComplete(username)
}
}
}
}
