/*
 * Shared no-op group callback: it ignores the group it receives and does nothing.
 */
package com.dralato.app.ui

import com.dralato.app.database.GroupEntity

internal object EmptyGroupEntityCallback : (GroupEntity) -> Unit {
    override fun invoke(it: GroupEntity) = Unit
}
