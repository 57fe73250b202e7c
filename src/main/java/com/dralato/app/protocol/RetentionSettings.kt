package com.dralato.app.protocol

/**
 * Retention settings: whether retention is enabled and for how many days.
 */
data class RetentionSettings(
    val enabled: Boolean = true,
    val retentionDays: Int = 30
)
