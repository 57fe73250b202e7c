/*
 * Binds one group to a click callback, yielding a no-argument action that passes that group to it.
 */
package com.dralato.app.ui

import com.dralato.app.database.GroupEntity

internal class GroupClickAction(
    private val onGroupClick: (GroupEntity) -> Unit,
    private val group: GroupEntity,
) : () -> Unit {
    override fun invoke() = onGroupClick(group)
}
