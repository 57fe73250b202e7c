/*
 * Empty handler for the show-intruder-photos action; invoking it has no effect.
 */
package com.dralato.app.ui

internal object SettingsNoOpOnShowIntruderPhotos : () -> Unit {
    override fun invoke() {
    }
}
