/*
 * Emits the entries of a member's dropdown menu: an Ignore item for every viewer and, only when
 * group.isCreator is true, a Remove item. Each item first closes the menu by writing false to the
 * shared showMemberMenu state and then runs the caller's callback, so the callbacks do not have to
 * hide the menu themselves.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.MemberMenuItems(
    showMemberMenu: MutableState<Boolean>,
    onIgnore: () -> Unit,
    group: com.dralato.app.database.GroupEntity,
    onRemove: () -> Unit
) {
    DropdownMenuItem(
        text = { Text("Ignore") },
        onClick = { showMemberMenu.value = false; onIgnore() },
        leadingIcon = { Icon(Icons.Default.Block, contentDescription = null) }
    )
    // Only the group's creator may remove members
    if (group.isCreator) {
        // Styled with the theme's error color to set removal apart from Ignore.
        DropdownMenuItem(
            text = { Text("Remove from group") },
            onClick = { showMemberMenu.value = false; onRemove() },
            leadingIcon = { Icon(Icons.Default.PersonRemove, contentDescription = null) },
            colors = MenuDefaults.itemColors(
                textColor = MaterialTheme.colorScheme.error
            )
        )
    }
}
