/*
 * Group-add icon described as New Group for accessibility, kept as a reusable composable for a
 * new-group action.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val NewGroupButtonIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.GroupAdd, contentDescription = "New Group")
}
