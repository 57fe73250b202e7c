/*
 * Returns a remembered click handler that clears the shared game-type filter by setting it to
 * null.
 */
package com.dralato.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun clearTypeAction(selectedGameType: MutableState<String?>): () -> Unit =
    remember(selectedGameType) {
        {
            selectedGameType.value = null
        }
    }
