package com.dralato.app.ui

import com.dralato.app.util.DebugLogger
import kotlin.coroutines.cancellation.CancellationException

internal class AcceptGroupInvite(
    private val viewModel: DralatoViewModel
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A failed accept is logged and not rethrown, so the caller sees normal completion unless cancelled.
        try {
            viewModel.acceptGroupInvite()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DebugLogger.e("ContactsScreen", "Failed to accept group invite", e)
        }
    }
}
