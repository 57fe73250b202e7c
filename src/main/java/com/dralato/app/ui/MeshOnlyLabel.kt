/*
 * Supplies the "Mesh Only" caption as a composable slot lambda, sized by getSmallFontSize from the
 * stored font-size setting.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MeshOnlyLabel(
    private val currentFontSize: String
) : @Composable () -> Unit {
    @Composable override fun invoke() { Text(text = "Mesh Only", fontSize = getSmallFontSize(currentFontSize)) }
}
