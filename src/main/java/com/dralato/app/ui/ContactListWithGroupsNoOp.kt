package com.dralato.app.ui

import com.dralato.app.database.GroupEntity

/**
 * Default group click handler that ignores the call.
 */
val contactListWithGroupsDefaultGroupClick = { _: GroupEntity, _: String? -> }
