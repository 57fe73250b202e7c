/*
 * Stores each text value it receives into the shared group-name state.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class UpdateGroupName(
    private val groupName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        groupName.value = it
    }
}
