package com.dralato.app.ui

import androidx.compose.runtime.mutableStateOf
import com.dralato.app.database.GroupMembershipEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind creating and renaming a group and ordering its members. */
class GroupRulesTest {

    @Test
    fun createGroupSubmitRefusesBlankAndOverlongNamesAndSendsTheTrimmedName() {
        val created = mutableListOf<String>()
        val isCreating = mutableStateOf(false)
        for (name in listOf("   ", "x".repeat(31))) {
            CreateGroupSubmit({ created += it }, mutableStateOf(name), isCreating)()
        }
        assertTrue(created.isEmpty())
        assertFalse(isCreating.value)

        CreateGroupSubmit({ created += it }, mutableStateOf(" Hikers "), isCreating)()
        assertEquals(listOf("Hikers"), created)
        assertTrue(isCreating.value)
    }

    @Test
    fun renameFieldKeepsAtMostThirtyCharacters() {
        val newName = mutableStateOf("Hikers")
        EditGroupNameChangeHandler(newName)("x".repeat(31))
        assertEquals("Hikers", newName.value)
        EditGroupNameChangeHandler(newName)("x".repeat(30))
        assertEquals(30, newName.value.length)
    }

    @Test
    fun membersAreOrderedByNameIgnoringCaseWithUnnamedFirst() {
        fun member(name: String?) = GroupMembershipEntity("G", "KEY_$name", name, 0L)
        val sorted = listOf(member("carol"), member("Bob"), member(null), member("alice"))
            .sortedWith(MemberDisplayNameComparator())
        assertEquals(listOf(null, "alice", "Bob", "carol"), sorted.map { it.memberDisplayName })
    }
}
