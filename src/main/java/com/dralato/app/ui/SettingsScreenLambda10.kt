package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsScreenLambda10 {
    /**
     * The RowScope receiver matches a button content slot.
     */
    val f: @Composable RowScope.() -> Unit = {
                    Text("Cancel")
            }
}
