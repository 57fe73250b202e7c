package com.dralato.app.ui

import com.dralato.app.database.GroupMembershipEntity
import java.util.Comparator

/**
 * Orders members by display name, ignoring case. Null names sort before any name, and non-members
 * throw ClassCastException.
 */
class MemberDisplayNameComparator<T : Object?>() : Comparator<Object?> {
    public override fun compare(
        a: Object?,
        b: Object?
    ): Int {
        return compareValues<String?>((a as GroupMembershipEntity).memberDisplayName?.lowercase(), (b as GroupMembershipEntity).memberDisplayName?.lowercase())
    }
}
