/*
 * Builds and restores password-protected backups of the local identity, contacts, groups and,
 * optionally, messages, stats and achievements. createBackup reads rows from the repository and
 * key material from the crypto manager, assembles a DralatoBackup, attaches a device signature
 * over a digest of selected fields, then serializes it to JSON and seals it with AES-GCM. The AES
 * key is derived by Argon2id from the password plus a fresh random code. restoreBackup reverses
 * the path: it derives the same key from the password and the typed code, decrypts and parses,
 * checks version, limits and the presence of a signature, writes everything back, and only then
 * verifies the signature and reports the outcome. exportToJson and importFromJson move the sealed
 * envelope to and from text.
 */
package com.dralato.app.backup

import android.content.Context
import android.os.Build
import android.util.Base64
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.util.AchievementManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Backup Manager for Dralato
 *
 * Creates encrypted backups containing:
 * - User's keypair (private key for identity restoration)
 * - Username
 * - Contacts list
 * - Group chats and membership
 * - Optionally messages, stats and achievements
 *
 * Encryption uses:
 * - Argon2id for key derivation (password + backup code -> AES key)
 * - AES-256-GCM for encryption
 */

class BackupManager(
    private val context: Context,
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager,
    private val statsManager: StatsManager? = null,
    private val achievementManager: AchievementManager? = null
) {

    /**
     * Shared by the envelope and the inner backup, so decoding accepts JSON carrying keys the
     * current classes do not declare; missing required fields still make decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        /**
         * 16 random bytes print as 32 hex characters, which formatBackupCode splits into eight
         * groups of four, the shape shown in BACKUP_CODE_FORMAT.
         */
        private const val BACKUP_CODE_BYTES = 16 // 32 hex chars
        private const val BACKUP_CODE_FORMAT = "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX"

        // Argon2id parameters
        // m=64 MiB (65536 KB), t=3, p=1
        private const val ARGON2_MEMORY_KB = 65536 // 64 MiB
        /**
         * Time cost for Argon2id; deriveKey uses it for both encryption and decryption, so
         * changing any of these parameters makes existing backups undecryptable.
         */
        private const val ARGON2_ITERATIONS = 3
        private const val ARGON2_PARALLELISM = 1
        /**
         * 32 bytes is the key length AES needs for AES-256, which is the key size SecretKeySpec
         * receives in encryptBackup and decryptBackup.
         */
        private const val ARGON2_OUTPUT_LENGTH = 32 // 256 bits for AES-256

        // AES-GCM parameters
        private const val GCM_TAG_LENGTH_BITS = 128
        /**
         * A 12-byte IV is used together with a 128-bit tag, which encryptBackup cuts off as the
         * last 16 bytes of the cipher output.
         */
        private const val IV_LENGTH_BYTES = 12

        // Validation limits for restored backups
        private const val MAX_CONTACTS = 10_000
        /**
         * These limits are all checked in restoreBackup before anything is written, so a rejected
         * backup leaves local data unchanged.
         */
        private const val MAX_GROUPS = 5_000
        private const val MAX_GROUP_MEMBERS = 1_000
        /**
         * Applies to direct and group messages combined, not to each list separately.
         */
        private const val MAX_MESSAGES = 500_000
        private const val MAX_STRING_LENGTH = 100_000 // characters per string field
    }

    /**
     * Create an encrypted backup of all data
     *
     * @param password User's password (must meet requirements)
     * @param includeMessages Whether to include message history (can make backup large)
     * @param includeStatsAndAchievements Whether to include stats and achievements snapshots
     * @return BackupResult containing the backup code and encrypted data
     */
    suspend fun createBackup(
        password: String,
        includeMessages: Boolean = true,
        includeStatsAndAchievements: Boolean = true
    ): BackupResult {
        // Any exception from the steps below, such as a repository or crypto failure, becomes
        // BackupResult.Failed carrying the exception message instead of propagating.
        return try {
            // Validate password
            if (!PasswordRequirements.isValid(password)) {
                // Checked first, so a rejected password costs no random code, database read or key
                // derivation.
                return BackupResult.Failed("Password does not meet requirements")
            }

            // Generate backup code
            val backupCode = generateBackupCode()

            // Get username from preferences (not from our contact profile)
            val userPreferences = UserPreferences(context)
            // The username comes from preferences; if it is null the backup stops here before any
            // data is read.
            val username = userPreferences.getUsername()
                ?: return BackupResult.Failed("Username not set")

            // Gather all data to backup
            val privateKeyBase64 = cryptoManager.getPrivateKeyBase64()
            val publicKey = cryptoManager.getPublicKeyString()

            // Get contacts
            val contactEntities = repository.getAllContactsSync()
            // Field names are renamed on the way out (name to username, muted to isMuted,
            // dateAdded to addedAt); restoreBackup maps them back the other way.
            val contacts = contactEntities.map { contact ->
                ContactBackup(
                    publicKey = contact.publicKey,
                    username = contact.name,
                    nickname = contact.nickname,
                    notes = contact.notes,
                    isMuted = contact.muted,
                    isICE = contact.isICE,
                    addedAt = contact.dateAdded
                )
            }

            // Get groups with their members
            val groupEntities = repository.getAllGroupChatsSync()
            val groups = groupEntities.map { group ->
                // Decrypt the group private key to include in backup
                val groupPrivateKeyParts = group.groupPrivateKey.split(":")
                // The backup holds the group private key in decrypted form, and restoreBackup
                // re-encrypts it with encryptGroupPrivateKeyForStorage before saving it locally.
                val decryptedGroupPrivateKey = cryptoManager.decryptGroupPrivateKeyFromStorage(
                    com.dralato.app.cryptography.EncryptedMessage(
                        ciphertext = groupPrivateKeyParts[0],
                        iv = groupPrivateKeyParts[1]
                    )
                )

                // Members are fetched with one repository call per group.
                val members = repository.getGroupChatMembers(group.groupPublicKey)
                GroupBackup(
                    groupPublicKey = group.groupPublicKey,
                    groupName = group.groupName,
                    groupPrivateKeyBase64 = decryptedGroupPrivateKey,
                    isCreator = group.isCreator,
                    creatorPublicKey = group.creatorPublicKey,
                    muted = group.muted,
                    createdAt = group.createdAt,
                    members = members.map { member ->
                        GroupMemberBackup(
                            memberPublicKey = member.memberPublicKey,
                            memberDisplayName = member.memberDisplayName,
                            addedAt = member.addedAt,
                            isContact = member.isContact
                        )
                    },
                    chainSeed = group.chainSeed,
                    chainEpoch = group.chainEpoch
                )
            }

            // Get messages if requested
            val messages = if (includeMessages) {
                // Enum fields are stored by name; restoreBackup parses them back with valueOf and
                // substitutes defaults for names it does not recognise.
                repository.getAllMessagesSync().map { m ->
                    MessageBackup(
                        messageId = m.messageId,
                        contactPublicKey = m.contactPublicKey,
                        direction = m.direction.name,
                        content = m.content,
                        plaintextContent = m.plaintextContent,
                        timestamp = m.timestamp,
                        sequenceNumber = m.sequenceNumber,
                        status = m.status.name,
                        batchSequenceNumber = m.batchSequenceNumber,
                        isRead = m.isRead,
                        deliveryType = m.deliveryType.name,
                        isEmergency = m.isEmergency,
                        receivedAt = m.receivedAt,
                        ttlHops = m.ttlHops,
                        messageType = m.messageType
                    )
                }
            } else null

            // Get group messages if requested
            val groupMessages = if (includeMessages) {
                // Group messages follow the same pattern, with only deliveryType stored as an enum
                // name.
                repository.getAllGroupMessagesSync().map { m ->
                    GroupMessageBackup(
                        messageId = m.messageId,
                        groupPublicKey = m.groupPublicKey,
                        senderPublicKey = m.senderPublicKey,
                        encryptedContent = m.encryptedContent,
                        plaintextContent = m.plaintextContent,
                        timestamp = m.timestamp,
                        isRead = m.isRead,
                        deliveryType = m.deliveryType.name,
                        messageType = m.messageType,
                        receivedAt = m.receivedAt,
                        ttlHops = m.ttlHops
                    )
                }
            } else null

            // Create backup structure
            val timestamp = System.currentTimeMillis()
            // Device info is stored in the backup but is not part of the content digest.
            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"

            // Version 1 is the only inner version restoreBackup accepts. messages and
            // groupMessages are null when excluded, and stats or achievements are null when
            // excluded or when the matching manager was not supplied.
            val backupData = DralatoBackup(
                version = 1,
                username = username,
                privateKeyBase64 = privateKeyBase64,
                publicKey = publicKey,
                contacts = contacts,
                groups = groups,
                createdAt = timestamp,
                deviceInfo = deviceInfo,
                stats = if (includeStatsAndAchievements) statsManager?.toSnapshot() else null,
                achievements = if (includeStatsAndAchievements) achievementManager?.toSnapshot() else null,
                messages = messages,
                groupMessages = groupMessages
            )

            // Sign backup content for device verification
            val contentHash = computeBackupContentHash(backupData)
            // If signBackupContent returns null, the backup is still written but without a
            // signature, and restoreBackup will later refuse it as missing its device signature.
            val deviceSignature = cryptoManager.signBackupContent(contentHash)
            val backupWithSignature = if (deviceSignature != null) {
                // deviceSignature is not among the hashed fields, so attaching it after hashing
                // leaves the digest that restoreBackup recomputes unchanged.
                backupData.copy(deviceSignature = deviceSignature)
            } else {
                backupData
            }

            // Serialize signed backup
            val backupJson = json.encodeToString(DralatoBackup.serializer(), backupWithSignature)

            // Encrypt backup
            val encryptedBackup = encryptBackup(backupJson, password, backupCode)

            // Key derivation used the raw lowercase hex code, while the user sees it uppercased
            // and dashed, for example "a1b2c3d4…" shown as "A1B2-C3D4-…"; decryptBackup undoes
            // this before deriving the key.
            BackupResult.Success(
                backupCode = formatBackupCode(backupCode),
                encryptedData = encryptedBackup
            )
        } catch (e: Exception) {
            DebugLogger.e("BackupManager", "Failed to create backup", e)
            // Only the message is returned to the caller; the full exception goes to the debug
            // log.
            BackupResult.Failed("Failed to create backup: ${e.message}")
        }
    }

    /**
     * Export backup to JSON string for saving to file
     */
    fun exportToJson(encryptedBackup: EncryptedBackup): String {
        // The envelope holds only Base64 strings (salt, iv, ciphertext, tag) plus a version, so
        // the output is plain JSON text.
        return json.encodeToString(EncryptedBackup.serializer(), encryptedBackup)
    }

    /**
     * Import backup from JSON string
     */
    fun importFromJson(jsonString: String): EncryptedBackup {
        // Malformed JSON or missing fields throw here; this method does not catch them.
        return json.decodeFromString(EncryptedBackup.serializer(), jsonString)
    }

    /**
     * Restore from encrypted backup
     *
     * @param encryptedBackup The encrypted backup data
     * @param password User's password
     * @param backupCode The backup code
     * @return RestoreResult with counts of what was restored
     */
    suspend fun restoreBackup(
        encryptedBackup: EncryptedBackup,
        password: String,
        backupCode: String
    ): RestoreResult {
        // A wrong password, a wrong code or altered data makes GCM authentication fail in
        // decryptBackup, and that exception lands in the catch below as RestoreResult.Failed.
        return try {
            // Decrypt backup
            val decryptedJson = decryptBackup(encryptedBackup, password, backupCode)
            // Only the inner backup version is checked; the envelope version is not read.
            val backupData = json.decodeFromString(DralatoBackup.serializer(), decryptedJson)

            // Validate version
            if (backupData.version != 1) {
                return RestoreResult.Failed("Unsupported backup version: ${backupData.version}")
            }

            // Validate backup sizes
            if (backupData.contacts.size > MAX_CONTACTS) {
                // All count and length checks run before the first write.
                return RestoreResult.Failed("Backup contains too many contacts (${backupData.contacts.size})")
            }
            if (backupData.groups.size > MAX_GROUPS) {
                return RestoreResult.Failed("Backup contains too many groups (${backupData.groups.size})")
            }
            backupData.groups.forEach { group ->
                if (group.members.size > MAX_GROUP_MEMBERS) {
                    // forEach is inline, so this return exits restoreBackup itself, not just the
                    // lambda.
                    return RestoreResult.Failed("Backup contains a group with too many members")
                }
            }
            // Null lists count as zero; for example, 400,000 direct plus 100,001 group messages
            // gives 500,001, which is rejected.
            val totalMessages = (backupData.messages?.size ?: 0) + (backupData.groupMessages?.size ?: 0)
            if (totalMessages > MAX_MESSAGES) {
                return RestoreResult.Failed("Backup contains too many messages ($totalMessages)")
            }

            // Validate string lengths
            val hasOversizedFields =
                backupData.username.length > MAX_STRING_LENGTH ||
                backupData.contacts.any { contact ->
                    contact.username.length > MAX_STRING_LENGTH ||
                    (contact.notes?.length ?: 0) > MAX_STRING_LENGTH
                } ||
                backupData.messages?.any { msg ->
                    (msg.plaintextContent?.length ?: 0) > MAX_STRING_LENGTH
                } == true ||
                backupData.groupMessages?.any { msg ->
                    (msg.plaintextContent?.length ?: 0) > MAX_STRING_LENGTH
                } == true
            // The length check covers only the username, contact usernames and notes, and message
            // plaintextContent fields.
            if (hasOversizedFields) {
                return RestoreResult.Failed("Backup contains fields that exceed maximum allowed size")
            }

            // A missing signature stops the restore here, but whether the signature is valid is
            // only checked after all data has been written.
            val verifyDeviceSignature = backupData.deviceSignature
                ?: return RestoreResult.Failed("Backup is missing device signature — it may be corrupted or from an outdated version")

            // Restore private key
            val keyRestored = cryptoManager.restorePrivateKeyFromBase64(
                backupData.privateKeyBase64,
                backupData.publicKey
            )
            // If the key cannot be restored, nothing else has been written yet.
            if (!keyRestored) {
                return RestoreResult.Failed("Failed to restore private key")
            }

            // Restore username together with its signature
            val userPreferences = UserPreferences(context)
            // The username is re-signed with the just-restored private key, which is why this step
            // comes after key restoration.
            val usernameSignature = cryptoManager.signMessage(backupData.username)
            userPreferences.setUsernameAndSignature(backupData.username, usernameSignature)

            // Restore contacts
            for (contact in backupData.contacts) {
                // The backup carries no contact username signature or last-seen time, so these are
                // set to an empty string and zero.
                val contactEntity = ContactEntity(
                    publicKey = contact.publicKey,
                    name = contact.username,
                    usernameSignature = "",
                    dateAdded = contact.addedAt,
                    lastSeen = 0L,
                    nickname = contact.nickname,
                    notes = contact.notes,
                    muted = contact.isMuted,
                    isICE = contact.isICE
                )
                repository.saveContact(contactEntity)
            }

            // Restore groups
            for (group in backupData.groups) {
                // Re-encrypt the group private key for local storage
                val encryptedGroupPrivateKey = cryptoManager.encryptGroupPrivateKeyForStorage(group.groupPrivateKeyBase64)
                // Rebuilt in the same "ciphertext:iv" form that createBackup splits when reading
                // groups.
                val groupPrivateKeyForStorage = "${encryptedGroupPrivateKey.ciphertext}:${encryptedGroupPrivateKey.iv}"

                val groupEntity = GroupEntity(
                    groupPublicKey = group.groupPublicKey,
                    groupName = group.groupName,
                    groupPrivateKey = groupPrivateKeyForStorage,
                    createdAt = group.createdAt,
                    isCreator = group.isCreator,
                    creatorPublicKey = group.creatorPublicKey,
                    muted = group.muted,
                    chainSeed = group.chainSeed,
                    chainEpoch = group.chainEpoch
                )
                // The group row is saved before its members are added.
                repository.saveGroupChat(groupEntity)

                // Restore group members
                for (member in group.members) {
                    repository.addGroupMember(
                        GroupMembershipEntity(
                            groupPublicKey = group.groupPublicKey,
                            memberPublicKey = member.memberPublicKey,
                            memberDisplayName = member.memberDisplayName,
                            addedAt = member.addedAt,
                            isContact = member.isContact
                        )
                    )
                }
            }

            // Restore messages
            var messagesRestored = 0

            // valueOf throws on unknown names; these fall back to RECEIVED, SENT and UNKNOWN so
            // that one odd message does not abort the whole restore.
            backupData.messages?.forEach { m ->
                val direction = try {
                    MessageDirection.valueOf(m.direction)
                } catch (e: Exception) {
                    MessageDirection.RECEIVED
                }
                val status = try {
                    MessageStatus.valueOf(m.status)
                } catch (e: Exception) {
                    MessageStatus.SENT
                }
                val deliveryType = try {
                    DeliveryType.valueOf(m.deliveryType)
                } catch (e: Exception) {
                    DeliveryType.UNKNOWN
                }

                repository.saveMessage(
                    MessageEntity(
                        messageId = m.messageId,
                        contactPublicKey = m.contactPublicKey,
                        direction = direction,
                        content = m.content,
                        plaintextContent = m.plaintextContent,
                        timestamp = m.timestamp,
                        sequenceNumber = m.sequenceNumber,
                        status = status,
                        batchSequenceNumber = m.batchSequenceNumber,
                        isRead = m.isRead,
                        deliveryType = deliveryType,
                        isEmergency = m.isEmergency,
                        receivedAt = m.receivedAt,
                        ttlHops = m.ttlHops,
                        messageType = m.messageType
                    )
                )
                // The counter covers both direct and group messages and only counts messages whose
                // save returned normally.
                messagesRestored++
            }

            backupData.groupMessages?.forEach { m ->
                val deliveryType = try {
                    DeliveryType.valueOf(m.deliveryType)
                } catch (e: Exception) {
                    DeliveryType.UNKNOWN
                }

                repository.saveGroupChatMessage(
                    GroupMessageEntity(
                        messageId = m.messageId,
                        groupPublicKey = m.groupPublicKey,
                        senderPublicKey = m.senderPublicKey,
                        encryptedContent = m.encryptedContent,
                        plaintextContent = m.plaintextContent,
                        timestamp = m.timestamp,
                        isRead = m.isRead,
                        deliveryType = deliveryType,
                        messageType = m.messageType,
                        receivedAt = m.receivedAt,
                        ttlHops = m.ttlHops
                    )
                )
                messagesRestored++
            }

            // Restore stats and achievements
            backupData.stats?.let { statsManager?.restoreFromSnapshot(it) }
            backupData.achievements?.let { achievementManager?.restoreFromSnapshot(it) }

            // Verify device signature
            val contentHash = computeBackupContentHash(backupData)
            // The result is only reported: a false value does not roll back anything already
            // restored.
            val deviceVerified = cryptoManager.verifyBackupSignature(verifyDeviceSignature, contentHash)

            DebugLogger.i("BackupManager", "Backup restored: ${backupData.contacts.size} contacts, ${backupData.groups.size} groups, $messagesRestored messages, deviceVerified=$deviceVerified")

            // Contact and group counts are the list sizes in the backup, while the message count
            // is the running counter.
            RestoreResult.Success(
                contactsRestored = backupData.contacts.size,
                groupsRestored = backupData.groups.size,
                messagesRestored = messagesRestored,
                deviceVerified = deviceVerified
            )
        } catch (e: Exception) {
            DebugLogger.e("BackupManager", "Failed to restore backup", e)
            RestoreResult.Failed("Failed to restore backup: ${e.message}")
        }
    }

    /**
     * Generate a cryptographically random backup code
     */
    private fun generateBackupCode(): String {
        val bytes = ByteArray(BACKUP_CODE_BYTES)
        // A fresh random code per backup means that even the same password yields a different key
        // input each time.
        SecureRandom().nextBytes(bytes)
        // %02x formats a negative Byte as its unsigned value, so every byte gives exactly two
        // characters (-1 becomes "ff"), for 32 in total.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Format backup code for display (add dashes)
     */
    private fun formatBackupCode(code: String): String {
        val upperCode = code.uppercase()
        val chunks = upperCode.chunked(4)
        // 32 uppercase characters chunked by 4 give eight groups joined by dashes, for 39
        // characters in all.
        return chunks.joinToString("-")
    }

    /**
     * Deterministic digest of stable backup fields for authenticity verification.
     * Uses: version, username, publicKey, privateKeyBase64, createdAt, contact count,
     * group count, message and group message counts, first/last contact public keys
     * and first/last message ids.
     */
    private fun computeBackupContentHash(backup: DralatoBackup): ByteArray {
        // The digest covers the listed fields in a fixed order with no separators; changing the
        // order or the set of fields makes signatures on older backups fail verification.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(backup.version.toString().toByteArray(Charsets.UTF_8))
        digest.update(backup.username.toByteArray(Charsets.UTF_8))
        digest.update(backup.publicKey.toByteArray(Charsets.UTF_8))
        digest.update(backup.privateKeyBase64.toByteArray(Charsets.UTF_8))
        digest.update(backup.createdAt.toString().toByteArray(Charsets.UTF_8))
        // Counts are hashed as decimal text; group members, group message ids and most list
        // contents are represented only through these counts.
        digest.update(backup.contacts.size.toString().toByteArray(Charsets.UTF_8))
        digest.update(backup.groups.size.toString().toByteArray(Charsets.UTF_8))
        digest.update((backup.messages?.size ?: 0).toString().toByteArray(Charsets.UTF_8))
        digest.update((backup.groupMessages?.size ?: 0).toString().toByteArray(Charsets.UTF_8))
        // An empty contact or message list contributes nothing in these four steps.
        backup.contacts.firstOrNull()?.let { digest.update(it.publicKey.toByteArray(Charsets.UTF_8)) }
        backup.contacts.lastOrNull()?.let { digest.update(it.publicKey.toByteArray(Charsets.UTF_8)) }
        backup.messages?.firstOrNull()?.let { digest.update(it.messageId.toByteArray(Charsets.UTF_8)) }
        backup.messages?.lastOrNull()?.let { digest.update(it.messageId.toByteArray(Charsets.UTF_8)) }
        return digest.digest()
    }

    /**
     * Derive an encryption key from password and backup code using Argon2id
     */
    private fun deriveKey(password: String, backupCode: String, salt: ByteArray): ByteArray {
        // The code is appended to the password, so both secrets are needed; decryptBackup must
        // pass the code normalized to the same lowercase, dash-free form.
        val combinedInput = password + backupCode

        // Argon2id, version 1.3, with the per-backup salt; these must match between encryption and
        // decryption.
        val builder = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(ARGON2_ITERATIONS)
            .withMemoryAsKB(ARGON2_MEMORY_KB)
            .withParallelism(ARGON2_PARALLELISM)
            .withSalt(salt)

        val generator = Argon2BytesGenerator()
        generator.init(builder.build())

        val derivedKey = ByteArray(ARGON2_OUTPUT_LENGTH)
        // Fills all 32 bytes of derivedKey, which is returned as the AES key.
        generator.generateBytes(combinedInput.toCharArray(), derivedKey)

        return derivedKey
    }

    /**
     * Encrypt backup data using AES-256-GCM with Argon2id key derivation
     */
    private fun encryptBackup(plaintext: String, password: String, backupCode: String): EncryptedBackup {
        // Generate random salt
        val salt = ByteArray(32)
        // A fresh 32-byte salt per backup means the same password and code derive a different key
        // each time; it is stored in the envelope so decryption can repeat the derivation.
        SecureRandom().nextBytes(salt)

        // Derive encryption key
        val key = deriveKey(password, backupCode, salt)

        // Generate IV
        val iv = ByteArray(IV_LENGTH_BYTES)
        // A fresh random IV for each encryption, stored alongside the salt.
        SecureRandom().nextBytes(iv)

        // Encrypt with AES-GCM
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = SecretKeySpec(key, "AES")
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

        // The JCE GCM cipher appends the tag, so N bytes of JSON produce N + 16 bytes of output.
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))

        // Split ciphertext and auth tag (last 16 bytes are the tag)
        val tagLength = GCM_TAG_LENGTH_BITS / 8
        // For N = 1000, bytes 0 to 999 are the ciphertext and bytes 1000 to 1015 are the tag.
        val ciphertextOnly = ciphertext.copyOfRange(0, ciphertext.size - tagLength)
        val authTag = ciphertext.copyOfRange(ciphertext.size - tagLength, ciphertext.size)

        // Ciphertext and tag are stored as separate fields; decryptBackup joins them again before
        // decrypting.
        return EncryptedBackup(
            version = 1,
            salt = Base64.encodeToString(salt, Base64.NO_WRAP),
            iv = Base64.encodeToString(iv, Base64.NO_WRAP),
            encryptedData = Base64.encodeToString(ciphertextOnly, Base64.NO_WRAP),
            authTag = Base64.encodeToString(authTag, Base64.NO_WRAP)
        )
    }

    /**
     * Decrypt backup data
     */
    private fun decryptBackup(backup: EncryptedBackup, password: String, backupCode: String): String {
        // Turns "A1B2-C3D4-…" back into "a1b2c3d4…", the exact string used at creation; characters
        // other than dashes, such as spaces, are kept and lead to a different key.
        val cleanCode = backupCode.replace("-", "").lowercase()

        // Invalid Base64 throws IllegalArgumentException, which restoreBackup catches.
        val salt = Base64.decode(backup.salt, Base64.NO_WRAP)
        val iv = Base64.decode(backup.iv, Base64.NO_WRAP)
        val ciphertextOnly = Base64.decode(backup.encryptedData, Base64.NO_WRAP)
        val authTag = Base64.decode(backup.authTag, Base64.NO_WRAP)

        // Derive decryption key
        val key = deriveKey(password, cleanCode, salt)

        // Combine ciphertext and auth tag for decryption
        val ciphertext = ciphertextOnly + authTag

        // Decrypt with AES-GCM
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = SecretKeySpec(key, "AES")
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

        // doFinal checks the tag before returning plaintext; any mismatch from a wrong key or
        // changed bytes throws instead of returning data.
        val plaintext = cipher.doFinal(ciphertext)

        return String(plaintext, Charsets.UTF_8)
    }
}
