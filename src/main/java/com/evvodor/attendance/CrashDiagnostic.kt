/*
 * install replaces the process-wide default handler with a new instance, which captures whatever
 * handler was the default when it was built. A crash is written to logcat, to a file in the app's
 * internal files directory and to DebugLogger, then passed along the chain.
 */
package com.evvodor.attendance

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Logs uncaught exceptions, saves them to last_crash.txt and then hands
 * them on to the previously installed handler.
 */
class CrashDiagnostic(private val context: Context) : Thread.UncaughtExceptionHandler {
    
    /**
     * Read in the constructor, before install swaps it out, so the earlier handler is kept.
     * Calling install twice chains two instances, and each crash is then recorded twice.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = 
        Thread.getDefaultUncaughtExceptionHandler()
    
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            Log.e("CrashDiagnostic", "=== APP CRASHED ===")
            Log.e("CrashDiagnostic", "Thread: ${thread.name}")
            Log.e("CrashDiagnostic", "Exception: ${throwable.javaClass.name}")
            Log.e("CrashDiagnostic", "Message: ${throwable.message}")
            
            // Get full stack trace
            val sw = StringWriter()
            // The trace is rendered once and reused for both the log and the file.
            throwable.printStackTrace(PrintWriter(sw))
            Log.e("CrashDiagnostic", "Stack trace:\n$sw")
            
            // Save to file
            val crashFile = File(context.filesDir, "last_crash.txt")
            // writeText overwrites, so only the latest crash survives. The time is epoch
            // milliseconds.
            crashFile.writeText("""
                Crash Time: ${System.currentTimeMillis()}
                Thread: ${thread.name}
                Exception: ${throwable.javaClass.name}
                Message: ${throwable.message}
                
                Stack Trace:
                $sw
            """.trimIndent())
            
            DebugLogger.error("${throwable.message}", throwable, "CrashDiagnostic")
            
        } catch (e: Exception) {
            Log.e("CrashDiagnostic", "Failed to log crash", e)
        }
        
        // Runs outside the try, so the crash is still passed on even if logging failed. It does
        // nothing if there was no earlier handler.
        defaultHandler?.uncaughtException(thread, throwable)
    }
    
    companion object {
        fun install(context: Context) {
            Thread.setDefaultUncaughtExceptionHandler(CrashDiagnostic(context))
        }
    }
}
