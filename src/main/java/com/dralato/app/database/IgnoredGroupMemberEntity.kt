package com.dralato.app.database

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows each member to be ignored at most once per group. The extra
 * groupPublicKey index serves lookups by group alone.
 */
@Entity(
    tableName = "ignored_group_members",
    primaryKeys = ["groupPublicKey", "ignoredMemberPublicKey"],
    indices = [Index(value = ["groupPublicKey"])]
)
data class IgnoredGroupMemberEntity(
    val groupPublicKey: String,
    val ignoredMemberPublicKey: String,
    val ignoredAt: Long
)
