/*
 * Renders a horizontally scrolling row of filter chips that all read and write one shared
 * selection state. The first chip is All Games, which is selected while the state is null. After
 * it comes one chip per entry in gameTypes, selected when the state equals that key. Tapping a
 * chip writes through clearTypeAction or selectTypeAction, and because every chip reads the state,
 * recomposition moves the check mark to the new selection.
 */
package com.dralato.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.GameTypeChipsRow(
    selectedGameType: MutableState<String?>,
    gameTypes: List<String>,
) {
    // The remembered scroll state keeps the row's scroll position across recompositions.
    val scrollState = rememberScrollState()
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FilterChip(
            selected = selectedGameType.value == null,
            onClick = clearTypeAction(selectedGameType),
            label = { Text("All Games") },
            leadingIcon =
                if (selectedGameType.value == null) {
                    { Icon(Icons.Filled.Check, null) }
                } else {
                    null
                },
        )
        // Equality is by string, so duplicate keys in gameTypes would give chips that highlight
        // and select together.
        gameTypes.forEach { type ->
            FilterChip(
                selected = selectedGameType.value == type,
                onClick = selectTypeAction(type, selectedGameType),
                label = { GameTypeChipLabel(type) },
                leadingIcon =
                    if (selectedGameType.value == type) {
                        { Icon(Icons.Filled.Check, null) }
                    } else {
                        null
                    },
            )
        }
    }
}
