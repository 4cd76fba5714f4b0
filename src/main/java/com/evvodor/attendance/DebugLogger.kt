/*
 * Process-wide logger that sends each message to Logcat and also appends it, with a timestamp, to
 * app_debug.log in the app's files directory. init must be called first; it keeps only the
 * application context and writes a startup line. Before init, messages still reach Logcat but file
 * writes are silently dropped.
 */
package com.evvodor.attendance

import android.content.Context
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DebugLogger {
    /**
     * This is 512000 bytes. The check runs before each append, so the file can go over the limit
     * by one line before it is deleted and restarted.
     */
    private const val MAX_LOG_SIZE = 500 * 1024 // 500KB
    private var context: Context? = null
    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the synchronized writeToFile, so
     * this shared instance is never used by two threads at once.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    fun init(ctx: Context) {
        context = ctx.applicationContext
        log("========== 考勤壁挂终端启动 ==========")
    }

    fun log(message: String, tag: String = "Attendance") {
        Log.d(tag, message)
        writeToFile("[$tag] $message")
    }

    fun error(message: String, throwable: Throwable? = null, tag: String = "Attendance") {
        if (throwable != null) {
            Log.e(tag, message, throwable)
        } else {
            Log.e(tag, message)
        }
        // The stack trace follows on new lines, so one entry covers several file lines and only
        // the first carries a timestamp.
        val fullMessage = if (throwable != null) {
            "$message\n${throwable.stackTraceToString()}"
        } else {
            message
        }
        writeToFile("[ERROR][$tag] $fullMessage")
    }

    /**
     * Synchronizing on the object keeps concurrent appends, and the size check with its delete,
     * from interleaving.
     */
    @Synchronized
    private fun writeToFile(message: String) {
        try {
            val ctx = context ?: return
            val logFile = File(ctx.filesDir, "app_debug.log")

            // 限制文件大小
            if (logFile.exists() && logFile.length() > MAX_LOG_SIZE) {
                logFile.delete()
            }

            val timestamp = dateFormat.format(Date())
            val logLine = "$timestamp $message\n"

            logFile.appendText(logLine)
        } catch (e: Exception) {
            // Write failures go only to Logcat and are never passed back to the caller.
            Log.e("DebugLogger", "写入日志失败", e)
        }
    }

    fun getLogFile(): File? {
        // This returns null until init has been called.
        return context?.let { File(it.filesDir, "app_debug.log") }
    }
}
