/*
 * Robolectric tests of ConfigActivity: manual entry and validation, camera and hardware scanner
 * codes, the connection test, and leaving the screen. Each test reads results back through a fresh
 * ConfigStore on the application context, through the latest toast, and through the activity's
 * result code and isFinishing. scan clicks the scan button, checks that a ZXing capture intent was
 * started for a result, and answers that intent with the code or with a cancel. Hardware scanning
 * is imitated by typing key events into the activity, followed by Enter.
 */
package com.evvodor.attendance

import android.app.Activity
import android.content.Intent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    private val cfg get() = ConfigStore(app)

    private fun launch(): ConfigActivity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()

    private fun ConfigActivity.field(id: Int) = findViewById<EditText>(id)

    private fun ConfigActivity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    /** Runs [code] through the camera scan flow, as the scanner returns it. */
    private fun scan(code: String?): ConfigActivity {
        val config = launch()
        config.click(R.id.scan_config_button)
        val scanIntent = shadowOf(config).nextStartedActivityForResult.intent
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanIntent.component!!.className)
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.action)
        // A null code acts as the user backing out of the scanner, giving RESULT_CANCELED with no
        // data.
        val result = if (code == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(config).receiveResult(scanIntent, result, code?.let { Intent().putExtra("SCAN_RESULT", it) })
        return config
    }

    @Test
    fun manualConfigShowsAndSavesValues() {
        cfg.serverUrl = "http://old:8069"
        cfg.database = "old_db"
        cfg.configPin = "4321"
        val config = launch()
        assertEquals("http://old:8069", config.field(R.id.server_url).text.toString())
        assertEquals("old_db", config.field(R.id.database).text.toString())
        assertEquals("4321", config.field(R.id.config_pin).text.toString())

        // On save, spaces and the trailing slash are stripped. A blank database falls back to
        // attendance_test, and an empty PIN keeps the stored 4321 instead of clearing it.
        config.field(R.id.server_url).setText(" http://new:8069/ ")
        config.field(R.id.database).setText(" ")
        config.field(R.id.config_pin).setText("")
        config.click(R.id.save_button)

        assertEquals("http://new:8069", cfg.serverUrl)
        assertEquals("attendance_test", cfg.database)
        assertEquals("4321", cfg.configPin)
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        assertTrue(config.isFinishing)
    }

    @Test
    fun blankUrlIsNotSaved() {
        val config = launch()
        config.field(R.id.config_pin).setText("9999")
        config.click(R.id.save_button)
        // With a blank URL nothing is saved, not even the PIN typed above, so the default 0000
        // remains and the screen stays open.
        assertEquals("服务器地址不能为空", toast())
        assertEquals("", cfg.serverUrl)
        assertEquals("0000", cfg.configPin)
        assertFalse(config.isFinishing)
    }

    @Test
    fun cameraScanIsAppliedAndCancelChangesNothing() {
        val cancelled = scan(null)
        assertEquals("", cfg.serverUrl)
        assertFalse(cancelled.isFinishing)

        // A djsattendance link supplies url, db and token as query parameters, and applying it
        // sets RESULT_OK.
        val scanned = scan("djsattendance://config?url=http://10.0.0.5:8069&db=prod&token=abc")
        assertEquals("http://10.0.0.5:8069", cfg.serverUrl)
        assertEquals("prod", cfg.database)
        assertEquals("abc", cfg.kioskToken)
        assertEquals(Activity.RESULT_OK, shadowOf(scanned).resultCode)
    }

    @Test
    fun codeFormats() {
        // Any scheme that carries these parameters is read, and when both db and database appear,
        // db wins.
        scan("djspos://x?url=http://a:1&db=db_wins&database=other&token=t1")
        assertEquals(listOf("http://a:1", "db_wins", "t1"), listOf(cfg.serverUrl, cfg.database, cfg.kioskToken))

        // In JSON the order is reversed and database beats db. The token is absent here, so t1
        // from the previous scan stays.
        scan("""{"url":"http://b:2","db":"other","database":"database_wins"}""")
        assertEquals(listOf("http://b:2", "database_wins", "t1"), listOf(cfg.serverUrl, cfg.database, cfg.kioskToken))

        // A kiosk link gives the server as scheme, host and port, and the token as the path
        // segment after hr_attendance; the rest of the path and the query are ignored.
        scan("https://kiosk.example:8443/hr_attendance/tok42/check?x=1")
        assertEquals(listOf("https://kiosk.example:8443", "tok42"), listOf(cfg.serverUrl, cfg.kioskToken))

        val unknown = scan("hello world")
        assertEquals("⚠️ 未识别到有效配置或考勤链接", toast())
        assertEquals("https://kiosk.example:8443", cfg.serverUrl)
        assertFalse(unknown.isFinishing)
    }

    private fun type(config: ConfigActivity, text: String) {
        // The key events come from the virtual keyboard map, so each character passes through the
        // activity's dispatchKeyEvent, as a keyboard-wedge scanner's input would.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
            .forEach { config.dispatchKeyEvent(it) }
        config.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    @Test
    fun hardwareScannerCodeIsApplied() {
        val config = launch()
        var entersInField = 0
        config.field(R.id.server_url).apply {
            requestFocus()
            setOnKeyListener { _, code, event ->
                if (code == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) entersInField++
                false
            }
        }
        type(config, "djs")
        type(config, "hello world")
        assertEquals("short and foreign codes leave Enter to the field", 2, entersInField)
        assertFalse(config.isFinishing)
        assertEquals("", cfg.serverUrl)

        type(config, "djsattendance://c?url=http://scanner:8069&token=hw")
        assertEquals("http://scanner:8069", cfg.serverUrl)
        assertEquals("hw", cfg.kioskToken)
        // Unlike the two inputs above, a recognised code has its Enter consumed by the activity.
        // The field's count therefore stays at 2, the values are saved and the screen closes.
        assertEquals(2, entersInField)
        assertTrue(config.isFinishing)
    }

    @Test
    fun testConnection() {
        val config = launch()
        config.click(R.id.test_conn_button)
        assertEquals("请输入服务器地址", toast())

        withServer { stub ->
            config.field(R.id.server_url).setText("http://127.0.0.1:${stub.port()}")
            // The server from withServer answers 200, and the toast reports that status. The
            // request finishes off the main thread, so waitUntil keeps idling the looper until the
            // toast appears.
            config.click(R.id.test_conn_button)
            waitUntil { toast() == "🎉 连接成功 (HTTP 200)" }
        }

        // Port 0 binds a free port and use closes it again, so connecting to that port is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        config.field(R.id.server_url).setText("http://127.0.0.1:$closedPort")
        config.click(R.id.test_conn_button)
        waitUntil { toast()!!.startsWith("❌ 无法连接服务器") }
    }

    @Test
    fun cancelAndBack() {
        val config = launch()
        config.onBackPressedDispatcher.onBackPressed()
        assertEquals("请先配置并保存服务器地址", toast())
        assertFalse(config.isFinishing)

        // Back checks the stored URL, not the form, so storing a URL directly is enough for back
        // to close the screen.
        cfg.serverUrl = "http://saved:8069"
        config.onBackPressedDispatcher.onBackPressed()
        assertTrue(config.isFinishing)

        val cancelled = launch()
        cancelled.click(R.id.cancel_button)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertTrue(cancelled.isFinishing)
    }
}
