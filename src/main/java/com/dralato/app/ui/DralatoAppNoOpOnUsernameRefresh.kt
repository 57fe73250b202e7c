package com.dralato.app.ui

/** No-op callback. */
internal object DralatoAppNoOpOnUsernameRefresh : () -> Unit {
    /**
     * Does nothing and keeps no state, so one shared instance serves every caller.
     */
    override fun invoke() { /* no-op */ }
}
