/*
 * Back-arrow icon with a Back content description, shared as a ready-made composable by the
 * contact screens.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ContactScreensBackButtonIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
}
