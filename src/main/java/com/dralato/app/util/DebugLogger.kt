package com.dralato.app.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App-wide logger: every call goes to [Log] and into a bounded in-memory list that the
 * live-log screen shows and the bug report copies.
 */
object DebugLogger {

    private const val MAX_ENTRIES = 1000

    enum class Level { DEBUG, INFO, WARN, ERROR }

    class LogEntry(
        val timestamp: Long,
        val level: Level,
        val tag: String,
        val message: String,
    ) {
        fun format(): String {
            val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(timestamp))
            return "$time ${level.name.first()}/$tag: $message"
        }
    }

    private val _entries = MutableStateFlow<List<LogEntry>>(emptyList())
    val entries: StateFlow<List<LogEntry>> = _entries.asStateFlow()

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
        add(Level.DEBUG, tag, message, throwable)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        Log.i(tag, message, throwable)
        add(Level.INFO, tag, message, throwable)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
        add(Level.WARN, tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        add(Level.ERROR, tag, message, throwable)
    }

    private fun add(level: Level, tag: String, message: String, throwable: Throwable?) {
        val text = if (throwable != null) "$message: $throwable" else message
        val entry = LogEntry(System.currentTimeMillis(), level, tag, text)
        _entries.update { (it + entry).takeLast(MAX_ENTRIES) }
    }

    fun getFormattedLog(): String = _entries.value.joinToString("\n") { it.format() }

    fun clearLog() {
        _entries.value = emptyList()
    }

    /** Multi-line device description for bug reports. */
    fun getDeviceInfo(context: Context, publicKey: String): String {
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val hasAware = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)
        return buildString {
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("App version: ${appVersion ?: "unknown"}")
            appendLine("Wi-Fi Aware: ${if (hasAware) "supported" else "not supported"}")
            append("Public key: $publicKey")
        }
    }
}
