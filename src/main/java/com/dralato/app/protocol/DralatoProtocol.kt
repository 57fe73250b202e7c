package com.dralato.app.protocol

import kotlin.math.ceil

/**
 * Dralato Protocol - Core limits, message types and validation rules for mesh messaging.
 *
 * This object defines:
 * - Message limits (length, TTL)
 * - Message type identifiers
 * - Validation rules (reject, sanitize, warn)
 * - Content sanitization helpers
 */
object DralatoProtocol {

    // ========== Message Limits ==========
    const val MAX_MESSAGE_SIZE_CHARS = 500       // Visible text limit
    const val MAX_MESSAGE_SIZE_BYTES = 1500

    // ========== TTL Limits ==========
    const val MAX_TTL_HOPS = 500               // Maximum relay hops through mesh
    const val MAX_TTL_HOURS = 168L            // 168 hours (7 days)
    /**
     * Equals MAX_TTL_HOURS converted to milliseconds: 168 * 3,600,000.
     */
    const val MAX_TTL_MILLIS = 604_800_000L  // 7 days in milliseconds

    // ========== Storage & Connection Limits ==========
    const val MAX_ACTIVE_PEER_DEVICES = 50          // Maximum concurrent peer devices
    const val DEFAULT_MESSAGE_RETENTION_DAYS = 30   // Default: keep messages for 30 days
    const val MIN_MESSAGE_RETENTION_DAYS = 7        // Minimum: keep messages for at least 7 days
    const val MAX_MESSAGE_RETENTION_DAYS = 365      // Maximum: keep messages for 1 year
    const val MAX_RELAY_QUEUE_MESSAGES = 100        // Max queued relay messages
    const val MAX_RELAY_QUEUE_MESSAGES_POSTMAN = 200 // Max queued relay messages for postman nodes
    const val MAX_MESSAGES_PER_CONTACT_PER_DAY = 500 // Rate limit: 500 messages per contact per day
    const val MAX_OUTBOX_QUEUE_SIZE = 1000

    // ========== Heartbeat (PING/PONG) Protocol ==========
    const val PING_PREFIX = "PING:"
    const val PONG_PREFIX = "PONG:"
    const val PONG_WITH_MESSAGE_PREFIX = "PONG+MSG:"

    // ========== Power Optimization Constants ==========
    /** Low-priority message batch interval in seconds */
    const val LOW_PRIORITY_BATCH_INTERVAL_SECONDS = 300L  // 5 minutes

    /** Outbox safety-net scan interval in milliseconds */
    const val OUTBOX_SAFETY_NET_INTERVAL_MS = 45_000L  // 45 seconds

    /** Creator heartbeat window (milliseconds) */
    const val CREATOR_HEARTBEAT_WINDOW_MS = 604_800_000L  // 7 days

    // ========== Protocol Version ==========
    const val PROTOCOL_VERSION = "dralato-v1"

    /**
     * Message types
     */
    const val MSG_TYPE_BURN_MESSAGE = "BM"
    const val MSG_TYPE_GAME = "GAME"
    const val MSG_TYPE_CHAIN_SEED_UPDATE = "CSU"
    const val MSG_TYPE_GROUP_INVITE = "GROUP-INVITE"
    const val MSG_TYPE_GROUP_MESSAGE = "GROUP-MESSAGE"  // Group message content/metadata
    const val MSG_TYPE_GROUP_MEMBER_ADDED = "GROUP-MEMBER-ADDED"  // Member added to group
    const val MSG_TYPE_GROUP_MEMBER_REMOVED = "GROUP-MEMBER-REMOVED"  // Member removed from group
    const val MSG_TYPE_GROUP_MEMBER_READDED = "GROUP-MEMBER-READDED"  // Member re-added to group
    const val MSG_TYPE_GROUP_MEMBER_LEFT = "GROUP-MEMBER-LEFT"  // Member left group
    const val MSG_TYPE_GROUP_DELETED = "GROUP-DELETED"  // Group deleted by creator
    const val MSG_TYPE_ACHIEVEMENT_SHARED = "GROUP-ACHIEVEMENT-SHARED"  // Achievements shared in group
    const val MSG_TYPE_SHOWCASE_SHARED = "SHOWCASE-SHARED"  // Showcase slots shared in group

