/*
 * Bundles an account's key pair, contacts, groups and optional stats, achievements, message
 * histories and signature into one serializable record.
 */
package com.dralato.app.backup

import com.dralato.app.util.AchievementSnapshot
import com.dralato.app.util.StatsSnapshot
import kotlinx.serialization.Serializable

/**
 * When decoding, fields that have defaults may be missing from the input and then take those
 * defaults, so version becomes 1.
 */
@Serializable
data class DralatoBackup(
    val version: Int = 1,
    val username: String,
    val privateKeyBase64: String,
    val publicKey: String,
    val contacts: List<ContactBackup>,
    val groups: List<GroupBackup>,
    val createdAt: Long,
    val deviceInfo: String?,
    val stats: StatsSnapshot? = null,
    val achievements: AchievementSnapshot? = null,
    val messages: List<MessageBackup>? = null,
    val groupMessages: List<GroupMessageBackup>? = null,
    val deviceSignature: String? = null
)
