package com.dralato.app.ui

/** Default no-op callback for a boolean change. */
object SettingsUnusedNoOpBoolean : (Boolean) -> Unit {
    /**
     * Ignores the value, so the change has no effect anywhere.
     */
    override operator fun invoke(value: Boolean) { /* no-op */ }
}
