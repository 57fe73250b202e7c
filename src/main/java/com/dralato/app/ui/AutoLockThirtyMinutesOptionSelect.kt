package com.dralato.app.ui

// locks the app automatically after 30 minutes
internal fun autoLockThirtyMinutesOptionSelect(onAutoLockTimeoutChange: (Long) -> Unit): () -> Unit =
    { onAutoLockTimeoutChange(30L * 60_000L) }
