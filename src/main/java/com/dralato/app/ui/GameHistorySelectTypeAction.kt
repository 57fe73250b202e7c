/*
 * Returns a remembered click handler that writes the given type into the shared filter state. It
 * is rebuilt only when the type or the state changes.
 */
package com.dralato.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun selectTypeAction(
    type: String,
    selectedGameType: MutableState<String?>,
): () -> Unit =
    remember(selectedGameType, type) {
        {
            selectedGameType.value = type
        }
    }
