package com.dralato.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app theme: dark for "dark", the system setting for "system", light otherwise. The colours are
 * the two palettes of ColorKt (80 dark, 40 light); the typography is [Typography].
 */
@Composable
fun DralatoTheme(themeMode: String, content: @Composable () -> Unit) {
    val darkTheme = when (themeMode) {
        "dark" -> true
        "system" -> isSystemInDarkTheme()
        else -> false
    }
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = Color(ColorKt.getPurple80().toULong()),
            secondary = Color(ColorKt.getPurpleGrey80().toULong()),
            tertiary = Color(ColorKt.getPink80().toULong())
        )
    } else {
        lightColorScheme(
            primary = Color(ColorKt.getPurple40().toULong()),
            secondary = Color(ColorKt.getPurpleGrey40().toULong()),
            tertiary = Color(ColorKt.getPink40().toULong())
        )
    }
    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
