/*
 * Shows a full-screen WebView that loads an intent's target_url, or else the configured kiosk URL,
 * and injects one native bridge object into it under two names. KioskLockManager prepares the
 * window and re-applies the immersive flags whenever focus returns. It also runs an idle timer
 * whose callback reloads the kiosk page; every dispatched touch and every resetIdleTimer call
 * reset that timer, and onDestroy stops it. onNewIntent sends an activity that is already running
 * to the new intent's target.
 */
package com.evvodor.attendance

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.MotionEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * 全屏考勤 Kiosk 页 (WebView + 原生桥接)
 * 加载考勤 Kiosk 页面，无操作超时后自动返回 Kiosk 页
 */
class AttendanceMainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var kioskLock: KioskLockManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kioskLock = KioskLockManager(this)
        kioskLock.setupKioskWindow()

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // 页面跳转留在 WebView 内
            webViewClient = WebViewClient()
        }
        // 同一桥接对象以两个名称注入，兼容新旧前端页面
        val bridge = AttendanceNativeBridge(this)
        webView.addJavascriptInterface(bridge, "DjsNativeBridge")
        webView.addJavascriptInterface(bridge, "DjsAttendanceBridge")
        setContentView(webView)

        loadTarget(intent)
        kioskLock.startIdleTimer { loadKioskPage() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return the new intent instead of the launch intent.
        setIntent(intent)
        loadTarget(intent)
    }

    /** 通知点击带来的 target_url 优先，否则加载 Kiosk 页 */
    private fun loadTarget(intent: Intent?) {
        val targetUrl = intent?.getStringExtra("target_url")
        // A null intent, a missing extra or a blank string falls back to the kiosk page.
        if (targetUrl.isNullOrBlank()) {
            loadKioskPage()
        } else {
            DebugLogger.log("打开通知目标页面: $targetUrl", "AttendanceMainActivity")
            webView.loadUrl(targetUrl)
        }
    }

    fun loadKioskPage() {
        // A new ConfigStore is read on each call, so settings saved after onCreate apply to the
        // next load, including loads the idle timer starts.
        val url = ConfigStore(this).kioskFullUrl
        DebugLogger.log("加载 Kiosk 页面: $url", "AttendanceMainActivity")
        webView.loadUrl(url)
    }

    fun isNfcSupported(): Boolean = NfcAdapter.getDefaultAdapter(this) != null

    /**
     * Gives false both when there is no adapter and when NFC is switched off.
     */
    fun isNfcEnabled(): Boolean = NfcAdapter.getDefaultAdapter(this)?.isEnabled == true

    fun resetIdleTimer() {
        kioskLock.resetIdleTimer()
    }

    /**
     * Runs before any view gets the event, so touches the WebView consumes also reset the timer.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        kioskLock.resetIdleTimer()
        return super.dispatchTouchEvent(ev)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 系统可能清除沉浸标志，重新获得焦点时再次应用
        if (hasFocus) kioskLock.applyImmersiveFlags()
    }

    override fun onDestroy() {
        kioskLock.stopIdleTimer()
        super.onDestroy()
    }
}
