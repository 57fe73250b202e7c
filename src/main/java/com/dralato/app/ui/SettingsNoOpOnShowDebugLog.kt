package com.dralato.app.ui

/** Default no-op callback. */
object SettingsNoOpOnShowDebugLog : () -> Unit {
    /**
     * Does nothing, so callers can leave this callback unset safely.
     */
    override operator fun invoke() { /* no-op */ }
}
