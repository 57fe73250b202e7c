/*
 * Wraps a given callback in a function object that forwards every call to it unchanged.
 */
package com.dralato.app.ui

class GroupManagementClickAction(private val onGroupManagementClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        onGroupManagementClick()
    }
}
