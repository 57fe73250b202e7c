/*
 * Click action that only records this member in memberToIgnore. Nothing is ignored until other
 * code reads that state.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupMembershipEntity

internal class IgnoreMemberAction(
    private val member: GroupMembershipEntity,
    private val memberToIgnore: MutableState<GroupMembershipEntity?>,
) : () -> Unit {
    override operator fun invoke() {
        memberToIgnore.value = member
    }
}
