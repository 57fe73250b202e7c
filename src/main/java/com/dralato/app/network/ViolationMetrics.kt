/*
 * Immutable snapshot of violation totals and current counts at each penalty level, including
 * permanent bans.
 */
package com.dralato.app.network

data class ViolationMetrics(
    val totalViolations: Int,
    val uniqueViolators: Int,
    val currentlyWarned: Int,
    val currentlyThrottled: Int,
    val currentlyTempBanned: Int,
    val permanentlyBanned: Int,
    val contactViolations: Int
)