    // ========== Group Message Configuration ==========
    const val MAX_GROUP_MEMBERS = 50                     // Maximum members per group
    const val MAX_RELAY_MESSAGES_PER_SENDER_NORMAL = 20  // Normal user limit
    const val MAX_RELAY_MESSAGES_PER_SENDER_HUB = 30     // Bridge hub limit
    const val MAX_RELAY_HUB_MESSAGES_PER_MINUTE = 100    // Hub throughput limit
    const val MAX_RELAY_STORAGE_MB_NORMAL = 10           // Normal phone storage cap (MB)
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    const val MAX_RELAY_STORAGE_BYTES_NORMAL = 10 * 1024 * 1024L  // 10 MB in bytes
    const val MAX_RELAY_STORAGE_MB_HUB = 30              // Bridge hub storage cap (MB)
    /**
     * 30 * 1024 * 1024 = 31,457,520 bytes.
     */
    const val MAX_RELAY_STORAGE_BYTES_HUB = 30 * 1024 * 1024L     // 30 MB in bytes
    const val GROUP_RATE_LIMIT_PER_DAY = 500             // Same as contact rate limit
    const val MAX_GROUP_NAME_LENGTH = 30

    // ========== Multi-Peer Supernode System ==========
    const val BASE_RELAY_PEERS_CONTACT = 5                  // Baseline for known contacts
    const val BASE_RELAY_PEERS_UNKNOWN = 10                 // Baseline for unknown contacts
    const val MIN_RELAY_PEERS_FLOOR = 2                     // Minimum relay peers needed (safety floor)
    const val CONTACT_THRESHOLD_MULTIPLIER = 2.0
    const val CONTACT_DECAY_MULTIPLIER = 2
    const val MAX_RELAY_PEERS_CAP = 7                       // Absolute cap (safety check - never exceed this)

    const val MAX_RELAY_PER_UNKNOWN_SENDER_PER_DAY = 25    // Hard cap on relayed unknown messages per peer per day
    const val MAX_RELAY_UNKNOWN_GLOBAL_PER_DAY = 1000      // Hard cap on relayed unknown messages globally per day


    // ========== Relay Logic Constants ==========
    // Anti-spam relay delays (per message count in batch)
    const val RELAY_DELAY_0_3_MESSAGES = 0L           // Batch of 0-3: instant relay (0ms delay)
    const val RELAY_DELAY_4_MESSAGES = 5_000L         // Batch of 4: 5s delay between each
    const val RELAY_DELAY_5_MESSAGES = 10_000L        // Batch of 5: 10s delay between each
    const val RELAY_DELAY_6_MESSAGES = 15_000L        // Batch of 6: 15s delay between each
    const val RELAY_DELAY_7_10_MESSAGES = 20_000L     // Batch of 7-10: 20s delay between each
    const val RELAY_DELAY_11_19_MESSAGES = 30_000L    // Batch of 11-19: 30s delay between each
    const val RELAY_DELAY_20_PLUS_MESSAGES = 60_000L  // Batch of 20+: 60s delay between each

    // Message-age decay - lower requirements for old messages
    const val RELAY_DECAY_DAY1_MULTIPLIER = 0.7       // Day 1: 70% of dynamic threshold needed to relay
    const val RELAY_DECAY_DAY2_MULTIPLIER = 0.5       // Day 2: 50% of dynamic threshold needed to relay
    const val RELAY_DECAY_DAY3_4_MULTIPLIER = 0.3     // Day 3-4: 30% of dynamic threshold needed to relay
    const val RELAY_DECAY_DAY5_PLUS_MULTIPLIER = 0.2  // Day 5+: 20% of dynamic threshold

    // ========== Proximity & WiFi Aware ==========
    const val MAX_PAIRING_DISTANCE_METERS = 5.0
    const val WIFI_AWARE_MAX_RANGE_METERS = 15.0
    const val WIFI_AWARE_SERVICE_NAME = "_dralato._tcp"
    const val WIFI_AWARE_MESSAGING_SERVICE_NAME = "_dralato-msg._tcp"

