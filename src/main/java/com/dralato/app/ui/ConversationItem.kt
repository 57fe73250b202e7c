/*
 * Puts groups and contacts in one list, each carrying a timestamp and a string key.
 */
package com.dralato.app.ui

import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity

sealed class ConversationItem {
    abstract val timestamp: Long
    abstract val key: String

    data class Group(val group: GroupEntity, override val timestamp: Long) : ConversationItem() {
        /**
         * Prefixes keep group and contact keys distinct even when the public keys match.
         */
        override val key: String = "group_${group.groupPublicKey}"
    }

    data class Contact(val contact: ContactEntity, override val timestamp: Long) : ConversationItem() {
        override val key: String = "contact_${contact.publicKey}"
    }
}
