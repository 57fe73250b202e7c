/*
 * Result of a rate-limit check: Allowed carries a remaining message count, Limited carries a reset
 * time in milliseconds.
 */
package com.dralato.app.network

sealed class RateLimitResult {
    data class Allowed(val remainingMessages: Int) : RateLimitResult()
    data class Limited(val resetTimeMillis: Long) : RateLimitResult()
}
