package com.dralato.app.ui

import com.dralato.app.database.GroupEntity

// No-op group callback used by MessagesScreen
internal object MessagesScreenNoOp : (GroupEntity, String?) -> Unit {
    /**
     * Ignores both the group and the optional text.
     */
    override fun invoke(group: GroupEntity, text: String?) {}
}
