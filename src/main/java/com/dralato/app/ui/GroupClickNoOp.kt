/*
 * Group click handler that ignores the clicked group and does nothing.
 */
package com.dralato.app.ui

import com.dralato.app.database.GroupEntity

internal object GroupClickNoOp : (GroupEntity) -> Unit {
    override fun invoke(p1: GroupEntity) = Unit
}
