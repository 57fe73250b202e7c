/*
 * Draws a coffee cup icon by handing a fixed 20 dp size and a constant accent color to
 * CoffeeCupIcon.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object BuyMeACoffeeSheetButtonCupIcon {
    @Composable
    fun invoke() {
        // Both arguments are constants, so every call renders an identical icon.
        CoffeeCupIcon(
            modifier = Modifier.size(20.dp),
            accentColor = Color(color = 4279896064L),
        )
    }
}
