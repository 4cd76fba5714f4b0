/*
 * Shows the splash layout, starts diagnostics and logging, then waits 2500 ms on the main thread
 * before routing. With no stored server URL it opens ConfigActivity for a result; otherwise it
 * goes straight to AttendanceMainActivity. The ConfigActivity result is handled by configLauncher:
 * OK, or a URL that is now stored, opens the main screen, and anything else closes the app. If
 * reading the config throws, the delay is skipped and the main screen opens at once.
 */
package com.evvodor.attendance

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * 启动品牌沉浸页与配置分流器 (Splash Activity)
 * 展示品牌页，读取配置并根据结果分流至扫码配网页或全屏考勤屏
 */
class SplashActivity : AppCompatActivity() {
    /**
     * Bound to the main looper, so the delayed route runs on the UI thread where activities can be
     * launched.
     */
    private val splashHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroy can cancel the delayed route.
     */
    private var pendingRoute: Runnable? = null
    /**
     * Registered as a field initializer, which happens before the activity starts, as the Activity
     * Result API requires.
     */
    private val configLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // 用户刚完成配网
                startMainActivity()
            } else {
                // 未扫码或取消操作，若未配置则关闭应用，否则放行
                val cfg = ConfigStore(this)
                // Reads the store again instead of reusing the URL captured in onCreate, so the
                // check sees whatever ConfigActivity saved.
                if (cfg.serverUrl.isNullOrBlank()) {
                    finish()
                } else {
                    startMainActivity()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        CrashDiagnostic.install(this)
        DebugLogger.init(this)
        DebugLogger.log("========== SplashActivity 启动 (3 秒品牌沉浸) ==========", "SplashActivity")

        try {
            val cfg = ConfigStore(this)
            val serverUrl = cfg.serverUrl
            val token = cfg.kioskToken
            // 令牌不写入日志，只标明是否已设置
            val maskedToken = if (token.isNullOrEmpty()) token else "***"
            DebugLogger.log("检测到配置: serverUrl = $serverUrl, token = $maskedToken", "SplashActivity")

            // 品牌展示结束后执行的分流任务
            pendingRoute =
                Runnable {
                    // The delay may outlive the activity, so routing is skipped once it is
                    // finishing or destroyed.
                    if (isFinishing || isDestroyed) return@Runnable
                    if (serverUrl.isNullOrBlank()) {
                        // 未配置，跳转到配置向导页（配网）
                        DebugLogger.log("未配置服务器地址，进入扫码配网页", "SplashActivity")
                        configLauncher.launch(Intent(this, ConfigActivity::class.java))
                    } else {
                        // 已有配置，直接赴 AttendanceMainActivity 考勤终端
                        DebugLogger.log("已有配置，直达全屏考勤屏", "SplashActivity")
                        startMainActivity()
                    }
                }

            // 延迟 2500 毫秒以展现品牌
            splashHandler.postDelayed(pendingRoute!!, 2500)
        } catch (e: Exception) {
            DebugLogger.error("启动分流异常", e, "SplashActivity")
            // 发生异常直接进入考勤屏
            startMainActivity()
        }
    }

    private fun startMainActivity() {
        val intent = Intent(this, AttendanceMainActivity::class.java)
        startActivity(intent)
        // Finishing the splash means Back from the main screen does not return here.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving within the 2500 ms removes the queued route, so it never fires after
        // destruction.
        pendingRoute?.let { splashHandler.removeCallbacks(it) }
    }
}
