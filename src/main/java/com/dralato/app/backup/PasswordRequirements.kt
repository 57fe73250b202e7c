/*
 * Checks a password against fixed length and character-class rules, and builds bulleted text
 * describing those rules; both functions read the same constants.
 */
package com.dralato.app.backup

// ==================== Password Strength Requirements ====================

object PasswordRequirements {
    const val MIN_LENGTH = 12
    const val REQUIRE_UPPERCASE = true
    const val REQUIRE_LOWERCASE = true
    const val REQUIRE_DIGIT = true
    const val REQUIRE_SPECIAL = false
    
    /**
     * Returns false at the first failed rule, e.g. "Password1234" (12 characters with upper, lower
     * and digits) passes, while any 11-character password fails on length alone.
     */
    fun isValid(password: String): Boolean {
        if (password.length < MIN_LENGTH) return false
        if (REQUIRE_UPPERCASE && !password.any { it.isUpperCase() }) return false
        if (REQUIRE_LOWERCASE && !password.any { it.isLowerCase() }) return false
        if (REQUIRE_DIGIT && !password.any { it.isDigit() }) return false
        return true
    }
    
    fun getRequirementsText(): String {
        val requirements = mutableListOf<String>()
        requirements.add("At least $MIN_LENGTH characters")
        if (REQUIRE_UPPERCASE) requirements.add("One uppercase letter")
        if (REQUIRE_LOWERCASE) requirements.add("One lowercase letter")
        if (REQUIRE_DIGIT) requirements.add("One number")
        if (REQUIRE_SPECIAL) requirements.add("One special character")
        // The prefix plus newline-and-bullet separator puts one bullet per line, e.g. "• At least
        // 12 characters\n• One uppercase letter".
        return requirements.joinToString("\n• ", prefix = "• ")
    }
}
