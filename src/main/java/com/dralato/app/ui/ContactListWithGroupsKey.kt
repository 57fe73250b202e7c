/*
 * Gives each conversation item its own key property as its list key.
 */
package com.dralato.app.ui

val conversationItemKey = { item: ConversationItem -> item.key }
