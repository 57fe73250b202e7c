package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun GameTypeChipLabel(type: String) {
    // The raw type string goes through gameTypeDisplayName, so chips show that display label rather
    // than the raw key.
    Text(gameTypeDisplayName(type))
}
