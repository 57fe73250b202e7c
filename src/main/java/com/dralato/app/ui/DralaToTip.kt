/*
 * Pairs a vector icon with tip text as one immutable value.
 */
package com.dralato.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class DralaToTip(val icon: ImageVector, val text: String)
