package com.dralato.app.network

/**
 * Aggregate usage statistics.
 */
data class UsageStats(
    val totalMessages: Int,
    val perContactCounts: Map<String, Int>
)
