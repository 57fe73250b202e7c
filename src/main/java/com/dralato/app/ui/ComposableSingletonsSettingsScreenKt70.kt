package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.unit.dp

/**
 * Settings column whose items keep a fixed 12dp vertical gap between them. They render top to
 * bottom in the order listed below.
 */
@JvmField
@Stable
val lambda70: @Composable () -> Unit =
    {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Reordering these calls changes the on-screen order. Each referenced lambda must be a
            // LazyItemScope content block.
            item(content = lambda49)
            item(content = lambda50)
            item(content = lambda51)
            item(content = lambda52)
            item(content = lambda53)
            item(content = lambda54)
            item(content = lambda55)
            item(content = lambda57)
            item(content = lambda58)
            item(content = lambda59)
            item(content = lambda60)
            item(content = lambda61)
            item(content = lambda62)
            item(content = lambda63)
            item(content = lambda64)
            item(content = lambda65)
            item(content = lambda66)
            item(content = lambda68)
            item(content = lambda69)
        }
    }
