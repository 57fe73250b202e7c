package com.dralato.app.util

/** Whether a biometric prompt can be shown on this device. */
enum class BiometricStatus {
    AVAILABLE,
    NOT_ENROLLED,
    NO_HARDWARE,
    HARDWARE_UNAVAILABLE,
    UNAVAILABLE,
}
