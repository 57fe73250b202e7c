package com.dralato.app.ui

import com.dralato.app.database.GroupMembershipEntity
import java.util.Comparator

/**
 * Orders members by display name, ignoring case. Null names sort before any name.
 */
class MemberDisplayNameComparator : Comparator<GroupMembershipEntity?> {
    public override fun compare(
        a: GroupMembershipEntity?,
        b: GroupMembershipEntity?
    ): Int {
        return compareValues<String>(a?.memberDisplayName?.lowercase(), b?.memberDisplayName?.lowercase())
    }
}
