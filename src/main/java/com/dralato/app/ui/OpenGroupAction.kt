/*
 * Click action with no arguments that passes its fixed group to the supplied group click handler.
 */
package com.dralato.app.ui

import com.dralato.app.database.GroupEntity

internal class OpenGroupAction(
    private val onGroupClick: (GroupEntity) -> Unit,
    private val group: GroupEntity,
) : () -> Unit {
    override fun invoke() = onGroupClick.invoke(group)
}
