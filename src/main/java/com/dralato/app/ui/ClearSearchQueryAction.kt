/*
 * Clears the settings search query state; Compose readers of that state then recompose.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ClearSearchQueryAction(private val settingsSearchQuery: MutableState<String>) : () -> Unit {
    override fun invoke() {
        settingsSearchQuery.value = ""
    }
}
