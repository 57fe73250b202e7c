package com.dralato.app.ui

import com.dralato.app.database.GroupEntity

// No-op group callback used by SearchResultsList
internal object SearchResultsNoOp : (GroupEntity, String?) -> Unit {
    /**
     * Ignores both arguments.
     */
    override fun invoke(group: GroupEntity, text: String?) {}
}
