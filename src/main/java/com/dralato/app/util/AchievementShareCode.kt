package com.dralato.app.util

import java.net.URLEncoder
import java.util.Base64

/**
 * Share links for earned achievements:
 * `https://homepage.example/achievements?a=<bits>[&u=<username>]`, where `<bits>` is the earned set
 * as a bit set over [AchievementId.wireId] (bit `n` is bit `n % 8` of byte `n / 8`) in URL-safe
 * Base64 without padding, and `<username>` is URL-encoded and present only when given.
 */
object AchievementShareCode {
    private const val BASE_URL = "https://homepage.example/achievements"

    fun generateUrl(state: Map<AchievementId, AchievementState>, username: String?): String {
        val bits = ByteArray(AchievementId.entries.maxOf { it.wireId.toInt() } / 8 + 1)
        state.filterValues { it.earned }.keys.forEach { id ->
            val n = id.wireId.toInt()
            bits[n / 8] = (bits[n / 8].toInt() or (1 shl (n % 8))).toByte()
        }
        val url = "$BASE_URL?a=" + Base64.getUrlEncoder().withoutPadding().encodeToString(bits)
        return if (username != null) url + "&u=" + URLEncoder.encode(username, "UTF-8") else url
    }
}
