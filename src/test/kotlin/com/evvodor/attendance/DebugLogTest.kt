/*
 * Tests the debug log screen, its three diagnosis reports, DebugLogger's file output and the crash
 * handler that SplashActivity installs. The screen is inspected by walking its decor view tree:
 * buttons are found by label, and the shown text is the TextView inside the screen's only
 * ScrollView. The log file is app_debug.log in filesDir. DebugLogger is an object, so the third
 * test clears its context by reflection to get back to the state before init.
 */
package com.evvodor.attendance

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugLogTest {
    private val logFile get() = File(app.filesDir, "app_debug.log")

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * single fails unless the text of exactly one button contains the label.
     */
    private fun DebugLogActivity.click(label: String) =
        views(window.decorView).filterIsInstance<Button>().single { it.text.contains(label) }.performClick()

    private val DebugLogActivity.shown: String
        get() = (views(window.decorView).filterIsInstance<ScrollView>().single().getChildAt(0) as TextView).text.toString()

    @Test
    fun logScreenShowsRefreshesClearsAndCopies() {
        DebugLogger.init(app)
        DebugLogger.log("first line", "T1")
        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        config.findViewById<View>(R.id.debug_log_button).performClick()
        val opened = shadowOf(config).nextStartedActivity
        // The screen is built from the intent that the config screen's log button started, as the
        // system would open it.
        val screen = Robolectric.buildActivity(DebugLogActivity::class.java, opened).setup().get()
        assertTrue(screen.shown.contains("[T1] first line"))

        DebugLogger.log("second line", "T2")
        screen.click("刷新")
        assertTrue(screen.shown.contains("[T2] second line"))

        screen.click("清空")
        assertFalse(screen.shown.contains("first line"))
        // Clearing removes the old lines and shows a notice in their place.
        assertTrue(screen.shown.contains("日志已清空"))

        screen.click("复制")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Copy puts exactly the shown text on the clipboard.
        assertEquals(screen.shown, clip.getItemAt(0).text.toString())
    }

    @Test
    fun diagnosisReports() {
        val cfg = ConfigStore(app)
        cfg.serverUrl = "http://diag:8069"
        cfg.kioskToken = "tk"
        // A saved crash report, which the hardware report is expected to include.
        File(app.filesDir, "last_crash.txt").writeText("Exception: java.lang.IllegalStateException")
        val screen = Robolectric.buildActivity(DebugLogActivity::class.java).setup().get()

        screen.click("系统诊断")
        assertTrue(screen.shown.contains("包名: com.evvodor.attendance"))
        assertTrue(screen.shown.contains("版本号: 1.0.0 (1)"))
        assertTrue(screen.shown.contains("配置服务器: http://diag:8069"))

        screen.click("网络诊断")
        // No database was set, so the kiosk URL carries the default attendance_test.
        assertTrue(screen.shown.contains("Kiosk URL: http://diag:8069/hr_attendance/tk?db=attendance_test"))

        screen.click("硬件")
        assertTrue(screen.shown.contains("DjsNativeBridge / DjsAttendanceBridge"))
        assertTrue(screen.shown.contains("IllegalStateException"))
    }

    @Test
    fun loggerWritesOnlyAfterInitAndDropsBigFile() {
        DebugLogger::class.java.getDeclaredField("context").apply { isAccessible = true }.set(DebugLogger, null)
        DebugLogger.log("too early")
        assertFalse(logFile.exists())

        DebugLogger.init(app)
        DebugLogger.error("went wrong", IllegalStateException("cause"), "Tag")
        // The expected form is date, time to the millisecond, [ERROR] and [Tag], then the message.
        // The throwable's class and message follow it in the file.
        val line = Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} \[ERROR]\[Tag] went wrong""")
        assertTrue(line.containsMatchIn(logFile.readText()))
        assertTrue(logFile.readText().contains("IllegalStateException: cause"))

        // This writes 512001 bytes, one over 500 KiB. The next write is expected to start the file
        // over, leaving one short line.
        logFile.writeText("x".repeat(500 * 1024 + 1))
        DebugLogger.log("after drop")
        assertTrue(logFile.length() < 200)
    }

    @Test
    fun crashIsSavedLoggedAndHandedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // Installed before SplashActivity starts, so the crash handler that activity sets up has
        // this handler to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            val crash = RuntimeException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertTrue(File(app.filesDir, "last_crash.txt").readText().contains("Message: boom"))
            assertTrue(logFile.readText().contains("[ERROR][CrashDiagnostic] boom"))
            assertEquals(crash, handedOn)
        } finally {
            // Restores the JVM-wide handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
