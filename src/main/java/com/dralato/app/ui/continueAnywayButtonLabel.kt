/*
 * A top-level Row-scoped button label that draws the fixed text "Continue Anyway".
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val continueAnywayButtonLabel: @Composable RowScope.() -> Unit = { Text("Continue Anyway") }
