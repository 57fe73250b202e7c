/*
 * Sends one chosen group and badge to an optional share callback, then closes the share picker.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupEntity

internal class BadgeInfoSheetShareToGroup(
    private val onShareToGroup: ((GroupEntity, BadgeData) -> Unit)?,
    private val group: GroupEntity,
    private val badge: BadgeData,
    private val showSharePickerDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        onShareToGroup?.invoke(group, badge)
        // The picker flag is cleared only after the callback returns, and it is cleared even when
        // no callback is set.
        showSharePickerDelegate.value = false
    }
}
