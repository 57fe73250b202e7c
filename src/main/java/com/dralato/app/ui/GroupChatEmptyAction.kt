/*
 * Supplies a no-argument callback that does nothing when it is invoked.
 */
package com.dralato.app.ui

object GroupChatEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
