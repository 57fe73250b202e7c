package com.dralato.app.ui

/** Default no-op callback that receives a result callback. */
object SettingsNoOpOnRequestCameraPermission : ((Boolean) -> Unit) -> Unit {
    /**
     * Never calls p1, so any result callback passed in never runs.
     */
    override operator fun invoke(p1: (Boolean) -> Unit) { /* no-op */ }
}
