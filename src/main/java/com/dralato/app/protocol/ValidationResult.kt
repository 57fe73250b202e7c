package com.dralato.app.protocol

/**
 * Result of a validation: valid, or invalid with a reason.
 */
sealed class ValidationResult {
    /**
     * Singleton, so callers can test it by identity or type without allocating.
     */
    object Valid : ValidationResult()
    data class Invalid(val reason: String) : ValidationResult()
}
