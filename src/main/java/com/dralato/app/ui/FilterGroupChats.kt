/*
 * Removes group chats whose public key appears in the hidden set and keeps the remaining order.
 */
package com.dralato.app.ui

import com.dralato.app.database.GroupEntity

internal suspend fun filterGroupChats(groups: List<GroupEntity>, hiddenGroupKeys: Set<String>,): List<GroupEntity> =
    if (hiddenGroupKeys.isEmpty()) {
        groups
    } else {
        groups.filterNot { it.groupPublicKey in hiddenGroupKeys }
    }
