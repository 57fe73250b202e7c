/*
 * Returns composable content showing the coffee cup icon, tinted with the given amber accent
 * colour.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal fun coffeeCupContent(amber: Color): @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The icon is fixed at 24 dp and centred inside the box.
            CoffeeCupIcon(
                modifier = Modifier.size(24.dp),
                accentColor = amber,
            )
        }
    }