    // ========== Security Constants ==========
    private val DANGEROUS_UNICODE_RANGES = listOf(
        '\u0000'..'\u001F',      // C0 control characters
        '\u007F'..'\u009F',      // DEL and C1 control characters
        '\u200B'..'\u200F',      // Zero-width characters (ZWSP, ZWNJ, ZWJ, LRM, RLM)
        '\u202A'..'\u202E',      // Bidirectional formatting characters
        '\u2060'..'\u2064',      // Word joiner, invisible operators
        '\u2066'..'\u2069',      // Isolate formatting characters
        '\uFEFF'..'\uFEFF',      // BOM / zero-width no-break space
        '\uFFF0'..'\uFFFF'       // Specials block
    )

    const val MIN_PEER_PUBLIC_KEY_BASE64_LENGTH = 100

    // ========== Timestamp Validation ==========
    const val MAX_FUTURE_TIMESTAMP_TOLERANCE_MILLIS = 5 * 60 * 1000L

    // ========== Nickname Constraints ==========
    const val MAX_NICKNAME_LENGTH = 20
    const val MAX_USERNAME_LENGTH = 30

    // ========== Malice Defense (Violation Ledger) ==========
    const val VIOLATION_WARN_THRESHOLD = 10                 // Base warning threshold
    const val VIOLATION_THROTTLE_THRESHOLD = 20             // Base throttle threshold
    const val VIOLATION_TEMP_BAN_THRESHOLD = 50             // Base temporary ban threshold
    const val VIOLATION_PERMANENT_BAN_THRESHOLD = 100       // Base permanent ban threshold

    // Violation lifecycle
    const val VIOLATION_TEMP_BAN_DURATION_MS = 3600000L     // 1 hour temporary ban
    const val VIOLATION_DECAY_INTERVAL_MS = 10 * 60 * 1000L  // Every 10 minutes
    const val VIOLATION_DECAY_POINTS_PER_INTERVAL = 1       // Remove 1 point per 10 minutes
    const val VIOLATION_THROTTLE_RATE_MS = 60000L           // Max 1 message per minute if throttled
    const val DEFAULT_CONTACT_THROTTLE_MSGS_PER_MIN = 30    // Default rate limit per contact

    // ========== Batch Size Estimation ==========
    const val MAX_BATCH_SIZE_BYTES = 1200
    const val ESTIMATED_JSON_OVERHEAD_PER_MESSAGE = 50
    const val ESTIMATED_JSON_BATCH_OVERHEAD = 50
    const val ESTIMATED_ENCRYPTION_OVERHEAD = 28
    const val ESTIMATED_BASE64_OVERHEAD_PERCENT = 33
    const val ESTIMATED_PROTOCOL_OVERHEAD = 300

    // ========== Outbox Timeout Safety Net ==========
    const val OUTBOX_TIMEOUT_MINUTES = 3L  // 3 minutes

    /**
     * Strip control characters and non-printable Unicode characters from input.
     * Removes: C0/C1 control chars, zero-width chars, bidirectional formatting, etc.
     * Preserves: standard ASCII spaces, tabs, newlines, and visible text.
     */
    fun stripControlCharacters(text: String): String {
        // Whitespace is checked first because tab, LF and CR fall inside the C0 range listed
        // below.
        return text.filter { char ->
            // Allow standard whitespace and printable characters
            if (char == ' ' || char == '\t' || char == '\n' || char == '\r') return@filter true
            // Reject any character in dangerous ranges
            !DANGEROUS_UNICODE_RANGES.any { char in it }
        }
    }

    /**
     * Collapse excessive newlines and vertical spacing.
     * Allows max 2 consecutive newlines (standard paragraph spacing).
     */
    fun collapseExcessiveNewlines(text: String): String {
        // Normalize line endings (Windows \r\n → Unix \n)
        var result = text.replace("\r\n", "\n").replace("\r", "\n")

        // Collapse 3+ consecutive newlines to 2 (standard paragraph spacing)
        result = result.replace(Regex("\\n{3,}"), "\n\n")

        // Collapse 3+ newlines separated only by spaces or tabs
        result = result.replace(Regex("(\\n[ \\t]*){3,}"), "\n\n")

        // Collapse "micro-lines" (3+ consecutive lines with very short text like very short words)
        result = collapseMicroLines(result)

        return result
    }

