package com.dralato.app.ui

/**
 * Information about message sending progress.
 */
private data class MessageStatsInfo(
    val messageType: String,        // Message type
    val groupSize: Int,             // Number of peers in group
    val ageHours: Int,              // Message age (hours)
    val ageDays: Int,               // Message age (days)
    val baseThreshold: Int,         // Base threshold
    val currentThreshold: Int,      // Current threshold
    val peersSent: Int,             // How many peers it was sent to
    val progress: Float,            // Progress
    val isStuck: Boolean,
    val decayMultiplier: Double
)
