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
            item(content = SettingsScreenLambda50.content)
            item(content = SettingsScreenLambda51.content)
            item(content = SettingsScreenLambda52.content)
            item(content = SettingsScreenLambda53.content)
            item(content = SettingsScreenLambda54.content)
            item(content = SettingsScreenLambda55.content)
            item(content = SettingsScreenLambda57.content)
            item(content = SettingsScreenLambda58.content)
            item(content = SettingsScreenLambda59)
            item(content = SettingsScreenLambda60)
            item(content = SettingsScreenLambda61)
            item(content = SettingsScreenLambda62)
            item(content = SettingsScreenLambda63)
            item(content = SettingsScreenLambda64)
            item(content = SettingsScreenLambda65)
            item(content = SettingsScreenLambda66)
            item(content = SettingsScreenLambda68)
            item(content = lambda69)
        }
    }
