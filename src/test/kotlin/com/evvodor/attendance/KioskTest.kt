/*
 * Tests AttendanceMainActivity and its native bridge with a saved server URL and token, so the
 * kiosk page resolves to kioskUrl with the default database. The WebView is taken as the only
 * child of the content view and inspected through its Robolectric shadow. idleFor advances the
 * paused main looper's clock to drive the idle timer. fromPage calls the bridge from a worker
 * thread, as page script would, and then runs whatever that call posted to the main thread.
 */
package com.evvodor.attendance

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private val kioskUrl = "http://kiosk:8069/hr_attendance/tok?db=attendance_test"

    @Before
    fun configure() {
        ConfigStore(app).serverUrl = "http://kiosk:8069"
        ConfigStore(app).kioskToken = "tok"
    }

    private fun launch(intent: Intent? = null): ActivityController<AttendanceMainActivity> =
        Robolectric.buildActivity(AttendanceMainActivity::class.java, intent).setup()

    private val AttendanceMainActivity.webView
        get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    private val AttendanceMainActivity.loaded get() = shadowOf(webView).lastLoadedUrl

    private fun bridge(main: AttendanceMainActivity) =
        shadowOf(main.webView).getJavascriptInterface("DjsNativeBridge") as AttendanceNativeBridge

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Calls the bridge on a background thread, as the WebView does for a page's script. */
    private fun <T> fromPage(call: () -> T): T {
        var result: Any? = null
        // join blocks the main thread, so a bridge method that waited for the main looper would
        // hang here. Posted work runs only in the idle call below.
        Thread { result = call() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    @Test
    fun kioskScreen() {
        val main = launch().get()
        assertEquals(kioskUrl, main.loaded)
        assertTrue(main.webView.settings.javaScriptEnabled)
        // Both names refer to one bridge object.
        assertSame(bridge(main), shadowOf(main.webView).getJavascriptInterface("DjsAttendanceBridge"))
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(main.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)

        val controller = launch(Intent().putExtra("target_url", "http://kiosk:8069/notice/1"))
        assertEquals("http://kiosk:8069/notice/1", controller.get().loaded)

        controller.newIntent(Intent().putExtra("target_url", "http://kiosk:8069/notice/2"))
        // Trace: 50 s idle after the new intent, then a touch, then another 50 s still on
        // notice/2, then 11 s more returns to the kiosk. So the timeout after the last touch is
        // over 50 s and at most 61 s.
        idleFor(50)
        val now = SystemClock.uptimeMillis()
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idleFor(50)
        assertEquals("touch resets the idle timer", "http://kiosk:8069/notice/2", controller.get().loaded)
        idleFor(11)
        assertEquals(kioskUrl, controller.get().loaded)
    }

    @Test
    fun bridgeCallsFromThePage() {
        val main = launch(Intent().putExtra("target_url", "http://kiosk:8069/other")).get()
        val bridge = bridge(main)

        // systemStatus returns a JSON string, and only the presence of its status keys is checked.
        val status = JSONObject(fromPage { bridge.systemStatus })
        for (key in listOf("online", "isCellular", "wifiPercentage", "batteryLevel", "batteryCharging")) {
            assertTrue(key, status.has(key))
        }
        assertEquals("1.0.0", status.getString("version"))
        assertEquals("attendance_kiosk", JSONObject(fromPage { bridge.appVersionJson }).getString("appCode"))

        fromPage { bridge.openConfig() }
        assertEquals(ConfigActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        fromPage { bridge.openLogs() }
        assertEquals(DebugLogActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        idleFor(50)
        // Activity reported by the page resets the timer as a touch does: 100 s pass in two halves
        // without leaving the page.
        fromPage { bridge.notifyUserActivity() }
        idleFor(50)
        assertEquals("http://kiosk:8069/other", main.loaded)
        fromPage { bridge.returnToKiosk() }
        assertEquals(kioskUrl, main.loaded)

        // Under Robolectric the location comes back marked as a fallback.
        assertTrue(JSONObject(fromPage { bridge.lastLocation }).getBoolean("fallback"))

        // Posting the notification returns true. Tapping it opens AttendanceMainActivity with the
        // given target_url, which loadTarget then loads.
        assertTrue(fromPage { bridge.showNotification("打卡", "请打卡", "http://kiosk:8069/remind") })
        val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            .allNotifications.single()
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(AttendanceMainActivity::class.java.name, tap.component!!.className)
        assertEquals("http://kiosk:8069/remind", tap.getStringExtra("target_url"))
        assertNotEquals(0, tap.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
