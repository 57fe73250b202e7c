package com.dralato.app.ui

import com.dralato.app.util.DebugLogger

internal class AcceptGroupInvite(
    private val viewModel: DralatoViewModel
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A failed accept is logged and not rethrown, so the caller always sees normal completion.
        try {
            viewModel.acceptGroupInvite()
        } catch (e: Exception) {
            DebugLogger.e("ContactsScreen", "Failed to accept group invite", e)
        }
    }
}
