/*
 * Supplies a person-add icon for an add-contact button, with an Add Contact content description
 * for screen readers.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val AddContactButtonIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.PersonAdd, contentDescription = "Add Contact")
}
