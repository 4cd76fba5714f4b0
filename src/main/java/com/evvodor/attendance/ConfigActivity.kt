/*
 * Lets the user enter the server address, database and configuration PIN, prefilled from
 * ConfigStore when the screen opens and written back by saveConfig. Values can also come from a
 * camera QR scan launched through ZXing's IntentIntegrator, or from a keyboard-style barcode
 * scanner whose fast keystrokes dispatchKeyEvent gathers into a buffer. Both routes go to
 * parseAndApplyQrConfig, which fills the fields, may store a kiosk token, and then calls
 * saveConfig. saveConfig sets RESULT_OK and closes the screen. The connection test runs on a
 * background thread and reports back through mainHandler, and Back stays blocked until a server
 * URL has been saved.
 */
package com.evvodor.attendance

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.evvodor.attendance.ota.AttendanceUpdateManager
import com.google.zxing.integration.android.IntentIntegrator
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ConfigActivity : AppCompatActivity() {

    private lateinit var cfg: ConfigStore

    private lateinit var serverUrlInput: EditText
    private lateinit var databaseInput: EditText
    private lateinit var configPinInput: EditText
    /**
     * Lets the connection-test thread move its Toasts and logging back onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 扫码枪连击缓存
    private var lastKeyTime: Long = 0
    /**
     * Holds the characters of the scan in progress. It is emptied when keys are more than 200 ms
     * apart and after each Enter.
     */
    private val barcodeBuffer = StringBuilder()

    /**
     * This is a field initializer so it registers before the activity starts, as the Activity
     * Result API requires. A null result or blank contents, such as a cancelled scan, is ignored.
     */
    private val qrScanLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val scanResult = IntentIntegrator.parseActivityResult(result.resultCode, result.data)
        if (scanResult != null) {
            val content = scanResult.contents
            if (!content.isNullOrBlank()) {
                parseAndApplyQrConfig(content.trim())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)

        cfg = ConfigStore(this)

        serverUrlInput = findViewById(R.id.server_url)
        databaseInput = findViewById(R.id.database)
        configPinInput = findViewById(R.id.config_pin)

        cfg.serverUrl?.let { serverUrlInput.setText(it) }
        cfg.database?.let { databaseInput.setText(it) }
        configPinInput.setText(cfg.configPin)

        findViewById<Button>(R.id.scan_config_button)?.setOnClickListener {
            val integrator = IntentIntegrator(this)
            integrator.setDesiredBarcodeFormats("QR_CODE")
            integrator.setPrompt("请对准 Odoo 后台的考勤机配置二维码或考勤 Kiosk 页面链接")
            integrator.setCameraId(0)
            integrator.setBeepEnabled(true)
            integrator.setOrientationLocked(false)
            qrScanLauncher.launch(integrator.createScanIntent())
        }

        findViewById<Button>(R.id.test_conn_button)?.setOnClickListener {
            testServerConnection()
        }

        findViewById<Button>(R.id.save_button)?.setOnClickListener {
            saveConfig()
        }

        findViewById<Button>(R.id.cancel_button)?.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        findViewById<Button>(R.id.debug_log_button)?.setOnClickListener {
            startActivity(Intent(this, DebugLogActivity::class.java))
        }

        findViewById<TextView>(R.id.version_text)?.setOnClickListener {
            AttendanceUpdateManager.checkUpdateManual(this)
        }

        // Checks the saved cfg.serverUrl, not the text field. With a URL saved, the callback
        // disables itself before re-dispatching so the default Back handling runs instead of this
        // callback again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentUrl = cfg.serverUrl
                if (currentUrl.isNullOrBlank()) {
                    Toast.makeText(this@ConfigActivity, "请先配置并保存服务器地址", Toast.LENGTH_SHORT).show()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    /**
     * Only key-down events are buffered, and every event still reaches super unless a scan is
     * consumed, so ordinary typing in the fields keeps working. On Enter, trim removes the newline
     * the Enter key itself appended. The scan is consumed only if it is at least 8 characters long
     * and starts with "{", "djs" or "http".
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastKeyTime > 200) {
                barcodeBuffer.setLength(0)
            }
            lastKeyTime = currentTime

            val unicodeChar = event.getUnicodeChar()
            // getUnicodeChar returns 0 for keys with no printable character, such as Shift, so
            // those keys add nothing.
            if (unicodeChar > 0) {
                barcodeBuffer.append(unicodeChar.toChar())
            }

            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                val scannedCode = barcodeBuffer.toString().trim()
                barcodeBuffer.setLength(0)
                if (scannedCode.length >= 8 && (scannedCode.startsWith("{") || scannedCode.startsWith("djs") || scannedCode.startsWith("http"))) {
                    parseAndApplyQrConfig(scannedCode)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun parseAndApplyQrConfig(rawContent: String) {
        try {
            DebugLogger.log("解析扫码内容: $rawContent", "ConfigActivity")
            var detectedUrl: String? = null
            var detectedDb: String? = null
            var detectedToken: String? = null

            if (rawContent.startsWith("djsattendance://", ignoreCase = true) || rawContent.startsWith("djspos://", ignoreCase = true)) {
                val uri = Uri.parse(rawContent)
                detectedUrl = uri.getQueryParameter("url")
                detectedDb = uri.getQueryParameter("db") ?: uri.getQueryParameter("database")
                detectedToken = uri.getQueryParameter("token")
            } else if (rawContent.startsWith("{") && rawContent.endsWith("}")) {
                // In JSON the order is reversed: "database" is preferred over "db". Blank values
                // become null. A malformed object throws and is handled by the catch below.
                val jsonObj = JSONObject(rawContent)
                detectedUrl = jsonObj.optString("url", "").takeIf { it.isNotBlank() }
                detectedDb = jsonObj.optString("database", "").takeIf { it.isNotBlank() }
                    ?: jsonObj.optString("db", "").takeIf { it.isNotBlank() }
                detectedToken = jsonObj.optString("token", "").takeIf { it.isNotBlank() }
            } else if (rawContent.startsWith("http://") || rawContent.startsWith("https://")) {
                // 兼容从浏览器生成的二维码（例如 Odoo 考勤 Kiosk 界面链接）
                val uri = Uri.parse(rawContent)
                val scheme = uri.scheme ?: "http"
                val host = uri.authority ?: ""
                detectedUrl = "$scheme://$host"
                
                val path = uri.path ?: ""
                if (path.contains("/hr_attendance/")) {
                    detectedToken = path.substringAfter("/hr_attendance/").substringBefore("/").substringBefore("?").trim()
                }
            }

            // Only a URL is required. Database and token are applied only when present, so a scan
            // without a token leaves the token already stored in cfg.
            if (!detectedUrl.isNullOrBlank()) {
                serverUrlInput.setText(detectedUrl)
                if (!detectedDb.isNullOrBlank()) {
                    databaseInput.setText(detectedDb)
                }
                if (!detectedToken.isNullOrBlank()) {
                    // The token is written to cfg straight away, while the URL and database are
                    // saved only through saveConfig below, which then closes the screen.
                    cfg.kioskToken = detectedToken
                }
                Toast.makeText(this, "✅ 扫码识别成功！Token: ${detectedToken ?: "默认"}", Toast.LENGTH_SHORT).show()
                saveConfig()
            } else {
                Toast.makeText(this, "⚠️ 未识别到有效配置或考勤链接", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            DebugLogger.error("解析二维码失败", e, "ConfigActivity")
            Toast.makeText(this, "解析失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Tests the text currently in the field, not the saved value.
     */
    private fun testServerConnection() {
        val url = serverUrlInput.text.toString().trim()
        if (url.isBlank()) {
            Toast.makeText(this, "请输入服务器地址", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "正在测试连接: $url ...", Toast.LENGTH_SHORT).show()

        Thread {
            try {
                // 测试普通 Web 连通性
                val testUrl = if (url.endsWith("/")) "${url}web/health" else "$url/web/health"
                val connection = URL(testUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 6000
                connection.readTimeout = 6000

                val responseCode = connection.responseCode
                connection.disconnect()
                mainHandler.post {
                    // Redirect codes (3xx) also count as success.
                    if (responseCode in 200..399) {
                        Toast.makeText(this, "🎉 连接成功 (HTTP $responseCode)", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "⚠️ 服务器返回异常 (HTTP $responseCode)", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // 回退：直接请求根地址
                try {
                    // The fallback runs only when the health request threw, not when it returned
                    // an error status. Here any HTTP response counts as success, because reaching
                    // the server is what is being tested.
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    val responseCode = connection.responseCode
                    connection.disconnect()
                    mainHandler.post {
                        Toast.makeText(this, "🎉 连接成功 (HTTP $responseCode)", Toast.LENGTH_LONG).show()
                    }
                } catch (inner: Exception) {
                    mainHandler.post {
                        DebugLogger.error("测试连接失败", inner, "ConfigActivity")
                        Toast.makeText(this, "❌ 无法连接服务器: ${inner.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    /**
     * A blank URL stops the save before anything is written.
     */
    private fun saveConfig() {
        val url = serverUrlInput.text.toString().trim()
        if (url.isBlank()) {
            Toast.makeText(this, "服务器地址不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        cfg.serverUrl = url
        // A blank database field is stored as null, which clears any earlier value.
        cfg.database = databaseInput.text.toString().trim().takeIf { it.isNotBlank() }
        
        val pin = configPinInput.text.toString().trim()
        // A blank PIN field leaves the stored PIN unchanged, so the PIN cannot be cleared from
        // this screen.
        if (pin.isNotBlank()) {
            cfg.configPin = pin
        }

        // The token is logged only as "***" or a not-set marker, never as its value.
        DebugLogger.log("配置已保存: serverUrl=$url, token=${if (cfg.kioskToken.isNullOrBlank()) "未设置" else "***"}", "ConfigActivity")
        Toast.makeText(this, "💾 配置保存成功", Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
        finish()
    }
}
