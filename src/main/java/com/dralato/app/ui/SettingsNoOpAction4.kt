package com.dralato.app.ui

/**
 * Does nothing when invoked; a placeholder for a settings callback.
 */
private object SettingsNoOpAction4 : () -> Unit {
    override fun invoke() {
    }
}