    /**
     * Collapse consecutive lines containing only very short text.
     * Catches "ReAllYShoRt TeXt One WoRd".
     */
    private fun collapseMicroLines(input: String): String {
        val lines = input.split("\n")
        // Fewer than 3 lines can never form a run of 3 micro-lines, so the input is returned as
        // is.
        if (lines.size < 3) return input
        
        val result = StringBuilder()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trim()
            
            // Very short line check: 1 to 5 chars (e.g. "text", "a", "abc", "abcde")
            if (trimmed.length in 1..5) {
                // Gather the run of short lines that follows
                val sequenceLines = mutableListOf<String>()
                sequenceLines.add(trimmed)
                
                var j = i + 1
                while (j < lines.size) {
                    val nextTrimmed = lines[j].trim()
                    if (nextTrimmed.length in 1..5) {
                        sequenceLines.add(nextTrimmed)
                        j++
                    } else if (nextTrimmed.isEmpty()) {
                        // Skip blank lines within or between micro-lines
                        j++
                    } else {
                        break
                    }
                }
                
                // If we found a sequence of 3+ micro-lines (including current one)
                if (sequenceLines.size >= 3) {
                    // A merged run starts on its own line. The run ends before the next line over
                    // 5 chars and also swallows blank lines inside it. If it meets only trailing
                    // blank lines, those are consumed as well.
                    if (result.isNotEmpty() && !result.endsWith("\n")) result.append("\n")
                    // Three short lines "a", "b", "c" become the single line "a b c".
                    result.append(sequenceLines.joinToString(" "))
                    i = j
                    continue
                }
            }
            
            // Standard line handling
            if (result.isNotEmpty()) result.append("\n")
            // Lines outside a run are kept untrimmed. Each appended line is preceded by a newline
            // unless it is the first output.
            result.append(line)
            i++
        }
        return result.toString()
    }

    /**
     * Sanitize all links so they are shown as static text:
     * - "://": http://example.com → http[://]example.com
     * - ".": example.com → example[.]com (any dot followed by a letter or digit)
     * - "@": handle@domain → handle[@]domain (covers handles and emails)
     */
    fun sanitizeLinks(text: String): String {
        var result = text

        // Replace "://" with safe replacement (protocol indicator)
        result = result.replace(Regex("(?<!\\[)://"), "[://]")

        // Replace "." followed by a letter or digit
        // Convert "example.com" → "example[.]com"
        result = result.replace(Regex("(?<!\\[)\\.(?=[a-zA-Z0-9])"), "[.]")

        // Replace "@" with safe replacement (email/handle indicator)
        result = result.replace(Regex("(?<!\\[)@(?!\\])"), "[@]")

        return result
    }

    /**
     * Combined incoming message sanitization.
     * 1. Strips dangerous control characters (C0/C1, zero-width, etc.)
     * 2. Collapses excessive newlines and whitespace
     * 3. Sanitizes links
     * 4. Truncates to max message size with a truncation marker
     */
    fun sanitizeIncomingContent(text: String): String {
        // Control chars are stripped first so that a hidden char between newlines cannot stop the
        // newline collapse from matching.
        var result = stripControlCharacters(text)
        result = collapseExcessiveNewlines(result)
        // Links are sanitized after collapsing so that merged micro-lines are sanitized as well.
        // The lookbehind on "[" keeps already-bracketed "[://]" and "[.]" from being wrapped
        // again.
        result = sanitizeLinks(result)

        if (result.length > MAX_MESSAGE_SIZE_CHARS) {
            val suffix = " [truncated]"
            val limit = MAX_MESSAGE_SIZE_CHARS - suffix.length
            // The output is capped at exactly 500 chars: 488 kept plus the 12-char suffix. The
            // check runs after link sanitizing, because each "[.]" or "[@]" adds two chars.
            result = result.take(limit) + suffix
        }
        return result
    }

    // ========== Suspicious Pattern Detection ==========
    /**
     * Check if a name contains suspicious contact patterns.
     * Detects URLs, emails, bare domains, IP addresses and phone numbers.
     *
     * @param name The name to check
     * @return true if name contains suspicious contact pattern
     */
    fun containsSuspiciousPattern(name: String): Boolean {
        // Spaces are removed first, so a spaced-out "w w w . x . c o m" is still caught.
        val lowerHandle = name.lowercase().replace(" ", "")
        // URL schemes anywhere, or a leading "www."
        if (lowerHandle.contains("http://") || lowerHandle.contains("https://") ||
            lowerHandle.contains("ftp://") || lowerHandle.startsWith("www.")
        ) return true
        // Email-like pattern: @ followed by domain.tld anywhere in handle
        if (lowerHandle.contains("@") && lowerHandle.indexOf("@") < lowerHandle.lastIndexOf(".")) {
            return true
        }
        // Bare domain pattern: word followed by TLD
        for (tld in listOf(
            ".com", ".net", ".org", ".io", ".co", ".uk", ".us", ".ca", ".de",
            ".fr", ".au", ".jp", ".cn", ".in", ".br", ".ru", ".xyz", ".app",
            ".dev", ".me",
        )) {
            // Each TLD must follow a word character and be followed by the end or a non-word char,
            // so "x.com" matches but "x.community" does not.
            val pattern = "\\w+${Regex.escape(tld)}($|\\W)"
            if (Regex(pattern).containsMatchIn(lowerHandle)) return true
        }
        // IPv4 address
        if ("""\b\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}\b""".toRegex().containsMatchIn(lowerHandle)) return true
        // phone number with prefix
        if (lowerHandle.startsWith("+") && lowerHandle.count { it.isDigit() } >= 7) return true
        // Phone patterns with separators
        if ("""\(\d{3}\)[\s\-.]?\d{3}[\s\-.]?\d{4}""".toRegex().containsMatchIn(lowerHandle)) return true
        if ("""\d{3}[\s\-.]\d{3}[\s\-.]\d{4}""".toRegex().containsMatchIn(lowerHandle)) return true
        // Check for high digit density (>60% digits = likely identifier)
        val digitCount = lowerHandle.count { it.isDigit() }
        // The upper bound of 15 digits lets longer all-digit strings through this check. The ratio
        // uses the length after spaces are removed.
        if (digitCount >= 7 && digitCount.toDouble() / lowerHandle.length > 0.6 && digitCount <= 15) {
            return true
        }
        return false
    }

    /**
     * Validate any incoming message against protocol constraints.
     */
    fun validateMessage(message: DralatoMessage): ValidationResult {
        // Check protocol version compatibility
        if (message.protocolVersion != PROTOCOL_VERSION) {
            return ValidationResult.Invalid("Incompatible protocol version: ${message.protocolVersion}")
        }

        // Check message size (prevent DoS attacks)
        if (message.content.length > MAX_MESSAGE_SIZE_BYTES) {
            return ValidationResult.Invalid("Message exceeds $MAX_MESSAGE_SIZE_BYTES bytes")
        }

        // Check TTL (prevent infinite loops)
        if (message.ttlHops > MAX_TTL_HOPS) {
            return ValidationResult.Invalid("TTL exceeds maximum hops")
        }

        // Check if TTL is 0 or negative
        if (message.ttlHops <= 0) {
            return ValidationResult.Invalid("TTL expired")
        }

        // Check timestamp validity (not from future, not too old)
        val now = System.currentTimeMillis()
        if (message.timestamp > now + MAX_FUTURE_TIMESTAMP_TOLERANCE_MILLIS) {
            return ValidationResult.Invalid("Message timestamp too far in future")
        }

        // Check if message is too old (7 days)
        val ageMs = now - message.timestamp
        // Ages up to 7 days pass. Future timestamps within the 5-minute tolerance give a negative
        // age and pass this check too.
        if (ageMs > MAX_TTL_MILLIS) {
            return ValidationResult.Invalid("Message too old (expired)")
        }

        // Check for dangerous control characters
        for (char in message.content) {
            if (DANGEROUS_UNICODE_RANGES.any { char in it }) {
                // Tab, LF and CR lie inside the C0 range, so they have to be exempted here, as in
                // stripControlCharacters.
                if (char != ' ' && char != '\t' && char != '\n' && char != '\r') {
                    return ValidationResult.Invalid("Message contains dangerous control characters")
                }
            }
        }

        return ValidationResult.Valid
    }

    /**
     * Parse colon-separated achievement score format for display.
     * Format:
     * - "slot:score" = Achievement card
     */
    fun parseAchievementSharedMessage(content: String): Pair<Short, Long>? {
        return try {
            val parts = content.split(":")
            // A missing second part throws and gives null, as does any non-numeric or out-of-range
            // slot or score. Extra parts beyond two are ignored.
            Pair(
                parts[0].toShort(),
                parts[1].toLong(),
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Parse comma-separated showcase score format for display.
     * Format: "slot:score,slot:score,slot:score,meshScore"
     * Example: "0:45847,1:12000,2:36500,100000"
     */
    fun parseShowcaseSharedMessage(content: String): List<Pair<Short?, Long>> {
        val parts = content.split(",")
        // Always returns exactly 3 entries. Missing cards become (null, 0). Negative or
        // unparseable slots become null, and an unparseable score becomes 0.
        return (0..2).map { slotIdx ->
            val slotScorePart = parts.getOrNull(slotIdx)
            if (slotScorePart != null) {
                val slotAndScore = slotScorePart.split(":")
                val slotId = slotAndScore[0].toShortOrNull()
                    ?.takeIf { it >= 0 }
                val score = slotAndScore.getOrNull(1)?.toLongOrNull() ?: 0L
                Pair(slotId, score)
            } else {
                Pair(null, 0L)
            }
        }
    }

    fun parseShowcaseMeshScore(content: String): Long? {
        // Reads only the fourth field. A negative or non-numeric score gives null.
        return content
            .split(",")
            .getOrNull(3)
            ?.toLongOrNull()
            ?.takeIf { it >= 0L }
    }

    /** Format 3 showcase cards + mesh score for efficient transmission */
    fun formatShowcaseSharedMessage(slots: List<Pair<Short?, Long>>, meshScore: Long): String {
        val cardsPart =
            slots
                .take(3)
                .joinToString(",") { slot ->
                    "${slot.first ?: -1}:${slot.second}"
                }
        // If fewer than 3 slots are given, the mesh score shifts into an earlier field and
        // parseShowcaseMeshScore returns null for it.
        return "$cardsPart,$meshScore"
    }

    /** Format achievement score as "slot:score" */
    fun formatAchievementSharedMessage(slot: Short, score: Long): String {
        return "$slot:$score"
    }

    /**
     * Calculate dynamic relay peer threshold per message.
     * For contact messages: scales with contact peer count, between 5 and 7
     * For other messages: baseline depends on hub status and whether the sender is known
     * Age decay: lower requirements for older messages
     */
    fun calculateDynamicRelayThreshold(
        timestamp: Long,
        isContact: Boolean = false,
        contactPeerCount: Int = 0,
        isKnownSender: Boolean = false,
        isHubIdentity: Boolean = false,
    ): Int {
        // Step 1: Baseline depends on message type and hub status
        val baseline = when {
            // For contacts the result is always 5..7 whatever contactPeerCount is, including zero
            // or negative counts, which take the floor of 5.
            isContact -> {
                // Contact messages: scale with contact peer count
                // Floor: BASE_RELAY_PEERS_CONTACT (5), Cap: MAX_RELAY_PEERS_CAP (7)
                maxOf(minOf(contactPeerCount, MAX_RELAY_PEERS_CAP), BASE_RELAY_PEERS_CONTACT)
            }
            // Other messages: lower baseline when the sender is known
            isHubIdentity -> if (isKnownSender) 7 else 15    // Hubs: higher threshold
            else -> if (isKnownSender) 5 else 10             // Normal users: moderate threshold
        }

        // Step 2: Apply age-based decay
        // Older messages = lower requirements
        // Newer messages = higher requirements
        val now = System.currentTimeMillis()
        val messageAgeMs = now - timestamp
        // Whole days by integer division, so 47 hours counts as day 1. A future timestamp gives a
        // negative age, which is below 1 and keeps the full multiplier.
        val ageDays = (messageAgeMs / (1000L * 60 * 60 * 24)).toInt()

        val decayMultiplier = when {
            ageDays < 1 -> 1.0                                   // New: 100%
            ageDays < 2 -> RELAY_DECAY_DAY1_MULTIPLIER           // Day 1: 70%
            ageDays < 3 -> RELAY_DECAY_DAY2_MULTIPLIER           // Day 2: 50%
            ageDays < 5 -> RELAY_DECAY_DAY3_4_MULTIPLIER         // Day 3-4: 30%
            else -> RELAY_DECAY_DAY5_PLUS_MULTIPLIER             // Day 5+: 20%
        }

        // Apply decay to baseline and ensure it stays within bounds
        val decayedThreshold = (baseline * decayMultiplier).toInt()
        // The final clamp to 2..7 runs after decay, so a hub baseline of 15 for unknown senders is
        // cut to 7 when fresh. At day 5+ with baseline 10, 10 * 0.2 = 2. With baseline 5, 5 * 0.2
        // truncates to 1 and is lifted to the floor of 2.
        return maxOf(
            MIN_RELAY_PEERS_FLOOR,
            minOf(decayedThreshold, MAX_RELAY_PEERS_CAP)
        )
    }

    /**
     * Calculate recipient threshold for group messages - how many members need to receive it.
     * This is separate from relay peer threshold (how many to relay through).
     * Scaling: First 4 members need 100%, then half (rounded up) of the remaining members.
     *
     * @param groupSize Total number of group members
     * @return Number of members required to consider message complete
     */
    fun calculateGroupCompletionThreshold(groupSize: Int): Int {
        return if (groupSize <= 4) {
            groupSize // All members for tiny groups
        } else {
            val membersAfter4 = groupSize - 4
            // For 10 members, 6 beyond the first 4 gives ceil(3.0) = 3, so 7 are required. For 5
            // members, ceil(0.5) = 1, so 5 are required. Sizes of zero or below are returned
            // unchanged.
            val halfOfAdditional = ceil(membersAfter4 * 0.5).toInt()
            4 + halfOfAdditional
        }
    }

    /**
     * Extract short hash from a public key.
     * Keys of 66+ chars: characters at indices 58-65.
     * Shorter keys: last 8 chars.
     */
    fun getShortHash(publicKeyBase64: String): String {
        return if (publicKeyBase64.length >= 66) {
            // substring takes indices 58..65, exactly 8 chars. The length check of 66 keeps this
            // in range. Shorter input yields up to 8 trailing chars, or fewer if the key itself is
            // shorter.
            publicKeyBase64.substring(58, 66)
        } else {
            publicKeyBase64.takeLast(8)
        }
    }

    /**
     * Parse a comma-separated handle list into a Set, skipping empty entries.
     */
    fun parseSentToPeerHandles(handles: String): Set<String> {
        return if (handles.length > 0) {
            // Empty entries from doubled or trailing commas are dropped.
            handles.split(",").filter { it.isNotEmpty() }.toSet()
        } else {
            emptySet()
        }
    }

    /**
     * Add a handle to a comma-separated handle list.
     * Converts comma-separated string to Set, adds newPeer, returns updated string.
     */
    fun addPeerToHandles(existing: String, newPeer: String): String {
        val handles = if (existing.isNotEmpty()) {
            // A set drops duplicate handles, so adding an existing peer leaves the list unchanged
            // apart from possible reordering. Empty input is special-cased so that split does not
            // produce an empty entry.
            existing.split(",").toMutableSet()
        } else {
            mutableSetOf()
        }
        handles.add(newPeer)
        return handles.joinToString(",")
    }

    /**
     * Calculate retry interval for SENT messages based on age.
     * As messages age, they retry less frequently.
     *
     * @param timestamp when message was created
     * @return interval in seconds before next retry
     *
     * Schedule:
     * - 0-2min (0-120s): every 30 seconds
     * - 2-5min (120-300s): every 60 seconds
     * - 5-15min (300-900s): every 2 minutes
     * - 15min+ (900s+): every 5 minutes
     */
    fun calculateMeshSentRetryInterval(timestamp: Long): Long {
        val messageAgeMillis = System.currentTimeMillis() - timestamp
        return when {
            messageAgeMillis < 120_000L -> 30L  // 0-2min: every 30 seconds
            messageAgeMillis < 300_000L -> 60L  // 2-5min: every 60 seconds
            messageAgeMillis < 900_000L -> 120L  // 5-15min: every 2 minutes
            else -> 300L  // 15min+: every 5 minutes
        }
    }

    /**
     * Estimate the encoded size of a batch of messages in bytes:
     * message lengths plus JSON and encryption overhead, Base64 growth and protocol overhead.
     */
    fun estimateBatchSize(messageLengths: List<Int>): Int {
        // An empty list still yields the fixed overheads: raw 78, growth 25, total 403.
        val rawSize = messageLengths.sum() +
            messageLengths.size * ESTIMATED_JSON_OVERHEAD_PER_MESSAGE +
            ESTIMATED_JSON_BATCH_OVERHEAD +
            ESTIMATED_ENCRYPTION_OVERHEAD
        // Base64 growth is integer division on rawSize before the protocol overhead is added. For
        // two 100-char messages, raw = 200 + 100 + 50 + 28 = 378, growth = 378 * 33 / 100 = 124,
        // total = 378 + 124 + 300 = 802.
        return rawSize * ESTIMATED_BASE64_OVERHEAD_PERCENT / 100 + rawSize + ESTIMATED_PROTOCOL_OVERHEAD
    }

    /**
     * Compute short form of group public key for display.
     * First 6 characters + "..." + last 6 characters of the key without trailing '=' padding.
     *
     * @param publicKeyBase64 Public key in base64 format
     * @return Short form like "xBNmtk...J6qyGE" or the key as-is if too short
     */
    fun formatGroupIdentifier(publicKeyBase64: String): String {
        val normalized = publicKeyBase64.trimEnd('=')
        // Keys of 12 chars or fewer after padding is removed are returned whole, because a
        // shortened form would not be shorter.
        return if (normalized.length > 12) {
            "${normalized.take(6)}...${normalized.takeLast(6)}"
        } else {
            normalized
        }
    }

    /**
     * Format member added system message.
     * Used when a member is added to a group.
     *
     * @param memberName Display name of the added member
     * @return Formatted message like "Member Added - Alice"
     */
    fun formatMemberAddedMessage(memberName: String): String {
        return "Member Added - $memberName"
    }

    /**
     * Format member removed system message.
     * Used when a member is removed from a group.
     *
     * @param memberName Display name of the removed member
     * @return Formatted message like "Removed Member - Bob"
     */
    fun formatMemberRemovedMessage(memberName: String): String {
        return "Removed Member - $memberName"
    }

    /**
     * Format member re-added system message.
     * Used when a member is re-added to a group after being removed.
     *
     * @param memberName Display name of the added member
     * @return Formatted message like "Member Re-Added - Bob"
     */
    fun formatMemberReAddedMessage(memberName: String): String {
        return "Member Re-Added - $memberName"
    }

    /**
     * Format member left system message.
     * Used when a member leaves the group.
     *
     * @param memberName Display name of the member that left
     * @return Formatted message like "Member Left - Alice"
     */
    fun formatMemberLeftMessage(memberName: String): String {
        return "Member Left - $memberName"
    }

    /**
     * Format group deleted system message.
     *
     * @return Formatted message "Group Deleted"
     */
    fun formatGroupDeletedMessage(): String {
        return "Group Deleted"
    }

    /**
     * Check if a message type is a system-level group message.
     *
     * @param messageType The message type
     * @return true if this is a system-level group message
     */
    fun isSystemMessage(messageType: String?): Boolean {
        return when (messageType) {
            MSG_TYPE_GROUP_MEMBER_ADDED,
            MSG_TYPE_GROUP_MEMBER_REMOVED,
            MSG_TYPE_GROUP_MEMBER_READDED,
            MSG_TYPE_GROUP_MEMBER_LEFT,
            MSG_TYPE_GROUP_DELETED,
            MSG_TYPE_ACHIEVEMENT_SHARED,
            MSG_TYPE_SHOWCASE_SHARED,
            -> true
            else -> false
        }
    }
}
