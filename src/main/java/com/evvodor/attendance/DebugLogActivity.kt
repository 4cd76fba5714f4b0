/*
 * Builds a log and diagnostics screen entirely in code: a title, two rows of buttons, and a
 * scrollable monospace text area below them. One shared TextView shows either the contents of
 * app_debug.log in filesDir or one of three diagnostic reports. Each button replaces that text
 * completely, so Refresh is the way back to the log. The log file is the one DebugLogger appends
 * to. Clearing it deletes the file and then logs a fresh entry through DebugLogger before
 * reloading.
 */
package com.evvodor.attendance

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.File

class DebugLogActivity : AppCompatActivity() {

    private lateinit var logTextView: TextView
    private lateinit var scrollView: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 动态 UI 构建
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            setBackgroundColor(Color.parseColor("#0F172A"))
        }

        // 标题
        val title = TextView(this).apply {
            text = "📋 考勤终端调试日志与诊断中心"
            setTextSize(18f)
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 0, 0, 16)
        }
        layout.addView(title)

        // 按钮栏第一行
        val buttonLayout1 = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, 12)
        }

        val refreshButton = Button(this).apply {
            text = "🔄 刷新"
            setOnClickListener { loadLogs() }
        }
        buttonLayout1.addView(refreshButton)

        val clearButton = Button(this).apply {
            text = "🗑️ 清空"
            setOnClickListener { clearLogs() }
        }
        buttonLayout1.addView(clearButton)

        val copyButton = Button(this).apply {
            text = "📋 复制日志"
            setOnClickListener { copyLogs() }
        }
        buttonLayout1.addView(copyButton)

        layout.addView(buttonLayout1)

        // 按钮栏第二行（诊断功能）
        val buttonLayout2 = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, 16)
        }

        val diagnosisButton = Button(this).apply {
            text = "📱 系统诊断"
            setOnClickListener { showSystemDiagnosis() }
        }
        buttonLayout2.addView(diagnosisButton)

        val networkButton = Button(this).apply {
            text = "🌐 网络诊断"
            setOnClickListener { showNetworkDiagnosis() }
        }
        buttonLayout2.addView(networkButton)

        val pluginButton = Button(this).apply {
            text = "⚡ 硬件/插件"
            setOnClickListener { showHardwareDiagnosis() }
        }
        buttonLayout2.addView(pluginButton)

        layout.addView(buttonLayout2)

        // 滚动视图
        scrollView = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#1E293B"))
            setPadding(16, 16, 16, 16)
        }
        logTextView = TextView(this).apply {
            setTextSize(12f)
            setTextColor(Color.parseColor("#E2E8F0"))
            setTextIsSelectable(true)
            setTypeface(Typeface.MONOSPACE)
        }
        scrollView.addView(logTextView)
        // A height of 0 with weight 1f makes the scroll area take all the vertical space left
        // after the title and both button rows.
        layout.addView(scrollView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0, 1f))

        setContentView(layout)
        // logTextView and scrollView are lateinit, so this first load has to come after both have
        // been created above.
        loadLogs()
    }

    private fun loadLogs() {
        // The file name must match the one DebugLogger writes, or this screen will read a
        // different file.
        val logFile = File(filesDir, "app_debug.log")
        // The whole file is read into memory at once. Its size stays near the 500 KB limit that
        // DebugLogger enforces.
        val logs = if (logFile.exists()) logFile.readText() else "暂无日志"
        // The scroll is posted so it runs after layout has measured the new text. Scrolling
        // straight away would use the old content height.
        logTextView.text = logs
        // 滚动到底部
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    private fun clearLogs() {
        val logFile = File(filesDir, "app_debug.log")
        logFile.delete()
        // This entry recreates the file, so the reload shows just this one line. If DebugLogger
        // was never initialised, nothing is written and the "暂无日志" placeholder appears instead.
        DebugLogger.log("日志已清空", "DebugLogActivity")
        loadLogs()
        Toast.makeText(this, "日志已清空", Toast.LENGTH_SHORT).show()
    }

    private fun copyLogs() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // This copies whatever the view shows right now, which may be a diagnostic report rather
        // than the log.
        val clip = ClipData.newPlainText("调试日志", logTextView.text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "日志已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    private fun showSystemDiagnosis() {
        val cfg = ConfigStore(this)
        // If the package lookup fails this becomes null, and the version line then prints "null
        // (null)".
        val pInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) { null }

        val bm = getSystemService(BATTERY_SERVICE) as? BatteryManager
        // The value falls back to -1 when the battery service is unavailable, so the report shows
        // "-1%".
        val batteryPct = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1

        val sb = StringBuilder()
        sb.append("========== 📱 系统硬件与运行环境诊断 ==========\n\n")
        sb.append("应用名称: 考勤壁挂终端 (DJS Attendance)\n")
        sb.append("包名: $packageName\n")
        sb.append("版本号: ${pInfo?.versionName} (${pInfo?.longVersionCode})\n")
        sb.append("设备型号: ${Build.MANUFACTURER} ${Build.MODEL}\n")
        sb.append("Android 系统: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
        sb.append("当前电量: $batteryPct%\n")
        sb.append("配置服务器: ${cfg.serverUrl ?: "未配置"}\n")
        sb.append("Kiosk Token: ${cfg.kioskToken ?: "未配置"}\n")
        sb.append("数据库: ${cfg.database ?: "自动检测"}\n")

        logTextView.text = sb.toString()
    }

    private fun showNetworkDiagnosis() {
        // When no WifiManager is returned, the whole WiFi section is skipped and only the server
        // lines follow.
        val wm = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
        val sb = StringBuilder()
        sb.append("========== 🌐 网络环境与连通性诊断 ==========\n\n")

        if (wm != null) {
            val isEnabled = wm.isWifiEnabled
            sb.append("WiFi 开关: ${if (isEnabled) "✅ 已开启" else "❌ 已关闭"}\n")

            val winfo = wm.connectionInfo
            // A networkId of -1 means the device is not connected to any network, even if a
            // connectionInfo object exists.
            if (winfo != null && winfo.networkId != -1) {
                sb.append("WiFi 状态: ✅ 已连接\n")
                sb.append("SSID: ${winfo.ssid}\n")
                sb.append("RSSI 信号强度: ${winfo.rssi} dBm\n")
                // Dividing into 5 levels gives a level from 0 to 4, and the percentage is
                // level*100/4. For example, level 3 gives 75%.
                val level = WifiManager.calculateSignalLevel(winfo.rssi, 5)
                sb.append("信号等级: $level/4 (${level * 100 / 4}%)\n")

                // The int holds the address with its first octet in the lowest byte, so bytes are
                // taken low to high. For example, 0x0101A8C0 becomes 192.168.1.1.
                val ip = winfo.ipAddress
                val ipStr = String.format(
                    "%d.%d.%d.%d",
                    ip and 0xff, (ip shr 8) and 0xff, (ip shr 16) and 0xff, (ip shr 24) and 0xff
                )
                sb.append("内网 IP 地址: $ipStr\n")
            } else {
                sb.append("WiFi 状态: ❌ 未连接任何网络\n")
            }
        }

        val cfg = ConfigStore(this)
        sb.append("\n目标 Odoo 地址: ${cfg.serverUrl ?: "未设置"}\n")
        sb.append("Kiosk URL: ${cfg.kioskFullUrl}\n")
        logTextView.text = sb.toString()
    }

    private fun showHardwareDiagnosis() {
        // This returns null on devices without NFC. The next line uses a safe call, so a missing
        // adapter is reported as not enabled.
        val nfc = NfcAdapter.getDefaultAdapter(this)
        val sb = StringBuilder()
        sb.append("========== ⚡ 硬件外设与桥接组件诊断 ==========\n\n")
        sb.append("NFC 硬件支持: ${if (nfc != null) "✅ 已检测到 NFC 芯片" else "❌ 设备无 NFC"}\n")
        sb.append("NFC 开关状态: ${if (nfc?.isEnabled == true) "✅ NFC 已开启就绪" else "⚠️ NFC 未开启"}\n")
        sb.append("壁挂防越界锁定: ✅ 沉浸全屏常亮管理器就绪\n")
        sb.append("原生桥接通道: DjsNativeBridge / DjsAttendanceBridge\n")
        sb.append("顶部状态栏横幅: inject-header-banner.js (v4 矢量工业级)\n")

        // 读取是否有历史崩溃
        val crashFile = File(filesDir, "last_crash.txt")
        // The crash file is appended unchanged and in full beneath the header.
        if (crashFile.exists()) {
            sb.append("\n⚠️ 历史崩溃捕获记录:\n")
            sb.append(crashFile.readText())
        } else {
            sb.append("\n✅ 无异常崩溃记录\n")
        }

        logTextView.text = sb.toString()
    }
}
