/*
 * Callback that sets the database debug flag to true, whatever its current value.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ShowDatabaseDebug(
    private val showDatabaseDebug: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showDatabaseDebug.value = true
    }
}
