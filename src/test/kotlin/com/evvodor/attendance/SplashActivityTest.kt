/*
 * Tests where SplashActivity goes once its 2.5 s delay ends: to AttendanceMainActivity if a server
 * URL is stored, otherwise to ConfigActivity for a result. After the config result it goes to the
 * main screen on RESULT_OK. On a cancel it also goes there if a URL was stored in the meantime,
 * and without one it just finishes.
 */
package com.evvodor.attendance

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun launchAndWait(): SplashActivity {
        shadowOf(app).clearNextStartedActivities()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertNull("routes only after 2.5 s", shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return splash
    }

    private fun configResult(resultCode: Int, urlBeforeCancel: String?): SplashActivity {
        val splash = launchAndWait()
        val config = shadowOf(splash).nextStartedActivityForResult
        assertEquals(ConfigActivity::class.java.name, config.intent.component!!.className)
        // Clears queued starts so the checks after the result see only what the result handler
        // starts.
        shadowOf(app).clearNextStartedActivities()
        // Imitates a URL being stored while the config screen is open.
        urlBeforeCancel?.let { ConfigStore(app).serverUrl = it }
        shadowOf(splash).receiveResult(config.intent, resultCode, null)
        return splash
    }

    private fun assertWentToMain(splash: SplashActivity) {
        assertEquals(AttendanceMainActivity::class.java.name,
            shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun savedUrlGoesStraightToKiosk() {
        ConfigStore(app).serverUrl = "http://127.0.0.1:9"
        assertWentToMain(launchAndWait())
    }

    @Test
    fun noUrlAsksForConfigAndFollowsItsResult() {
        assertWentToMain(configResult(Activity.RESULT_OK, null))

        val cancelled = configResult(Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        // A cancel with no stored URL starts nothing.
        assertNull(shadowOf(cancelled).nextStartedActivity)

        assertWentToMain(configResult(Activity.RESULT_CANCELED, "http://127.0.0.1:9"))
    }
}
