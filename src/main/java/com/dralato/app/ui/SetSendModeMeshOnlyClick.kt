/*
 * Click handler that persists send mode "mesh_only" via UserPreferences, then mirrors it into
 * sendMode state for recomposition.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

internal class SetSendModeMeshOnlyClick(
    private val userPrefs: UserPreferences,
    private val sendMode: MutableState<String>
) : () -> Unit {
    override fun invoke() { userPrefs.setSendMode("mesh_only"); sendMode.value = "mesh_only" }
}
